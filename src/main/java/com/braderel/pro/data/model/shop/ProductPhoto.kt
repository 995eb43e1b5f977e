package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Cascade deletes a product's photos with it, and the unique productId index allows at most one
 * photo row per product.
 */
@Entity(
    tableName = "product_photo",
    foreignKeys = [
        ForeignKey(
            entity = Product::class,
            parentColumns = ["productId"],
            childColumns = ["productId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("productId", unique = true)
    ]
)
class ProductPhoto() {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0


    /**
     * Ignored by Room and marked transient, so it is neither stored nor serialized.
     */
    @Ignore @Transient var sort: Int = 0

    var productId: String? = null

    var sectionId: String? = null

    var url: String = ""


    constructor(productId: String, sectionId: String, url: String): this() {
        this.productId = productId
        this.sectionId = sectionId
        this.url = url
    }


    override fun toString(): String {
        return "ProductPhoto(id=$id, productId=$productId, sectionId=$sectionId, url='$url')"
    }


}
