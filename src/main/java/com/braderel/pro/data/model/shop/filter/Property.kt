package com.braderel.pro.data.model.shop.filter

import androidx.room.Entity
import com.braderel.pro.data.model.base.IHasId

/**
 * One option of a product filter, e.g. "spicy" of the type "taste".
 *
 * @property typeId the PropertyType it belongs to
 * @property isSelected whether the user ticked it in the filter
 */
@Entity(tableName = "property", primaryKeys = ["typeId", "propertyId"])
class Property(type: String, val propertyId: String, val name: String) : IHasId {
    /**
     * Room reads rows through this one, whose parameters are named after the columns.
     */
    constructor(typeId: String, propertyId: String, name: String, order: Int) : this(typeId, propertyId, name) {
        this.order = order
    }

    val typeId: String = type
    var order: Int = 0
    var isSelected: Boolean = false

    override val uniqueId: String
        get() = "Property_${typeId}_$propertyId"

    override fun toString(): String {
        return "Property(typeId='$typeId', propertyId='$propertyId', name='$name', isSelected=$isSelected)"
    }
}
