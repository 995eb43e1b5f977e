/*
 * List item whose id is always the constant "Favorites", whatever the instance.
 */
package com.braderel.pro.ui.main.provider.list.holder

import com.braderel.pro.data.model.base.IHasId

class FavoritesButton : IHasId {
    override val uniqueId: String
        get() = "Favorites"
}
