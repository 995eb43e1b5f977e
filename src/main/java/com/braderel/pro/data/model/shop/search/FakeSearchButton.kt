/*
 * Wraps a search button label as an IHasId item with a fixed id, and its value follows the text.
 */
package com.braderel.pro.data.model.shop.search

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId

class FakeSearchButton(
    val context: Context,
    var text: String = context.getString(R.string.search_products)
) : IHasId {
    override val uniqueId: String
        get() = "FakeSearch"

    /**
     * Since only the text is hashed, changing the label changes the value while uniqueId stays
     * "FakeSearch".
     */
    override fun uniqueValue(): Int {
        return text.hashCode()
    }
}
