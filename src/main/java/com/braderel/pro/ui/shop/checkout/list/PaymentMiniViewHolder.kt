/*
 * Binds one payment option row in a checkout list. It marks the option's image as checked when the
 * option matches the payment saved in the listener's profile. It also sets the mini icon and a
 * text label, and sends clicks on the image or the whole row to the listener. The listener must be
 * set through bindClickListener before bind, because both the checked state and the clicks read
 * it.
 */
package com.braderel.pro.ui.shop.checkout.list

import android.view.View
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.ui.base.recyclerview.BaseViewHolder
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.view.CheckableImageView
import com.braderel.pro.util.business.BusinessUtils

class PaymentMiniViewHolder(itemView: View) : BaseViewHolder<PaymentType>(itemView) {
    private var listener: PaymentMiniListener? = null

    override fun bind(data: IHasId) {
        val paymentType = data as PaymentType
        val profile: Profile? = listener?.profile
        // Checked only when the types match and, for CARD, the profile's pan equals the option's
        // paymentId, or, for CORP_BALANCE, the profile's company equals it; any other type matches
        // on type alone.
        itemView.findViewById<CheckableImageView>(R.id.iv_image)!!.isChecked = profile?.paymentType == paymentType.paymentType
                && when (profile.paymentType) {
            "CARD" -> profile.pan == paymentType.paymentId
            "CORP_BALANCE" -> profile.company == paymentType.paymentId
            else -> true
        }
        itemView.findViewById<CheckableImageView>(R.id.iv_image)!!.setImageResource(
            BusinessUtils.getPaymentIconMiniResourceCheckable(paymentType.paymentType)
        )
        val paymentDescription = when {
            paymentType.paymentType == "CARD" && paymentType.paymentId.isNotEmpty() -> itemView.context.getString(
                R.string.card
            ) + "\n" + paymentType.paymentId
            // Account rows show the description under the label, not the paymentId; an empty
            // paymentId falls back to the generic label.
            paymentType.paymentType == "CORP_BALANCE" && paymentType.paymentId.isNotEmpty() -> itemView.context.getString(
                R.string.payment_account
            ) + "\n" + paymentType.description
            else -> BusinessUtils.getPaymentLabel(itemView.context, paymentType.paymentType)
        }
        itemView.findViewById<TextView>(R.id.tv_payment)!!.text = paymentDescription
        itemView.findViewById<CheckableImageView>(R.id.iv_image)!!.setOnClickListener {
            listener?.onItemClick(paymentType)
        }
        itemView.setOnClickListener {
            listener?.onItemClick(paymentType)
        }
    }

    override fun bindClickListener(listener: OnItemClickListener?) {
        // The cast needs a PaymentMiniListener; any other listener type, or null, makes it throw.
        this.listener = listener as PaymentMiniListener
    }

    interface PaymentMiniListener : OnItemClickListener {
        val profile: Profile
        val currency: String
    }
}
