/*
 * Room entity stored in TripEntity for one stop of a trip, tied to its Trip by the order_id value.
 * It holds address parts, latitude and longitude as strings, arrival and departure times and a
 * position.
 */
package com.braderel.pro.data.model.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Trip point DTO
 */
@Entity(tableName = "TripEntity")
class TripPoint {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @ColumnInfo(name = "order_id")
    var tripId: String = ""
    var pointId: String = ""
    var label = ""
    var city = ""
    var cityId = ""
    var street = ""
    var house = ""
    var housing = ""
    var porch = ""
    var apt = ""
    var lat = ""
    var lon = ""
    var comment = ""
    @ColumnInfo(name = "date_time")
    var departureTime: Long = 0
    var arrivalTime: Long = 0
    var position = 0

    override fun toString(): String {
        return "TrPoint(pId='$pointId', trId='$tripId',ct='$city',str='$street', aTime=$arrivalTime, dTime=$departureTime)"
    }
}
