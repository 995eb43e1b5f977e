package com.braderel.pro.data.model.shop.filter

import androidx.room.ColumnInfo
import androidx.room.Entity
import com.braderel.pro.data.model.base.IHasId

/**
 * Ties a product to one filter option (a Property of a PropertyType). ShopDao's option query
 * matches the option id in the column "productId", so the option id is stored there and the
 * product's id in "product".
 */
@Entity(tableName = "productproperty", primaryKeys = ["product", "typeId", "productId"])
data class ProductProperty(
    val typeId: String,
    @ColumnInfo(name = "productId") val propertyId: String,
    @ColumnInfo(name = "product") val productId: String,
    val name: String
) : IHasId {

    override val uniqueId: String
        get() = "ProductProperty_${productId}_${typeId}_$propertyId"
}
