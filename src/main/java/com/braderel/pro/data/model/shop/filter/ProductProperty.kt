package com.braderel.pro.data.model.shop.filter

import androidx.room.Entity
import com.braderel.pro.data.model.base.IHasId

/**
 * Ties a product to one filter option (a Property of a PropertyType).
 */
@Entity(tableName = "productproperty", primaryKeys = ["productId", "typeId", "propertyId"])
data class ProductProperty(
    val typeId: String,
    val propertyId: String,
    val productId: String,
    val name: String
) : IHasId {

    override val uniqueId: String
        get() = "ProductProperty_${productId}_${typeId}_$propertyId"
}
