/*
 * Callback that hands a phone string to the implementer on a try-again click.
 */
package com.braderel.pro.ui.view.tools

interface ErrorListener {
    fun onTryAgainClicked(phone: String)
}
