/*
 * Binds one tariff option as an adjustable row. Options allowing one item get a switch, and
 * options allowing more get minus and plus buttons around a count field. Each change updates the
 * bound TariffOption's count in place, refreshes the button states through checkCount, and reports
 * the option and its adapter position to the listener. bindClickListener must run before bind,
 * because bind reads the currency and sets up handlers that call the listener.
 */
package com.braderel.pro.ui.dialog.wishes.list

import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.toInt
import com.braderel.pro.util.ui.getDrawableCompat

class WishesViewHolder(itemView: View): BaseViewHolder<TariffOption>(itemView) {

    private var listener: OnWishesUpdatedListener? = null

    interface OnWishesUpdatedListener: OnItemClickListener {
        fun currency(): String?
        fun onWishesUpdated(option: TariffOption, position: Int)
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The cast fails on null or on any listener that does not implement
        // OnWishesUpdatedListener.
        this.listener = listener as OnWishesUpdatedListener
    }

    override fun bind(data: IHasId) {
        itemView.apply {

            val tariffOption = data as TariffOption

            // set price
            val price = if (tariffOption.price != "0.00") {
                "${tariffOption.price} ${listener?.currency() ?: ""}" // display price of option
            } else context.resources.getString(R.string.free) // "FREE" if provider set up a zero price

            findViewById<TextView>(R.id.tv_price).text = price

            // set title
            findViewById<TextView>(R.id.tv_name).text = tariffOption.name

            // set count
            checkCount(this, tariffOption)
            findViewById<EditText>(R.id.tv_count).setText(tariffOption.count.toString())

            // set image
            GlideApp.with(context)
                .load(Uri.parse(tariffOption.logo))
                .placeholder(R.drawable.placeholder_provider)
                .into(findViewById<ImageView>(R.id.iv_icon))

            // show switch if only 1 option can be added
            findViewById<SwitchCompat>(R.id.sw_status).visibility =
                if (tariffOption.maxItemCount > 1) View.GONE else View.VISIBLE

            // set switch is checked if tariff option has count != 0
            findViewById<SwitchCompat>(R.id.sw_status).isChecked = (tariffOption.count != 0)

            // set count layout visibility
            findViewById<LinearLayout>(R.id.layout_count).visibility =
                if (tariffOption.maxItemCount > 1) View.VISIBLE else View.GONE

            // if user can add 2+ options
            if (tariffOption.maxItemCount > 1) {

                // the row body does not toggle anything for multi-count options
                this.setOnClickListener(null)

                findViewById<ImageButton>(R.id.btn_minus).setOnClickListener {

                    // Minus stops at zero. At zero it only rewrites the field to 0, replacing
                    // anything typed there, and does not notify the listener.
                    if (tariffOption.count > 0) {
                        findViewById<EditText>(R.id.tv_count).setText((tariffOption.count - 1).toString())
                        tariffOption.count -= 1

                        checkCount(this, tariffOption)
                        listener?.onWishesUpdated(tariffOption, bindingAdapterPosition)
                    } else {
                        findViewById<EditText>(R.id.tv_count).setText("0")
                    }

                }

                findViewById<ImageButton>(R.id.btn_plus).setOnClickListener {

                    // Plus stops at maxItemCount. For example, with a max of 3 and a count of 3
                    // the tap does nothing, and checkCount has already disabled the button.
                    if (tariffOption.count < tariffOption.maxItemCount) {
                        findViewById<EditText>(R.id.tv_count).setText((tariffOption.count + 1).toString())
                        tariffOption.count += 1

                        checkCount(this, tariffOption)

                        listener?.onWishesUpdated(tariffOption, bindingAdapterPosition)
                    }

                }

                // else if user can add only 1 option
            } else {
                this.setOnClickListener {
                    findViewById<SwitchCompat>(R.id.sw_status).isChecked = !findViewById<SwitchCompat>(R.id.sw_status).isChecked
                    // The count follows the toggled switch through toInt, so it comes from the
                    // switch state and not from the previous count.
                    tariffOption.apply { count = findViewById<SwitchCompat>(R.id.sw_status).isChecked.toInt() }
                    listener?.onWishesUpdated(tariffOption, bindingAdapterPosition)
                }
            }

        }
    }

    /**
     * Enables plus unless the count equals maxItemCount, and enables minus unless the count is
     * zero. For example, a max of 3 with a count of 0 leaves only plus enabled. The drawables are
     * set again on every call.
     */
    private fun checkCount(itemView: View, tariffOption: TariffOption) {
        itemView.findViewById<ImageButton>(R.id.btn_plus).apply {
            // set image
            setImageDrawable(itemView.context.getDrawableCompat(R.drawable.selector_circle_plus))
            isEnabled = (tariffOption.count != tariffOption.maxItemCount)
        }

        itemView.findViewById<ImageButton>(R.id.btn_minus).apply {
            // set image
            setImageDrawable(itemView.context.getDrawableCompat(R.drawable.selector_circle_minus))
            // set isEnabled
            isEnabled = (tariffOption.count != 0)
        }
    }

}
