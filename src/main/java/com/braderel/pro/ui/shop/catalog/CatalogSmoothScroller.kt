/*
 * Smooth scroller that aligns its vertical target with the top of the list.
 */
package com.braderel.pro.ui.shop.catalog

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class CatalogSmoothScroller(context: Context?) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference() = SNAP_TO_START
}
