/*
 * Room entity for a provider specialization that can be checked in a list. The JSON "id" key maps
 * to specializationId, and isChecked is marked @Transient.
 */
package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "specialization")
class Specialization() : IHasId {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @Transient
    var sort: Int = 0
    @SerializedName("id")
    var specializationId = ""
    var logo: String = ""
    var name: String = ""
    @Transient
    var isChecked: Boolean = false
    var isFake: Boolean = false

    constructor(isFake: Boolean) : this() {
        this.isFake = isFake
    }

    constructor(
        specializationId: String,
        logo: String,
        name: String,
        isChecked: Boolean
    ) : this() {
        this.specializationId = specializationId
        this.logo = logo
        this.name = name
        this.isChecked = isChecked
    }

    override val uniqueId: String get() = specializationId
    /**
     * Mixes isChecked into the hash, so a checked "Sushi" hashes "Sushitrue". Toggling the check
     * changes this value while uniqueId stays the same.
     */
    override fun uniqueValue() = (name + isChecked).hashCode()

    override fun toString(): String {
        return "Specialization(id=$id, specializationId=$specializationId, logo='$logo', name='$name', isChecked=$isChecked)"
    }


}
