/*
 * Data for one drawer menu entry: an id matched against the ID_ constants, a string resource title
 * that defaults to 0, and a plain subtitle.
 */
package com.braderel.pro.ui.view

import androidx.annotation.StringRes

data class DrawerMenuItem(
        val id: Int,
        @StringRes val title: Int = 0,
        val subTitle: String = "") {

    /**
     * The ids run from 1 to 15 without gaps, so none of them equals 0.
     */
    companion object {
        const val ID_PAYMENT = 1
        const val ID_ADDRESSES = 2
        const val ID_ORDERS = 3
        const val ID_TRIPS = 4
        const val ID_SETTINGS = 5
        const val ID_DISCOUNTS = 6
        const val ID_ABOUT = 7
        const val ID_COUPON = 8
        const val ID_WEB_INFO = 9
        const val ID_BECOME_DRIVER = 10
        const val ID_REFERRAL = 11
        const val ID_SHARE = 12
        const val ID_NEWS = 13
        const val ID_TRIPS_CARGO = 14
        const val ID_FAVORITES = 15
    }
}
