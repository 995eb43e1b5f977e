/*
 * Non-persisted item holding a section id and its text. uniqueId is the section id and uniqueValue
 * hashes only the text, while equals and hashCode use both fields. For example, the same section
 * with new text keeps its uniqueId, gets a different uniqueValue, and is not equal to the old
 * item.
 */
package com.braderel.pro.data.model.shop

import com.braderel.pro.data.model.base.IHasId

class CategoryTitle(
    var sectionId: String,
    var text: String
) : IHasId {
    override val uniqueId: String get() = sectionId

    override fun uniqueValue(): Int {
        return text.hashCode()
    }

    override fun toString(): String {
        return "CategoryTitle(text='$text')"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CategoryTitle

        if (sectionId != other.sectionId) return false
        if (text != other.text) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sectionId.hashCode()
        result = 31 * result + text.hashCode()
        return result
    }
}
