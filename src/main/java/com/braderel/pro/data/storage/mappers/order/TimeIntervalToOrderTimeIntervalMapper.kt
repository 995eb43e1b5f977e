/*
 * Copies a time-interval response field by field into a new OrderTimeInterval, with no defaults or
 * conversions; only the single-item mapping is overridden here.
 */
package com.braderel.pro.data.storage.mappers.order

import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.network.response.order.TimeIntervalResponse
import com.braderel.pro.data.storage.EntityMapper

class TimeIntervalToOrderTimeIntervalMapper: EntityMapper<TimeIntervalResponse, OrderTimeInterval> {

    override fun responseToCached(item: TimeIntervalResponse): OrderTimeInterval {
        return OrderTimeInterval().apply {
            intervalId = item.intervalId
            date = item.date
            value = item.value
            type = item.type
            soonTime = item.soonTime
        }
    }
}
