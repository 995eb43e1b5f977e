package com.braderel.pro.data.model.shop

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "productadditive")
data class Additive(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
) : IHasId {

    @SerializedName("id")
    var additiveId: String = ""

    var name: String = ""

    var cost: String = ""

    var sectionId: String? = null

    var productId: String? = null

    var typeId: String? = null

    /**
     * Stored in the column named order although the field is called sort.
     */
    @ColumnInfo(name = "order")
    var sort: Int = 0

    var isSelected: Boolean = false

    var image: String = ""

    constructor(additiveId: String, name: String, cost: String) : this() {
        this.additiveId = additiveId
        this.name = name
        this.cost = cost
    }

    override val uniqueId: String get() = additiveId

    override fun uniqueValue(): Int {
        // Toggling isSelected changes this value while uniqueId stays the same, so a selection
        // change shows up as a content change.
        return (name + cost + isSelected).hashCode()
    }

    override fun toString(): String {
        return "Additive(additiveId='$additiveId', name='$name', cost='$cost', sectionId=$sectionId, productId=$productId, typeId=$typeId, sort=$sort, isSelected=$isSelected)"
    }

    override fun equals(other: Any?): Boolean {
        // Compares only the local key, so two additives not yet saved both have id 0 and are
        // equal.
        return if (other is Additive) id == other.id else false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
