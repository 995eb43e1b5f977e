/*
 * Builds a full Boat from a boat result, with an optional dock and captain, a timetable of
 * reservation slots and parsed coordinates. Missing text becomes empty, and capacity is set after
 * construction with a default of 1.
 */
package com.braderel.pro.data.storage.mappers.boat

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.data.network.response.boats.BoatResult
import com.braderel.pro.data.storage.EntityMapper

class BoatMapper : EntityMapper<BoatResult, Boat> {
    override fun responseToCached(item: BoatResult): Boat {
        val dock = item.dock?.let { Boat.Dock(id = it.id, name = it.name.orEmpty()) }
        // Unlike BoatForOrderMapper, an empty rating also falls back to "5", not only a missing
        // one.
        val captain = item.captain?.let {
            Boat.Captain(
                name = it.name.orEmpty(),
                rating = it.rating.orEmpty().ifEmpty { "5" },
                photo = it.photo?.firstOrNull().orEmpty(),
                rateCount = it.rateCount ?: "0"
            )
        }
        val timetable = buildList {
            // Only a status of exactly "free" marks a slot enabled; every slot starts unselected.
            item.reservationPeriods?.forEach { date ->
                add(
                    TimetableItem(
                        date = date.date.orEmpty(),
                        interval = date.interval.orEmpty(),
                        isSelected = false,
                        isEnabled = date.status == "free"
                    )
                )
            }
        }

        return Boat(
            id = item.id.toInt(),
            name = item.name.orEmpty(),
            description = item.description.orEmpty(),
            lat = item.coordinates?.lat?.toDoubleOrNull() ?: 0.0,
            lon = item.coordinates?.lon?.toDoubleOrNull() ?: 0.0,
            inFavorites = item.inFavorites ?: false,
            dock = dock,
            captain = captain,
            photo = item.photo.orEmpty(),
            tagList = item.tags.orEmpty(),
            timetableList = timetable,
            status = item.status
        ).apply {
            // Capacity is set in apply rather than in the constructor; a missing value gives 1.
            capacity = item.capacity?.toInt() ?: 1
        }
    }
}
