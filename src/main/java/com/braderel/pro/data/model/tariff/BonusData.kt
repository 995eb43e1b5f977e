/*
 * Stores a tariff's bonus payment settings as a Room entity, with id generated on insert.
 */
package com.braderel.pro.data.model.tariff

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * As a data class with only id in its primary constructor, equals, hashCode and copy consider id
 * alone.
 */
@Entity(tableName = "BonusDataEntity")
data class BonusData(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
    ) {

    /**
     * Must be set before it is read, by the secondary constructor or Room, or reading it throws.
     */
    @ColumnInfo(name = "tariff_id")
    lateinit var tariffId: String
    var paymentMethod: String = "FULL"
    var maxPaymentType: String? = null
    var maxPayment: String? = null

    /**
     * Delegates to the no-argument constructor, so id stays 0L and Room assigns a new one on
     * insert.
     */
    constructor(
        tariffId: String,
        paymentMethod: String,
        maxPaymentType: String,
        maxPayment: String
    ) : this() {
        this.tariffId = tariffId
        this.paymentMethod = paymentMethod
        this.maxPaymentType = maxPaymentType
        this.maxPayment = maxPayment
    }

    override fun toString(): String {
        return "BonusData(paymentMethod='$paymentMethod', maxPaymentType=$maxPaymentType, maxPayment=$maxPayment)"
    }
}
