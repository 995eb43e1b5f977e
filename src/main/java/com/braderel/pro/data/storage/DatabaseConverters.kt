package com.braderel.pro.data.storage

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.braderel.pro.data.model.shop.filter.Property

/**
 * Room uses these two converters to store a Property list in a single text column as JSON.
 */
class DatabaseConverters {

    @TypeConverter
    fun convertPropertyTypeToField(value: List<Property>): String {
        return Gson().toJson(value)
    }

    @TypeConverter
    fun convertFieldToPropertyType(value: String): List<Property> {
        // Parsing into an array keeps the element type at runtime; the array is then copied to a
        // List.
        return Gson().fromJson(value, Array<Property>::class.java).toList()
    }

}
