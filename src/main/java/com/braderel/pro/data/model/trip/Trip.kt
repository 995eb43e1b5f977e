/*
 * Room entity stored in TripListEntity for one trip, with departure time, car details, status and
 * seat counts. pointList is marked @Ignore, so Room neither writes it nor fills it, and trips read
 * from the table keep the empty default.
 */
package com.braderel.pro.data.model.trip

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * Trip DTO
 */
@Entity(tableName = "TripListEntity")
class Trip {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /**
     * Mapped to order_id, the same column name TripPoint uses for its trip reference.
     */
    @ColumnInfo(name = "order_id")
    var tripId = ""
    var tripNumber = ""
    @ColumnInfo(name = "date_time")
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
    @Ignore
    var pointList = emptyList<TripPoint>()
    var occupiedSeats = 0
    var type: String = "TYPE_PASSENGER"
    @ColumnInfo(name = "is_finished")
    var isFinished: Boolean = false

    /**
     * type and isFinished are left out of this text.
     */
    override fun toString(): String {
        return "Trip(id=$id, tripId='$tripId', tripNumber='$tripNumber', departureTime=$departureTime, seatsCount=$seatsCount, statusId='$statusId', carId=$carId, carName='$carName', gosNumber='$gosNumber', color='$color', carPhoto='$carPhoto', comment='$comment', currency='$currency', pointList=$pointList, occupiedSeats=$occupiedSeats)"
    }


}
