/*
 * Base holder for concatenated sections: subclasses bind an adapter of their type parameter with
 * an optional title and action.
 */
package com.braderel.pro.ui.base.recyclerview.concat

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class BaseConcatHolder<BaseItemsAdapter>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun bind(adapter: BaseItemsAdapter, title: String?, action: ((String) -> Unit)? = null)
}
