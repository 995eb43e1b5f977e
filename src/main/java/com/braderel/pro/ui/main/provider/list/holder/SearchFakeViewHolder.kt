/*
 * Binds the search-bar row of a provider list, taking its text from a FakeSearchButton. Its two
 * controls report clicks through the one shared listener. The search text reports the
 * FakeSearchButton itself, while the favorite button reports a new FavoritesButton, so the
 * listener can tell the two actions apart by the item's type.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.search.FakeSearchButton
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener

class SearchFakeViewHolder(itemView: View) : BaseViewHolder<FakeSearchButton>(itemView) {
    private var listener: OnItemClickListener? = null

    override fun bind(data: IHasId) = itemView.run {
        val fake = data as FakeSearchButton
        findViewById<TextView>(R.id.tv_search)!!.text = fake.text
        // Only the text view is clickable here, not the whole row; the listener field is read at
        // click time, so a later bindClickListener still takes effect.
        findViewById<TextView>(R.id.tv_search)!!.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                listener?.onItemClick(fake)
            }
        })
        findViewById<FloatingActionButton>(R.id.cv_favorite)!!.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                // A new FavoritesButton is built on every click, so this action carries no item
                // from the list.
                listener?.onItemClick(FavoritesButton())
            }
        })
        return@run
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
