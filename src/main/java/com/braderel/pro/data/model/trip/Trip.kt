package com.braderel.pro.data.model.trip

/**
 * Trip DTO
 */
class Trip {
    var id: Long = 0
    var tripId = ""
    var tripNumber = ""
    var departureTime: Long = 0
    var seatsCount: Int= 0
    var statusId = ""
    var carId: String?= null
    var carName = ""
    var gosNumber = ""
    var color = ""
    var carPhoto = ""
    var comment = ""
    var currency = ""
    var pointList = emptyList<TripPoint>()
    /**
     * Nothing here ties occupiedSeats to seatsCount.
     */
    var occupiedSeats = 0
    /**
     * Defaults to "TYPE_PASSENGER" until set. toString leaves type out.
     */
    var type: String = "TYPE_PASSENGER"

    override fun toString(): String {
        return "Trip(id=$id, tripId='$tripId', tripNumber='$tripNumber', departureTime=$departureTime, seatsCount=$seatsCount, statusId='$statusId', carId=$carId, carName='$carName', gosNumber='$gosNumber', color='$color', carPhoto='$carPhoto', comment='$comment', currency='$currency', pointList=$pointList, occupiedSeats=$occupiedSeats)"
    }


}
