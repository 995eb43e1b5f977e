/*
 * Flattens a map-objects response into one list of map-attachable items: all cars first, then
 * docks, then boats, each group in response order and skipped when its list is null. Cars are
 * converted exactly as CarItemToCarMapper does. Docks and boats without coordinates are still
 * added, built from their id alone, so every returned item appears on the map list even if it
 * cannot be placed.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.Dock
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.network.response.boats.GetMapObjects
import com.braderel.pro.data.storage.EntityMapper

class MapObjectsMapper: EntityMapper<GetMapObjects, List<OnMapAttachable>> {
    override fun responseToCached(response: GetMapObjects): List<OnMapAttachable> {
        return mutableListOf<OnMapAttachable>().apply {
            response.cars?.forEach { car ->
                add(
                    Car(
                        lat = car.carLat?.toDouble() ?: 0.0,
                        lon = car.carLon?.toDouble() ?: 0.0,
                        bearing = if (car.degree.isNullOrEmpty()) 0f else car.degree?.toFloat() ?: 0f,
                        number = car.carNumber ?: "",
                        carClass = car.carClass ?: "",
                        isFree = car.carIsFree == 1
                    )
                )
            }

            response.docks?.forEach { dock ->
                add(
                    if (dock.coordinates != null) {
                        Dock(
                            id = dock.id,
                            lat = dock.coordinates.lat.toDouble(),
                            lon = dock.coordinates.lon.toDouble(),
                        )
                    } else {
                        // Only the id is given, so every other Dock field takes its constructor
                        // default.
                        Dock(id = dock.id)
                    }
                )
            }

            response.boats?.forEach { boat ->
                add(
                    if (boat.coordinates != null) {
                        // With coordinates present, the boat's status is copied along with its
                        // position.
                        Boat(
                            id = boat.id.toInt(),
                            lat = boat.coordinates.lat.toDouble(),
                            lon = boat.coordinates.lon.toDouble(),
                            status = boat.status
                        )
                    } else {
                        // Without coordinates the response status is dropped and Boat's default
                        // status is used.
                        Boat(id = boat.id.toInt())
                    }
                )
            }
        }
    }
}
