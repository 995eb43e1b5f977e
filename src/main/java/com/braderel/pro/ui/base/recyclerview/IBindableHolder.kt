/*
 * Holder contract: an optional shared view pool, then bind with any IHasId item.
 */
package com.braderel.pro.ui.base.recyclerview

import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.data.model.base.IHasId

interface IBindableHolder<T> {

    fun bindViewPool(viewPool: RecyclerView.RecycledViewPool) { }

    fun bind(data: IHasId)
}
