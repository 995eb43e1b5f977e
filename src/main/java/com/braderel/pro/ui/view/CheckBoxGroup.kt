package com.braderel.pro.ui.view

import android.widget.CheckBox

/**
 * Ties each check box to a value and reports the values of the checked boxes, in the order of
 * items, whenever a box changes.
 */
class CheckBoxGroup<T>(
    private val items: Map<CheckBox, T>,
    private val onCheckedChanged: (checkedValues: List<T>) -> Unit
) {

    init {
        items.keys.forEach { checkBox ->
            checkBox.setOnCheckedChangeListener { _, _ -> onCheckedChanged(checkedValues()) }
        }
    }

    val checkedCount: Int
        get() = items.keys.count { it.isChecked }

    /**
     * Checks exactly the boxes whose value is in values.
     */
    fun setValues(values: List<T>) {
        items.forEach { (checkBox, value) -> checkBox.isChecked = value in values }
    }

    private fun checkedValues(): List<T> = items.filterKeys { it.isChecked }.values.toList()
}
