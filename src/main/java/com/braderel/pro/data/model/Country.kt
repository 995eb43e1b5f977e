/*
 * Room row for a country whose code arrives under the JSON key cc and is stored in the column
 * code, with optional English and Russian names and descriptions.
 */
package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

@Entity(tableName = "country")
data class Country(
    @SerializedName("cc")
    @ColumnInfo(name = "code")
    var countryCode: String
) {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var countryId: Long = 0
    var mask: String? = null

    var nameEn: String? = null
    var descEn: String? = null
    var nameRu: String? = null
    var descRu: String? = null

    /**
     * Picks nameRu when the flag is true and nameEn otherwise, returning an empty string if the
     * chosen one is null rather than falling back to the other language.
     */
    fun getName(isRussianLocale: Boolean): String {
        val name = if (isRussianLocale) {
            nameRu
        } else {
            nameEn
        }
        return name ?: ""
    }

    override fun toString(): String {
        return "Country(countryCode='$countryCode', countryId=$countryId, mask=$mask, " +
                "nameEn=$nameEn, descEn=$descEn, nameRu=$nameRu, descRu=$descRu)"
    }

    /**
     * Only countryCode counts, so rows with the same code but a different id or names are equal,
     * and hashCode follows the same field.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Country

        if (countryCode != other.countryCode) return false

        return true
    }

    override fun hashCode(): Int {
        return countryCode.hashCode()
    }

}
