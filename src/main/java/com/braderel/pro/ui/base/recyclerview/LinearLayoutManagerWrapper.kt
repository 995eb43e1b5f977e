/*
 * A linear layout manager that prints and drops any exception thrown while laying out children
 * instead of letting it crash, and turns off predictive item animations.
 */
package com.braderel.pro.ui.base.recyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class LinearLayoutManagerWrapper
@JvmOverloads
constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes :Int = 0) :
        LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {

    // swallows layout failures instead of crashing
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        // The exception is printed and not rethrown, so a failed layout pass simply ends early.
        runCatching { super.onLayoutChildren(recycler, state) }
            .onFailure { it.printStackTrace()}
    }

    // Returning false tells RecyclerView to skip predictive animations, so no pre-layout pass runs
    // for them.
    override fun supportsPredictiveItemAnimations(): Boolean {
        return false
    }
}
