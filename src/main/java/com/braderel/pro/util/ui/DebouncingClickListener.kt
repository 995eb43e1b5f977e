package com.braderel.pro.util.ui

import android.os.SystemClock
import android.view.View

/**
 * Click listener that ignores a click coming less than mills ms after the last accepted one.
 */
abstract class DebouncingClickListener(private val mills: Long) : View.OnClickListener {

    private var lastClickTime = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < mills) return
        lastClickTime = now
        doClick(v)
    }

    abstract fun doClick(v: View)
}
