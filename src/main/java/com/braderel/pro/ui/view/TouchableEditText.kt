package com.braderel.pro.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * Edit text that reports every move of its cursor.
 */
class TouchableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Nullable because TextView's constructor reports a selection before this is initialised.
     */
    private var selectionListeners: MutableList<ISelectionChangedListener>? = mutableListOf()

    fun addOnSelectionChangedListener(listener: ISelectionChangedListener) {
        selectionListeners?.add(listener)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        selectionListeners?.forEach { it.selectionChanged(selStart) }
    }

    interface ISelectionChangedListener {
        fun selectionChanged(selection: Int)
    }
}
