/*
 * Binds a heading row from a TariffOption, showing its name as the header text. bindClickListener
 * ignores its listener, so headings take no clicks.
 */
package com.braderel.pro.ui.dialog.wishes.list

import android.view.View
import android.widget.TextView

import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener

class HeadingWishesViewHolder(itemView: View): BaseViewHolder<TariffOption>(itemView) {
    override fun bindClickListener(listener: OnItemClickListener?) { }

    override fun bind(data: IHasId) {
        itemView.apply {

            val tariffOption = data as TariffOption

            // set title's name
            findViewById<TextView>(R.id.wishes_header).text = tariffOption.name

            // set visibility to show "Required"
            findViewById<TextView>(R.id.wishes_required).visibility = if (tariffOption.showRequired) View.VISIBLE else View.GONE

        }
    }

}
