package com.braderel.pro.util.ui

import android.view.View

/**
 * Click listener that accepts one click per frame across all its instances: after a click, every
 * other click is ignored until the main thread has handled the pending events.
 */
abstract class DebouncingOnClickListener : View.OnClickListener {

    override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            v.post(ENABLE_AGAIN)
            doClick(v)
        }
    }

    abstract fun doClick(v: View)

    companion object {
        private var enabled = true
        private val ENABLE_AGAIN = Runnable { enabled = true }
    }
}
