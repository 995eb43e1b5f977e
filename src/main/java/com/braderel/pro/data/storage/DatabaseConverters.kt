/*
 * Pairs of Room type converters turn model lists, and one nullable ScreenConfig, into Gson JSON
 * text and back; Room picks the pair by parameter and return type whenever it reads or writes a
 * matching column. Each call builds a fresh Gson, so the methods hold no state and can run in any
 * order.
 */
package com.braderel.pro.data.storage

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig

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
        // Reads into an array rather than a List<Property> because the array's class keeps its
        // element type at run time, which a generic List type loses; toList then turns it into a
        // List. The other list readers below follow the same pattern.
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

    @TypeConverter
    fun convertScreenConfigToField(value: ScreenConfig?): String? = value?.let { Gson().toJson(it) }

    @TypeConverter
    fun convertFieldToScreenConfig(value: String?): ScreenConfig? = value?.let { Gson().fromJson(it, ScreenConfig::class.java) }

    @TypeConverter
    fun convertScreenBlockListToField(value: List<ScreenBlock>): String = Gson().toJson(value)

    @TypeConverter
    fun convertFieldToScreenBlockList(value: String): List<ScreenBlock> = Gson().fromJson(value, Array<ScreenBlock>::class.java).toList()

    @TypeConverter
    fun convertScreenCityListToField(value: List<ScreenCity>): String = Gson().toJson(value)

    @TypeConverter
    fun convertFieldToScreenCityList(value: String): List<ScreenCity> = Gson().fromJson(value, Array<ScreenCity>::class.java).toList()

}
