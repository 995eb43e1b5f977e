/*
 * A smooth scroller that, on vertical scrolls, stops with the target item aligned to the start of
 * the list.
 */
package com.braderel.pro.ui.main.provider

import androidx.recyclerview.widget.LinearSmoothScroller

class MainProviderSnapScroller(
    private val activity: MainProviderActivity
): LinearSmoothScroller(activity) {

    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_START
    }
}
