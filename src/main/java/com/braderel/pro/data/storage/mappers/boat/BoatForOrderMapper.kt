/*
 * Maps a boat returned for an order into a Boat with an optional captain, filling missing values
 * with defaults and always marking the boat as not in favourites.
 */
package com.braderel.pro.data.storage.mappers.boat

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.network.response.boats.BoatForOrder
import com.braderel.pro.data.storage.EntityMapper

class BoatForOrderMapper : EntityMapper<BoatForOrder, Boat> {
    override fun responseToCached(item: BoatForOrder): Boat {
        // A missing rating defaults to "5" and a missing rate count to "0"; only the first captain
        // photo is kept, or an empty string if there is none.
        val captain = item.captain?.let {
            Boat.Captain(
                name = it.name.orEmpty(),
                rating = it.rating ?: "5",
                photo = it.photo?.firstOrNull().orEmpty(),
                rateCount = it.rateCount ?: "0"
            )
        }
        // The response must carry an id: the !! throws NullPointerException when it is null.
        return Boat(
            id = item.id!!,
            name = item.name.orEmpty(),
            inFavorites = false,
            captain = captain,
            photo = item.photo.orEmpty(),
            cost = item.rent?.rentCost,
            capacity = item.capacity ?: 0,
            availableFrom = item.availableFrom
        )
    }
}
