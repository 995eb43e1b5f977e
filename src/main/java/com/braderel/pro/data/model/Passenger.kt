package com.braderel.pro.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The person the order is made for, when it is not the client.
 */
@Entity(tableName = "passengerentity")
data class Passenger(
    var name: String = "",
    var lastName: String = ""
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var orderId: String = ""
}
