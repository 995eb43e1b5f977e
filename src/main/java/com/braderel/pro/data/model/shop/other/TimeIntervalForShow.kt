/*
 * Groups nullable values for one time interval, including order-allowed and today flags.
 */
package com.braderel.pro.data.model.shop.other

data class TimeIntervalForShow(
    val prefix: Int?,
    val argument: String?,
    val orderTime: String?,
    val isAllowToCreateOrder: Boolean?,
    val isToday: Boolean?
)
