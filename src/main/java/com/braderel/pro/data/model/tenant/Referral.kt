/*
 * Stores one referral offer for a city as a Room row in ReferralEntity, with a title, text,
 * content, a code and an active flag.
 */
package com.braderel.pro.data.model.tenant

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "ReferralEntity")
data class Referral(@PrimaryKey(autoGenerate = true) var id: Long = 0) {
    @ColumnInfo(name = "city_id")
    var cityId: String = ""
    var referralId: String = ""
    var content: String = ""
    var title: String = ""
    var text: String = ""
    var code: String = ""
    var isActive: Boolean = false

    /**
     * Sets every field from its arguments and leaves id at zero, so Room assigns the key on
     * insert.
     */
    constructor(
        cityId: String,
        referralId: String,
        content: String,
        title: String,
        text: String,
        code: String,
        isActive: Boolean
    ) : this() {
        this.cityId = cityId
        this.referralId = referralId
        this.content = content
        this.title = title
        this.text = text
        this.code = code
        this.isActive = isActive
    }

    /**
     * Equality and hashing use only id, so two referrals with identical content but different ids
     * differ, and all unsaved ones with id 0 are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Referral) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return "Referral(id=$id, cityId='$cityId', referralId='$referralId', content='$content', title='$title', text='$text', code='$code', isActive=$isActive)"
    }
}
