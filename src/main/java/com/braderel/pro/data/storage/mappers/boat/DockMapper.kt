/*
 * Maps a dock response into a Dock that lists its boats, each boat reduced to just an id and a
 * name.
 */
package com.braderel.pro.data.storage.mappers.boat

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.Dock
import com.braderel.pro.data.network.response.boats.DockInfo
import com.braderel.pro.data.storage.EntityMapper

class DockMapper : EntityMapper<DockInfo, Dock> {
    override fun responseToCached(item: DockInfo): Dock {
        // A null boat list yields an empty list; each boat id is converted with toInt.
        val boats = buildList {
            item.boats?.forEach {
                add(
                    Boat(
                        id = it.id.toInt(),
                        name = it.name.orEmpty()
                    )
                )
            }
        }
        // Only a missing lat or lon falls back to 0.0; other missing text fields become empty
        // strings.
        return Dock(
            id = item.id.toInt(),
            lat = item.coordinates?.lat?.toDouble() ?: 0.0,
            lon = item.coordinates?.lon?.toDouble() ?: 0.0,
            name = item.name.orEmpty(),
            workingTime = item.workingTime.orEmpty(),
            photo = item.photo.orEmpty(),
            boats = boats
        )
    }
}
