/*
 * Binds one Specialization row of a list by showing its name and checked state, choosing an icon,
 * and passing row clicks to the listener kept in the holder. The adapter supplies that listener
 * through bindClickListener. The click handler reads the field only when a click happens, so bind
 * and bindClickListener may be called in either order.
 */
package com.braderel.pro.ui.main.provider.list.holder

import android.view.View
import android.widget.CheckedTextView
import android.widget.ImageView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.ui.DebouncingClickListener

class ProviderSpecializationViewHolder(itemView: View) : BaseViewHolder<Specialization>(itemView) {
    private var listener: OnItemClickListener? = null

    /**
     * The cast throws ClassCastException if the adapter binds an IHasId that is not a
     * Specialization; return@run makes the expression body yield Unit.
     */
    override fun bind(data: IHasId) = itemView.run {
        val specialization = data as Specialization
        findViewById<CheckedTextView>(R.id.tv_name)!!.text = specialization.name
        findViewById<CheckedTextView>(R.id.tv_name)!!.isChecked = specialization.isChecked
        when {
            // The name is compared with the localized string, so the entry is recognized by its
            // text in the current language and gets its own icon even when its logo is not empty.
            specialization.name == context.getString(R.string.specialization_all) -> {
                findViewById<ImageView>(R.id.iv_icon)!!.setImageResource(R.drawable.specialization_all)
            }
            // An empty logo, for example "", shows the unknown-specialization drawable and loads
            // nothing.
            specialization.logo.isEmpty() -> {
                findViewById<ImageView>(R.id.iv_icon)!!.setImageResource(R.drawable.specialization_unknown)
            }
            specialization.logo.isNotEmpty() -> {
                bindImage(findViewById<ImageView>(R.id.iv_icon)!!, specialization.logo)
            }
            else -> {
                findViewById<ImageView>(R.id.iv_icon)!!.setImageResource(R.drawable.placeholder)
            }
        }

        // Each bind installs a new listener that captures this specialization, so a recycled row
        // never reports the item it showed before.
        setOnClickListener(object : DebouncingClickListener(300) {
            override fun doClick(v: View) {
                listener?.onItemClick(specialization)
            }
        })
        return@run
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
}
