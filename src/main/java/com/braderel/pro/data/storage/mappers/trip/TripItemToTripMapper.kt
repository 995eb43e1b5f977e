/*
 * Builds a stored Trip from a trip list item. Unlike the detailed mapper, it sets no type, comment
 * or currency, so those keep Trip's defaults. Car fields are copied only when a car is present,
 * and points go through the injected point mapper.
 */
package com.braderel.pro.data.storage.mappers.trip

import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.response.trip.TripInfoItem
import com.braderel.pro.data.storage.EntityMapper

class TripItemToTripMapper(
    private val pointMapper: TripPointItemToTripPointMapper
): EntityMapper<TripInfoItem, Trip> {
    override fun responseToCached(item: TripInfoItem): Trip {
        return Trip().apply {
            tripId = item.tripId
            tripNumber = item.tripNumber
            departureTime = item.departureTime
            seatsCount = item.totalCountOfSeats.toInt()
            statusId = item.statusId
            occupiedSeats = item.occupiedSeats
            //car
            item.car?.let { car ->
                carId = car.carId
                carName = car.name
                gosNumber = car.gosNumber ?: ""
                color = car.color ?: ""
                carPhoto = car.photo ?: ""
            }
            // Point positions follow the order of item.points, starting at 1.
            pointList = pointMapper.responseToCachedList(item.points)
        }
    }

    override fun responseToCachedList(list: List<TripInfoItem>): List<Trip> {
        // Items map one by one, keeping input order.
        return list.map { responseToCached(it) }
    }
}
