/*
 * RecyclerView adapter that shows worker offers, each with a progress bar counting down its
 * remaining time. The list is filled from the constructor or setItems, and changed by addItem and
 * removeItem, which also pass the updated list to the listener. Binding a row fills its views and
 * calls startProgress. The animators and progressBars maps, keyed by offer, hold each offer's
 * running countdown and its current bar, so a countdown outlives the row it started in. Recycling
 * a row unlinks its bar, detaching from the RecyclerView cancels every countdown, and profile must
 * be set before any row is bound.
 */
package com.braderel.pro.ui.tracking.offers.list

import android.animation.Animator
import android.animation.ValueAnimator
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.util.DistanceGPS
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import kotlinx.android.synthetic.main.item_driver_offer.view.*

class DriverOfferAdapter : RecyclerView.Adapter<DriverOfferAdapter.ViewHolder> {

    // Read in every bind for the currency symbol, so it must be assigned before the first row
    // binds, or Kotlin throws UninitializedPropertyAccessException.
    lateinit var profile: Profile

    private var offerList: MutableList<WorkerOffer> = mutableListOf()
    // Stays null with the no-argument constructor, in which case every click and countdown event
    // is silently skipped.
    private var listener: OfferListener? = null

    // Running countdowns and the bar each offer is currently shown in, so a rebound offer keeps
    // its countdown and a reused bar is driven by one countdown only.
    private val animators = mutableMapOf<WorkerOffer, Animator>()
    private val progressBars = mutableMapOf<WorkerOffer, ProgressBar>()

    constructor()

    constructor(offerList: List<WorkerOffer>, listener: OfferListener) : this() {
        this.listener = listener
        // Copied so that later add and remove calls do not modify the caller's list.
        this.offerList = offerList.toMutableList()
    }

    fun setItems(offerList: List<WorkerOffer>) {
        this.offerList = offerList.toMutableList()
        notifyDataSetChanged()
    }

    fun addItem(offer: WorkerOffer) {
        // New offers go to the top of the list.
        offerList.add(0, offer)
        notifyItemInserted(0)
        // The listener receives the adapter's own mutable list, not a copy.
        listener?.onUpdatedList(offerList)
    }

    fun removeItem(offer: WorkerOffer) {
        // The position is looked up before removal, because once removed the offer has no index.
        notifyItemRemoved(offerList.indexOf(offer))
        offerList.remove(offer)
        listener?.onUpdatedList(offerList)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(offerList[position])
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)
        // Unlinks this bar from whichever offer it showed so the countdown stops writing into a
        // row that may be rebound to another offer; the animator itself keeps running.
        progressBars.values.remove(holder.itemView.progress_bar)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The list is copied and the maps cleared before cancelling, so the onAnimationEnd fired
        // by each cancel finds no entry and does not report onOfferEnd, and the map is not changed
        // while it is being iterated.
        val running = animators.values.toList()
        animators.clear()
        progressBars.clear()
        running.forEach { it.cancel() }
    }

    // Counts the progress bar down from 100 to 0 and reports the offer as ended when it runs out.
    private fun startProgress(offer: WorkerOffer, progressBar: ProgressBar, duration: Long) {
        // A bar drives one offer at most, so it is first taken away from any other offer using it.
        progressBars.values.remove(progressBar)
        progressBars[offer] = progressBar
        // An offer that is already counting down only gets its new bar; its duration and progress
        // are kept.
        if (animators.containsKey(offer)) return
        ValueAnimator.ofInt(100, 0)
            .setDuration(duration)
            .apply {
                animators[offer] = this
                addUpdateListener {
                    // The bar is looked up on every frame, so the countdown follows the offer to
                    // its current row and does nothing while the offer is unbound.
                    progressBars[offer]?.progress = it.animatedValue as Int
                }

                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    // Android also calls onAnimationEnd after a cancel; a cancelled countdown is
                    // no longer in animators, so it does not report the offer as ended.
                    override fun onAnimationEnd(animation: Animator) {
                        if (animators.remove(offer) != null) {
                            // A natural finish clears both entries, so binding the same offer
                            // again starts a fresh countdown.
                            progressBars.remove(offer)
                            listener?.onOfferEnd(offer)
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
            }
            .start()

    }

    override fun getItemCount(): Int {
        return offerList.size
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_driver_offer,
                parent,
                false
            )
        )
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(offer: WorkerOffer) {
            itemView.apply {
                GlideApp.with(context)
                    .load(Uri.parse(offer.workerPhotoUrl))
                    .placeholder(R.drawable.placeholder_profile)
                    .circleCrop()
                    .into(iv_avatar)

                // For example, a worker "Sam" with last name "Reed" shows "Sam R."; a null or
                // empty last name leaves "Sam " and trim removes the trailing space.
                tv_name.text = "${offer.workerName} ${offer.workerLastName?.firstOrNull()?.let { "$it." }.orEmpty()}".trim()
                tv_car.text = offer.carInfo
                tv_rating.text = "${offer.rating}"

                offer.distance?.let {
                    tv_dis.isVisible = true
                    // Up to and including 1000 the raw value is shown in meters, e.g. 850 gives
                    // "850" plus the meter string; 1001 and above are converted by DistanceGPS.
                    tv_dis.text =
                        if (it <= 1000) {
                            "$it ${context.getString(R.string.unit_meter)}"
                        } else {
                            "${DistanceGPS.convertMeterToKilometer(it)} ${context.getString(R.string.unit_kilometer)}"
                        }

                } ?: kotlin.run {
                    // Hidden explicitly so a reused row does not keep the previous offer's
                    // distance.
                    tv_dis.isVisible = false
                }

                tv_time.text =
                    "${offer.timeToClient} ${context.getString(R.string.unit_minute)}"
                tv_sum.text =
                    "${RoundUtils.roundPrice(offer.orderPrice?.toDouble())} ${BusinessUtils.getCurrencySymbol(
                        context,
                        profile.balanceCurrency
                    )}"

                btn_reject.setOnClickListener {
                    listener?.onOfferRejected(offer)
                }

                // Reset on every bind because rows are reused, and a row whose accept was tapped
                // would otherwise keep its spinner for another offer.
                loading_dialog.hide()
                text_view_button.show()
                btn_accept.isEnabled = true

                btn_accept.setOnClickListener {
                    loading_dialog.show()
                    text_view_button.hide()
                    // Disabled until the next bind so repeated taps do not send onOfferAccepted
                    // again.
                    btn_accept.isEnabled = false
                    listener?.onOfferAccepted(offer)
                }

                // The bar starts full and drains over the remaining time, e.g. remainingTimeSec 30
                // gives 30000 ms. A rebound offer keeps its running countdown.
                startProgress(offer, progress_bar, offer.remainingTimeSec * 1000L)
            }
        }
    }

    // onOfferEnd fires only when a countdown finishes on its own, not when it is cancelled;
    // onUpdatedList fires after addItem and removeItem, not after setItems.
    interface OfferListener {
        fun onOfferRejected(offer: WorkerOffer)
        fun onOfferAccepted(offer: WorkerOffer)
        fun onOfferEnd(offer: WorkerOffer)
        fun onUpdatedList(list: List<WorkerOffer>)
    }
}
