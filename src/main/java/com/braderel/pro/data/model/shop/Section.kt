/*
 * Room entity for one section of a provider's catalog, also read from JSON where the "id" key
 * fills sectionId. Several fields carry @Transient, so they are not serialized as JVM fields. The
 * type field defaults to the fake marker until code sets it. Equality and hashCode compare
 * sectionId, providerId, name and productCount, while uniqueValue picks its inputs according to
 * type.
 */
package com.braderel.pro.data.model.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "section")
class Section() : IHasId {
    @Transient
    var productCount: Int = 0

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @Transient
    @ColumnInfo(name = "order")
    var sort: Int = 0
    var position: Int = 0
    @SerializedName("id")
    var sectionId = ""
    var name = ""
    var logo = ""
    @Transient
    var productList: List<Product> = emptyList()
    /**
     * Because this defaults to the fake marker, uniqueValue takes its else branch unless type is
     * set to promo or mini.
     */
    var type: String =
        SECTION_TYPE_FAKE

    @Transient
    @ColumnInfo(name = "providerId")
    var providerId: String? = null
    @Transient
    @ColumnInfo(name = "checked")
    var isChecked = false
    var isFake = false

    constructor(isFake:Boolean) : this() {
        this.isFake = isFake
        type = SECTION_TYPE_FAKE
    }

    constructor(sectionId: String, providerId: String, name: String, logo: String) : this() {
        this.sectionId = sectionId
        this.providerId = providerId
        this.name = name
        this.logo = logo
    }

    constructor(
        sectionId: String,
        providerId: String,
        name: String,
        isChecked: Boolean,
        productList: List<Product>
    ) : this() {
        this.sectionId = sectionId
        this.providerId = providerId
        this.name = name
        this.isChecked = isChecked
        this.productList = productList
    }

    override val uniqueId: String get() = sectionId + providerId

    /**
     * Ignores type, isChecked, isFake, position and the database id, so two sections that differ
     * only in those fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Section

        if (sectionId != other.sectionId) return false
        if (providerId != other.providerId) return false
        if (name != other.name) return false
        if (productCount != other.productCount) return false

        return true
    }

    /**
     * Promo hashes the name alone. Mini prepends isChecked, so "true" plus "Drinks" hashes
     * "trueDrinks". Every other type, common included, prepends isFake instead.
     */
    override fun uniqueValue() =
        when (type) {
            SECTION_TYPE_PROMO -> name.hashCode()
            SECTION_TYPE_MINI -> (isChecked.toString() + name)
                .hashCode()
            else -> (isFake.toString() + name)
                .hashCode()
        }

    /**
     * Uses the same four fields as equals, so equal sections get equal hash codes; a null
     * providerId contributes 0.
     */
    override fun hashCode(): Int {
        var result = sectionId.hashCode()
        result = 31 * result + (providerId?.hashCode() ?: 0)
        result = 31 * result + name.hashCode()
        result = 31 * result + productCount
        return result
    }

    companion object {
        var SECTION_TYPE_MINI = "TYPE_MINI"
        var SECTION_TYPE_FAKE = "TYPE_FAKE"
        var SECTION_TYPE_PROMO = "TYPE_PROMO"
        var SECTION_TYPE_COMMON = "TYPE_COMMON"
    }

    override fun toString(): String {
        return "Section(sectionId='$sectionId', section='$name', isChecked=$isChecked, type=$type)"
    }
}
