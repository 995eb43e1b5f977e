package com.braderel.pro.data.storage

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property

/**
 * Room uses these converters to store a list in a single text column as JSON.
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

    @TypeConverter
    fun convertStringListToField(value: List<String>): String {
        return Gson().toJson(value)
    }

    @TypeConverter
    fun convertFieldToStringList(value: String): List<String> {
        return Gson().fromJson(value, Array<String>::class.java).toList()
    }

    @TypeConverter
    fun convertProductPropertyListToField(value: List<ProductProperty>): String {
        return Gson().toJson(value)
    }

    @TypeConverter
    fun convertFieldToProductPropertyList(value: String): List<ProductProperty> {
        return Gson().fromJson(value, Array<ProductProperty>::class.java).toList()
    }

    @TypeConverter
    fun convertRemaindersListToField(value: List<ProductRemainders>): String {
        return Gson().toJson(value)
    }

    @TypeConverter
    fun convertFieldToRemaindersList(value: String): List<ProductRemainders> {
        return Gson().fromJson(value, Array<ProductRemainders>::class.java).toList()
    }

}
