/*
 * Holds analytics event names for cart and order actions, next to entry points for pushing events
 * and setting the user location.
 */
package com.braderel.pro.util

import android.content.Context
import android.location.Location

object AnalyticsHelper {

    /**
     * Because arguments defaults to null, callers may pass only an event name.
     */
    fun pushEvent(context: Context, event: String, arguments: Map<String, String>? = null) {}
    fun setUserLocation(location: Location) {}

    /* cart */
    const val GOOGLE_ANALT_CLEAR_CART = "clear_cart"
    const val GOOGLE_ANALT_EDIT_CART_ITEM = "edit_product"

    /* order */
    const val GOOGLE_ANALT_CREATE_ORDER = "create_order"
}
