/*
 * Shows payment methods as RecyclerView rows and reports taps back to a PaymentSelectedListener.
 * setItems replaces the list and redraws all rows. onBindViewHolder fills each row from its
 * PaymentType and from the profile that the listener returns at bind time. The paymentType string
 * chooses the label, the second line, the long-press action and the selection mark.
 */
package com.braderel.pro.ui.payment.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show

/**
 * Адаптер для отображения списка Способов оплаты
 */
class PaymentAdapter() : RecyclerView.Adapter<PaymentAdapter.ViewHolder>() {

    /**
     * Empty until the secondary constructor or setItems assigns it; getItemCount reads its size,
     * so an empty list shows no rows.
     */
    private var paymentList: List<PaymentType> = emptyList()
    /**
     * Stays null with the no-argument constructor; then taps do nothing and profile is null, so no
     * row gets the selection mark.
     */
    private var listener: PaymentSelectedListener? = null

    constructor(paymentList: List<PaymentType>, listener: PaymentSelectedListener) : this() {
        this.listener = listener
        this.paymentList = paymentList
    }

    /**
     * Holds only the inflated row; every bind looks its views up by id again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Replaces the whole list and redraws every row, with no per-item diff.
     */
    fun setItems(paymentList: List<PaymentType>) {
        this.paymentList = paymentList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.apply {
            val paymentType = paymentList[position]
            val ctx = context

            // Read on each bind, so the selection mark and currency follow the profile at the
            // moment the row is drawn.
            val profile = listener?.getProfile() // текущий профиль пользователя

            try {
                findViewById<ImageView>(R.id.iv_icon)!!.setImageDrawable(
                    BusinessUtils.getPaymentIcon(ctx, paymentType.paymentType)
                )

                // Корпоративный баланс выводится с описанием
                if (paymentType.paymentType == "CORP_BALANCE") {
                    // A corporate balance is labelled with its own description instead of the
                    // generic label for its type.
                    findViewById<TextView>(R.id.tv_payment)!!.text = paymentType.description
                } else {
                    findViewById<TextView>(R.id.tv_payment)!!.text =
                        BusinessUtils.getPaymentLabel(ctx, paymentType.paymentType)
                }

                // Only CARD, PERSONAL_ACCOUNT and CORP_BALANCE get the second line; other types
                // hide it and clear any long-press handler left on a recycled row.
                if (paymentType.paymentType != "CARD" &&
                    paymentType.paymentType != "PERSONAL_ACCOUNT" &&
                    paymentType.paymentType != "CORP_BALANCE"
                ) {
                    findViewById<TextView>(R.id.tv_payment_type)!!.hide()
                    setOnLongClickListener(null)
                } else {
                    findViewById<TextView>(R.id.tv_payment_type)!!.show()

                    if (paymentType.paymentType == "CARD") {
                        // Card rows show paymentId on the second line, and only card rows can be
                        // deleted by a long press.
                        findViewById<TextView>(R.id.tv_payment_type)!!.text = paymentType.paymentId
                        // можно удалить карту
                        setOnLongClickListener {
                            listener?.onPaymentDelete(paymentType, position)
                            true
                        }
                    } else {
                        setOnLongClickListener(null)
                        // Balance rows show the balance and then the symbol for the profile's
                        // balanceCurrency, or for "RUB" when profile or currency is null; balance
                        // 150 gives "150 " followed by that symbol.
                        findViewById<TextView>(R.id.tv_payment_type)!!.text =
                            "${paymentType.balance} ${BusinessUtils.getCurrencySymbol(ctx, profile?.balanceCurrency ?: "RUB")}" // выводим баланс
                    }
                }

                /**
                 * отображаем метку выбранного платежа
                 */
                if (profile?.paymentType == paymentType.paymentType) {
                    // The type must match, and for CARD and CORP_BALANCE so must the item:
                    // paymentId equal to profile.pan or profile.company. Any other matching type
                    // marks every row of that type.
                    when (profile!!.paymentType) {
                        "CARD" -> {
                            findViewById<ImageView>(R.id.iv_selected)!!.visibility =
                                if (profile.pan == paymentType.paymentId) View.VISIBLE else View.GONE
                        }
                        "CORP_BALANCE" -> {
                            findViewById<ImageView>(R.id.iv_selected)!!.visibility =
                                if (profile.company == paymentType.paymentId) View.VISIBLE else View.GONE
                        }
                        else -> {
                            findViewById<ImageView>(R.id.iv_selected)!!.show()
                        }
                    }
                } else {
                    // Hidden explicitly because a recycled row may still carry the mark from
                    // another item.
                    findViewById<ImageView>(R.id.iv_selected)!!.hide()
                }

                // клик на способ оплаты
                setOnClickListener {
                    listener?.onPaymentSelected(paymentType, position)
                }

            } catch (e: Exception) {
                // Any exception while binding is only logged, and the row stays as far as it had
                // been filled.
                e.printStackTrace()
            }
        }
    }

    private fun setFadeAnimation(view: View) {
        val anim = AlphaAnimation(0.0f, 1.0f)
        anim.duration = FADE_DURATION
        view.startAnimation(anim)
    }

    /**
     * Inflates item_payment_type without attaching it; RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_payment_type, parent, false
            )
        )
    }

    override fun getItemCount(): Int {
        return paymentList.size
    }

    companion object {
        const val FADE_DURATION: Long = 1000 // FADE_DURATION in milliseconds
        const val SOURCE_SHOP = "SOURCE_SHOP"
        const val SOURCE_DEFAULT = "SOURCE_DEFAULT"
    }

    /**
     * Обработчик событий выбора Способа оплаты
     */
    interface PaymentSelectedListener {
        fun onPaymentSelected(payment: PaymentType, position: Int)
        fun onPaymentDelete(payment: PaymentType, position: Int)
        /**
         * Asked on every bind; null means no row shows the selection mark.
         */
        fun getProfile(): Profile?
    }
}
