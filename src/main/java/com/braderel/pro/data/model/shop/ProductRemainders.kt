/*
 * Holds a stock count for one product at one address and product type as a Room row, indexed by
 * productId for lookups per product.
 */
package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One remainders row per product, address and type.
 */
@Entity(
    tableName = "productremainders",
    indices = [
        Index("productId")
    ]
)
class ProductRemainders() {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    lateinit var productId: String
    lateinit var typeId: String

    lateinit var addressId: String
    var count: Int = 0


    constructor(productId: String, addressId: String, typeId: String?, count: Int): this() {
        this.productId = productId
        this.addressId = addressId
        this.count = count
        // A null typeId leaves the lateinit field unassigned, and any later read of it, toString
        // included, throws.
        typeId?.let { this.typeId = it }
    }

    override fun toString(): String {
        return "ProductRemainders(productId='$productId', typeId='$typeId', addressId='$addressId', count=$count)"
    }


}
