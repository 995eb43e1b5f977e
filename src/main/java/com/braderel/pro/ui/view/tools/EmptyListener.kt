/*
 * Callback that hands a phone string to the implementer on a check-again click.
 */
package com.braderel.pro.ui.view.tools

interface EmptyListener {
    fun onCheckAgainClicked(phone: String)
}
