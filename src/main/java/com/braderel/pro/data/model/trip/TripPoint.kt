package com.braderel.pro.data.model.trip

/**
 * Trip point DTO
 */
class TripPoint {
    var id: Long = 0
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
    /**
     * Coordinates are empty strings until set, so they must be parsed before numeric use.
     */
    var lat = ""
    var lon = ""
    var comment = ""
    var departureTime: Long = 0
    var arrivalTime: Long = 0
    var position = 0

    override fun toString(): String {
        // Prints only the ids, city, street and times, under shortened keys.
        return "TrPoint(pId='$pointId', trId='$tripId',ct='$city',str='$street', aTime=$arrivalTime, dTime=$departureTime)"
    }
}
