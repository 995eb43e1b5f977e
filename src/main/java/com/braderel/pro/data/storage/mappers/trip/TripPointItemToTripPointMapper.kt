/*
 * Converts a route point response into a stored TripPoint. Missing text becomes empty and missing
 * times become 0, and list mapping stamps each point with its position.
 */
package com.braderel.pro.data.storage.mappers.trip

import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.network.response.trip.TripPointItem
import com.braderel.pro.data.storage.EntityMapper

class TripPointItemToTripPointMapper: EntityMapper<TripPointItem, TripPoint> {
    override fun responseToCached(item: TripPointItem): TripPoint {
        return TripPoint().apply {
            pointId = item.pointId
            tripId = item.tripId
            label = item.label ?: ""
            city = item.city ?: ""
            cityId = item.cityId ?: ""
            street = item.street ?: ""
            house = item.house ?: ""
            housing = item.housing ?: ""
            porch = item.porch ?: ""
            apt = item.apt ?: ""
            // Coordinates are required: a null lat or lon throws a NullPointerException out of
            // this mapping and out of any list mapping that contains the point.
            lat = item.lat!!
            lon = item.lon!!
            comment = item.comment ?: ""
            arrivalTime = item.arrivalTime?.toLong() ?: 0L
            departureTime = item.departureTime?.toLong() ?: 0L
        }
    }

    // Positions are numbered from 1 in list order
    override fun responseToCachedList(list: List<TripPointItem>): List<TripPoint> {
        // mapIndexed counts from 0, so three points get positions 1, 2 and 3.
        return list.mapIndexed { index, item ->
            responseToCached(item).apply { position = index + 1 }
        }
    }
}
