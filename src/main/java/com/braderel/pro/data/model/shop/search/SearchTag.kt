/*
 * Models a search tag as text plus a style name, which defaults to STYLE_NORMAL.
 */
package com.braderel.pro.data.model.shop.search

import com.braderel.pro.data.model.base.IHasId

class SearchTag(var text: String, var style: String = STYLE_NORMAL) : IHasId {
    override val uniqueId: String
        get() = "SearchTag_$text"

    override fun uniqueValue(): Int {
        // The value mixes text and style, so restyling a tag changes it while uniqueId, built from
        // text alone, stays.
        return (text + style).hashCode()
    }

    companion object {
        const val STYLE_NORMAL = "STYLE_NORMAL"
        const val STYLE_BOLD = "STYLE_BOLD"
    }
}
