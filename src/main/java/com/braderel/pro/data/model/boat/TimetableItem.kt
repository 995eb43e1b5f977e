/*
 * Date time-slot model whose flags take part in equality but not in uniqueId.
 */
package com.braderel.pro.data.model.boat

import com.braderel.pro.data.model.base.IHasId

data class TimetableItem(
    var date: String,
    var interval: String,
    var isSelected: Boolean,
    var isEnabled: Boolean
) : IHasId {

    /**
     * Hashes interval with both flags, so it changes on toggling but ignores date.
     */
    override fun uniqueValue(): Int = (interval + isEnabled + isSelected).hashCode()

    /**
     * Depends only on date and interval, so it stays the same when the flags toggle.
     */
    override val uniqueId: String
        get() = "TimetableItem_$date,$interval"

    override fun toString(): String {
        return "TimetableItem(date='$date', interval='$interval', isSelected=$isSelected, isEnabled=$isEnabled)"
    }

    override
    fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TimetableItem) return false

        if (date != other.date) return false
        if (interval != other.interval) return false
        if (isSelected != other.isSelected) return false
        if (isEnabled != other.isEnabled) return false

        return true
    }

    override
    /**
     * Standard 31-multiplier hash over the same four fields as equals, with the booleans mapped to
     * 1 or 0.
     */
    fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + interval.hashCode()
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + (if (isEnabled) 1 else 0)
        return result
    }
}
