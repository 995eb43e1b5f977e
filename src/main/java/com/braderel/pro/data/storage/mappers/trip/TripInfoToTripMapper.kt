/*
 * Builds a stored Trip from a detailed trip response. It copies the trip fields, turns the type
 * code into a label, blanks missing texts, fills car fields only when a car is present, and maps
 * route points through the injected point mapper, which numbers them.
 */
package com.braderel.pro.data.storage.mappers.trip

import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.storage.EntityMapper

class TripInfoToTripMapper(
    private val pointMapper: TripPointItemToTripPointMapper
): EntityMapper<TripInfoResult, Trip> {
    override fun responseToCached(item: TripInfoResult): Trip {
        return Trip().apply {
            tripId = item.tripId
            tripNumber = item.tripNumber
            departureTime = item.departureTime
            // Only the code "2" gives cargo, and any other code gives passenger.
            type = when(item.type){
                "2" -> "TYPE_CARGO"
                else -> "TYPE_PASSENGER"
            }
            seatsCount = item.totalCountOfSeats.toInt()
            statusId = item.statusId
            occupiedSeats = item.occupiedSeats
            comment = item.comment ?: ""
            currency = item.currency ?: ""

            //car
            item.car?.let { car ->
                carId = car.carId
                // Reached only when the response has a car; otherwise all car fields keep the
                // defaults Trip sets.
                carName = car.name
                gosNumber = car.gosNumber ?: ""
                color = car.color ?: ""
                carPhoto = car.photo ?: ""
            }

            pointList = pointMapper.responseToCachedList(item.points)
        }
    }

    override fun responseToCachedList(list: List<TripInfoResult>): List<Trip> {
        // Each response is mapped on its own, so output order matches input order.
        return list.map { responseToCached(it) }
    }

}
