package com.braderel.pro.data.model.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A product has one photo row per image, ordered by position.
 */
@Entity(
    tableName = "productphoto",
    indices = [
        Index("productId")
    ]
)
class ProductPhoto() {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0


    /**
     * Stored as the position column; marked transient, so it is not serialized.
     */
    @Transient @ColumnInfo(name = "position") var sort: Int = 0

    var productId: String? = null

    @ColumnInfo(name = "typeId")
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
