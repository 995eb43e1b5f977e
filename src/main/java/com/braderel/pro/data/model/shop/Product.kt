/*
 * Maps a catalog product to the Room table product, while the secondary constructors fill it from
 * parsed data. Fields marked @Ignore, such as the type and additive lists, badge details and the
 * fake flag, are not stored and live only in memory. equals and hashCode compare nine descriptive
 * fields, while uniqueValue also reflects count, so a quantity change yields a new value.
 */
package com.braderel.pro.data.model.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.network.response.shop.Badge

@Entity(tableName = "product")
data class Product(@PrimaryKey(autoGenerate = true) var id: Long = 0): IHasId {

    /**
     * Builds a placeholder whose productId stays unassigned, so it needs one before equals,
     * hashCode or uniqueId are called.
     */
    constructor(isFake: Boolean): this() {
        this.isFake = isFake
    }

    /**
     * Fills only the listed fields; images, badgeId, the type fields, price, sectionId and
     * providerId keep their defaults.
     */
    constructor(productId: String, name: String, description: String, badge: String?, countMin: Int, countMax: Int, typesList: List<ProductType>, additiveList: List<Additive>): this() {
        this.productId = productId
        this.name = name
        this.description = description
        this.badge = badge
        this.typesList = typesList
        this.additiveList = additiveList
        this.countMin = countMin
        this.countMax = countMax
    }

    constructor(productId: String, name: String, description: String, badgeId: String?, badge: String?, countMin: Int, countMax: Int, images: List<String>, typeId: String?, typeName: String?, typeCost: String?, typeCostDiscount: String?, typeDescription: String?, typesList: List<ProductType>, additiveList: List<Additive>, options: String?, price: String?, sectionId: String?, providerId: String?, shouldOpenProductInCatalog: Boolean): this() {
        this.productId = productId
        this.name = name
        this.description = description
        this.badgeId = badgeId
        this.badge = badge
        this.images = images
        this.typeId = typeId
        this.typeName = typeName
        this.typeCost = typeCost
        this.typeCostDiscount = typeCostDiscount
        this.typeDescription = typeDescription
        this.typesList = typesList
        this.additiveList = additiveList
        this.options = options
        this.price = price
        this.countMin = countMin
        this.countMax = countMax
        this.sectionId = sectionId
        this.providerId = providerId
        this.shouldOpenProductInCatalog = shouldOpenProductInCatalog
    }

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException, and equals,
     * hashCode and uniqueId all read it.
     */
    lateinit var productId: String

    var name: String = ""
    var description: String = ""
    var photo: String = ""

    @ColumnInfo(name = "count_min")
    var countMin: Int = 1
    @ColumnInfo(name = "count_max")
    var countMax: Int = 1
    /**
     * With the default countMax of 1 this is false; a countMax of 3 makes it true.
     */
    fun isMultiSelectionProduct(): Boolean = (countMax > 1)

    var productViewType: String = "catalog"
    var position: Int = 0

    var images: List<String> = listOf()

    var typeDescriptionMeasure: String? = null
    var typeDiscountShowValue: String? = null

    var propertyList: List<ProductProperty> = listOf()
    var remaindersList: List<ProductRemainders> = listOf()


    /**
     * Room skips these, so a product loaded from the table has both lists empty until they are
     * assigned again.
     */
    @Ignore var typesList: List<ProductType> = listOf()
    @Ignore var additiveList: List<Additive> = listOf()

    var badge: String? = null
    var badgeId: String? = null
    @Ignore var badgeInfo: Badge? = null

    var typeId: String? = null
    var typeName: String? = null
    var typeCost: String? = null
    var typeCostDiscount: String? = null
    var typeDescription: String? = null

    var options: String? = null
    var price: String? = null

    var count: Int = 0
    @Ignore var isFake: Boolean = false


    @ColumnInfo(name = "sectionId")
    var sectionId: String? = null
    var providerId: String? = null


    @Ignore var shouldOpenProductInCatalog: Boolean = false

    @get:Ignore
    override val uniqueId get() = productId


    /**
     * Returns a value that, for offers, also differs for the same product with a different [typeDescription] field
     */
    override fun uniqueValue(): Int {
        // For an offer named Tea with typeDescription 0.5 l and count 2 the hashed text is Tea0.5
        // l2, so two type variants differ; otherwise it is Tea_2, and a null typeDescription joins
        // as the text null.
        return if (productViewType == "offer") {
            (name + typeDescription + count).hashCode()
        } else {
            (name + "_" + count).hashCode()
        }
    }


    override fun toString(): String {
        return "Product(name=$name, count=$count)"
    }


    /**
     * Ignores id, count, price, position and all lists, so the same product at different
     * quantities or with different row ids compares equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Product

        if (productId != other.productId) return false
        if (name != other.name) return false
        if (description != other.description) return false
        if (badgeId != other.badgeId) return false
        if (badge != other.badge) return false
        if (typeId != other.typeId) return false
        if (typeDescription != other.typeDescription) return false
        if (sectionId != other.sectionId) return false
        if (providerId != other.providerId) return false

        return true
    }


    /**
     * Mixes the same nine fields as equals with a multiply-by-31 step, null fields adding 0, so
     * equal products share a hash.
     */
    override fun hashCode(): Int {
        var result = productId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + (badgeId?.hashCode() ?: 0)
        result = 31 * result + (badge?.hashCode() ?: 0)
        result = 31 * result + (typeId?.hashCode() ?: 0)
        result = 31 * result + (typeDescription?.hashCode() ?: 0)
        result = 31 * result + (sectionId?.hashCode() ?: 0)
        result = 31 * result + (providerId?.hashCode() ?: 0)
        return result
    }

}
