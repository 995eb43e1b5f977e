package com.braderel.pro.ui.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.view.children

/**
 * Code entry: a row of pinLength one-digit cells. Typing moves on to the next cell, delete clears
 * the last filled one, and every change is reported with the number of digits entered.
 */
class PinView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), View.OnKeyListener {

    val pinLength = 6

    /**
     * When true, the view drops its focus once every cell is filled.
     */
    var shouldClearFocus = true

    private var listener: PinViewEventListener? = null

    /**
     * True while value is set from code, so the change is not reported as the user's.
     */
    private var settingValue = false

    private val cells: List<EditText>

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        cells = List(pinLength) { createCell() }
        cells.forEach { addView(it, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)) }
    }

    var value: String
        get() = cells.joinToString("") { it.text.toString() }
        set(newValue) {
            settingValue = true
            cells.forEachIndexed { index, cell -> cell.setText(newValue.getOrNull(index)?.toString() ?: "") }
            settingValue = false
            notifyChanged(false)
        }

    fun setPinViewEventListener(listener: PinViewEventListener) {
        this.listener = listener
    }

    /**
     * Delete, on key up, clears the last filled cell and moves the focus to it; v is not used.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_DEL) return false
        if (event.action == KeyEvent.ACTION_UP) {
            cells.lastOrNull { it.text.isNotEmpty() }?.let {
                it.text.clear()
                if (isFocusable) it.requestFocus()
            }
        }
        return true
    }

    override fun setFocusable(focusable: Boolean) {
        super.setFocusable(focusable)
        children.forEach { it.isFocusable = focusable }
    }

    override fun setFocusableInTouchMode(focusableInTouchMode: Boolean) {
        super.setFocusableInTouchMode(focusableInTouchMode)
        children.forEach { it.isFocusableInTouchMode = focusableInTouchMode }
    }

    private fun createCell(): EditText = EditText(context).apply {
        gravity = Gravity.CENTER
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(1))
        isCursorVisible = false
        setOnKeyListener(this@PinView)
        // A tap on any cell continues at the first empty one.
        setOnFocusChangeListener { cell, hasFocus ->
            val current = cells.firstOrNull { it.text.isEmpty() } ?: cells.last()
            if (hasFocus && cell != current) current.requestFocus()
        }
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (settingValue) return
                if (!s.isNullOrEmpty()) {
                    cells.firstOrNull { it.text.isEmpty() }?.requestFocus()
                }
                notifyChanged(true)
            }
        })
    }

    private fun notifyChanged(fromUser: Boolean) {
        val length = value.length
        if (length == pinLength && shouldClearFocus) clearFocus()
        listener?.onDataEntered(this, fromUser, length)
    }

    fun interface PinViewEventListener {
        fun onDataEntered(pinView: PinView, fromUser: Boolean, length: Int)
    }
}
