/*
 * Stores one variant of a product, with its cost, optional discounted cost and nutrition text, as
 * a Room row indexed non-uniquely by productId. The secondary constructor leaves productId null
 * until it is assigned. equals and hashCode rest on the database id alone.
 */
package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The productId index is non-unique because a product has many types.
 */
@Entity(
    tableName = "producttype",
    indices = [
        Index("productId", unique = false)
    ]
)

data class ProductType(@PrimaryKey(autoGenerate = true) val id: Long = 0) {

    constructor(typeId: String, name: String, cost: String, costWithDiscount: String?, description: String): this() {
        this.typeId = typeId
        this.name = name
        this.cost = cost
        this.description = description
        this.costWithDiscount = costWithDiscount
    }

    var productId: String? = null
    var typeId: String = ""

    var name: String = ""
    var cost: String = ""
    var description: String = ""

    var remaindersList: List<ProductRemainders> = listOf()

    var costWithDiscount: String? = null


    var descriptionMeasure: String? = null
    var energyValue: String? = null
    var kcal: String? = null
    var proteins: String? = null
    var fat: String? = null
    var carbohydrates: String? = null


    var sort: Int = 0


    override fun toString(): String {
        return "ProductType(typeId='$typeId', name='$name', cost='$cost', costWithDiscount=$costWithDiscount, description='$description', productId=$productId, sort=$sort)"
    }


    /**
     * Only id counts, so two unsaved types that both have id 0 are equal even with different names
     * or costs, and a set keeps just one of them.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (other !is ProductType)
            return false
        return id == other.id
    }


    /**
     * Hashes id alone so that types equal under equals always share a hash.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }


}
