/*
 * Room data-access object for trips: TripListEntity holds one row per trip keyed by order_id, and
 * TripEntity holds that trip's points, linked by the same order_id. Points are read per trip in
 * date_time order or by a time range; BETWEEN includes both start and end. Deleting a trip's
 * points and deleting trips are separate calls, so clearing everything needs both deletePointList
 * and deleteTripList.
 */
package com.braderel.pro.data.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.model.trip.TripPoint

@Dao
abstract class TripDao {

    @Query("SELECT * FROM TripEntity WHERE order_id = :tripId ORDER BY date_time")
    abstract fun getPointList(tripId: String): List<TripPoint>

    /**
     * Ordered by order_id first, so points of each trip come out together, then by time.
     */
    @Query("SELECT * FROM TripEntity WHERE date_time BETWEEN  :start AND :end ORDER BY order_id, date_time")
    abstract fun getPointListByDeparture(start: Long, end: Long): List<TripPoint>

    @Query("SELECT * FROM TripEntity WHERE date_time BETWEEN  :start AND :end ORDER BY date_time")
    abstract fun getPointListByInterval(start: Long, end: Long): List<TripPoint>

    @Query("SELECT * FROM TripEntity WHERE id = :pointId")
    abstract fun getPoint(pointId: String): TripPoint

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertPoint(point: TripPoint)

    @Update
    abstract fun updatePoint(point: TripPoint)

    @Query("DELETE FROM TripEntity WHERE id = :pointId")
    abstract fun deletePoint(pointId: String)

    @Query("DELETE FROM TripEntity")
    abstract fun deletePointList()

    // Trip

    @Query("SELECT * FROM TripListEntity WHERE order_id = :tripId")
    abstract fun getTrip(tripId: String): Trip?

    @Query("SELECT * FROM TripListEntity WHERE is_finished = 0 ORDER BY date_time LIMIT 1")
    abstract fun getTripList(): List<Trip>

    /**
     * Returns every row for the order_id; the no-argument overload instead returns at most one
     * row, the earliest unfinished trip.
     */
    @Query("SELECT * FROM TripListEntity WHERE order_id = :tripId")
    abstract fun getTripList(tripId: String): List<Trip>

    @Query("SELECT * FROM TripListEntity WHERE date_time BETWEEN  :start AND :end")
    abstract fun getTripList(start: Long, end: Long): List<Trip>

    /**
     * REPLACE, so saving a trip with an existing key overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTrip(trip: Trip)

    @Update
    abstract fun updateTrip(trip: Trip)

    /**
     * Deletes only the points of this trip from TripEntity; the trip row in TripListEntity stays.
     */
    @Query("DELETE FROM TripEntity WHERE order_id = :tripId")
    abstract fun deletePointList(tripId: String)

    @Query("DELETE FROM TripListEntity")
    abstract fun deleteTripList()
}
