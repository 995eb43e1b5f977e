/*
 * A filter group stored in its own table and keyed by typeId, with the options the filter shows
 * under it.
 */
package com.braderel.pro.data.model.shop.filter

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId

/**
 * A product filter group, e.g. "taste", with its options.
 */
@Entity(tableName = "productpropertytype")
class PropertyType : IHasId {
    /**
     * The column is named productId, so raw queries on this table refer to the type id by that
     * name.
     */
    @PrimaryKey
    @ColumnInfo(name = "productId")
    var typeId: String = ""
    var name: String = ""
    var propertyList: List<Property> = emptyList()

    override val uniqueId: String
        get() = "PropertyType_$typeId"

    override fun toString(): String {
        return "PropertyType(typeId='$typeId', name='$name', propertyList=$propertyList)"
    }
}
