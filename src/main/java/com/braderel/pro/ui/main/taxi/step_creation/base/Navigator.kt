/*
 * Gives the next step's action and, by default, allows fragment changes.
 */
package com.braderel.pro.ui.main.taxi.step_creation.base

interface Navigator {
    fun nextAction(): Int
    fun doBeforeFragmentChanged(): Boolean = true
}
