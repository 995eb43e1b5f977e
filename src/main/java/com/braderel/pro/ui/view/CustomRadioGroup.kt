/*
 * LinearLayout that makes every Checkable in its subtree, at any nesting depth, act as one radio
 * group. Views added through addView are walked recursively, and each Checkable is recorded once
 * in discovery order and given a click listener. A click checks only the clicked view, unchecks
 * the rest, and reports the clicked view's index to the listener.
 */
package com.braderel.pro.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.LinearLayout

class CustomRadioGroup @JvmOverloads constructor(context: Context?, attrs: AttributeSet?, defStyle: Int = 0): LinearLayout(context, attrs, defStyle) {

    private val checkableList = mutableListOf<View>()

    private var onCheckListener: OnCheckListener? = null

    fun setOnCheckListener(listener: OnCheckListener?) {
        onCheckListener = listener
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams?) {
        super.addView(child, index, params)
        parseChild(child, false)
    }

    override fun removeAllViews() {
        super.removeAllViews()
        checkableList.clear()
    }

    fun checkedItem(): Int {
        for ((index, view) in checkableList.withIndex()) {
            if ((view as Checkable).isChecked) return index
        }
        // When nothing is checked, or the list is empty, the result is 0, the same as when the
        // first item is checked.
        return 0
    }

    /**
     * Registers the view, or the Checkables inside it, if needed, then clicks it, so the normal
     * click path checks it and notifies the listener.
     */
    fun checkItem(child: View) {
        parseChild(child, true)
    }

    private fun parseChildren(child: ViewGroup, checkForce: Boolean) {
        val childCount = child.childCount
        for (i in 0 until childCount) {
            parseChild(child.getChildAt(i), checkForce)
        }
    }

    private fun parseChild(child: View, checkForce: Boolean) {
        when (child) {
            is Checkable -> {
                // The contains check stops a re-parsed view from being listed twice, which would
                // shift every later index.
                if (!checkableList.contains(child)) checkableList.add(child)
                // Only the clicked item stays checked
                child.setOnClickListener { view ->
                    for (i in 0 until checkableList.size) {
                        val check = checkableList[i]
                        val isChecked = check == view
                        (check as Checkable).isChecked = isChecked
                        if (isChecked) {
                            onCheckListener?.onChecked(check, i)
                        }
                    }
                }
                if (checkForce) child.performClick()
            }
            is ViewGroup -> {
                parseChildren(child, checkForce)
            }
        }
    }

    interface OnCheckListener {
        fun onChecked(view: Checkable, index: Int?)
    }

}
