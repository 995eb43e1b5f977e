/*
 * Shows the worker offers for one order and lets the user accept or reject each of them. The
 * presenter factory reads id, type, number and offered price from the intent extras.
 * DriverOfferAdapter is then built on the presenter's offer list, and its callbacks write back to
 * the presenter and close the screen once no offers remain. While the activity is started, a
 * main-thread Handler polls for driver responses every 3 seconds. A second loop polls a request
 * result every second between onStartResultChecking(true) and onStartResultChecking(false).
 */
package com.braderel.pro.ui.tracking.offers

import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.tracking.offers.list.DriverOfferAdapter
import com.braderel.pro.util.runnable
import com.braderel.pro.util.ui.UiUtils
import kotlinx.android.synthetic.main.activity_offer_list.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class OfferListActivity : MvpLocalizedCompatActivity(R.layout.activity_offer_list), OfferListView {

    /**
     * The lateinit fields below are assigned only here, when the presenter is first created. A
     * missing extras bundle throws. A missing key becomes the text "null" through the string
     * template.
     */
    private val presenter by moxyPresenter {
        id = "${intent.extras!!.getString("id")}"
        type = "${intent.extras!!.getString("type")}"
        number = "${intent.extras!!.getString("number")}"
        offeredPrice = "${intent.extras!!.getString("offered_price")}"

        OfferListPresenter(
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            id
        )
    }

    /**
     * Comes from arg_allow_back_action and controls both the up arrow and whether onBackPressed
     * does anything.
     */
    private var showBackButton = false

    /**
     * Reading these before the presenter factory has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var id : String
    lateinit var type: String
    lateinit var number: String
    lateinit var offeredPrice: String

    // Getter renamed on the JVM so it does not clash with Activity.getTitle()
    @get:JvmName("getTitle_2")
    lateinit var title: String

    /**
     * Each handler is stored with the runnable it posted, because removeCallbacks needs that same
     * runnable to cancel the loop.
     */
    private var handlerResultChecking : Handler? = null
    private var runnableResultChecking : Runnable? = null

    private var handlerResponsesChecking : Handler? = null
    private var runnableResponsesChecking : Runnable? = null

    private var offerAdapter : DriverOfferAdapter? = null

    companion object {
        /**
         * Result code handed back to the caller when an offer has been accepted and tracking
         * starts.
         */
        const val ORDER_OFFER_ACCEPTED = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showBackButton = intent.extras?.getBoolean("arg_allow_back_action") ?: false

        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(showBackButton)
        supportActionBar?.title = getString(com.braderel.pro.R.string.suggestions)

        // The adapter starts from the presenter's current list, and changes flow back through
        // onUpdatedList.
        offerAdapter = DriverOfferAdapter(presenter.getOfferList(), object : DriverOfferAdapter.OfferListener {

            override fun onUpdatedList(list: List<WorkerOffer>) {
                presenter.setOfferList(list)
                if (list.isEmpty()) finish()
            }

            override fun onOfferEnd(offer: WorkerOffer) {
                offerAdapter?.removeItem(offer)
            }

            // A rejected offer leaves the list at once. An accepted one stays until startTracking
            // closes the screen.
            override fun onOfferRejected(offer: WorkerOffer) {
                presenter.onUpdateOfferResponse("reject", offer.workerResponseUuid)
                offerAdapter?.removeItem(offer)
            }

            override fun onOfferAccepted(offer: WorkerOffer) {
                presenter.onUpdateOfferResponse("accept", offer.workerResponseUuid)
            }
        })

        rv_drivers.adapter = offerAdapter
        rv_drivers.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // Compares against the presenter's list size, so this works only while that list
                // matches the adapter's items. With 3 offers, position 2 gets space_medium_m and
                // the others get space_small_m.
                if(parent.getChildAdapterPosition(view) == presenter.getOfferList().size - 1) {
                    outRect.bottom = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                } else {
                    outRect.bottom = resources.getDimensionPixelSize(R.dimen.space_small_m)
                }
            }
        })

        presenter.init()
        // The list stays hidden behind the loading dialog until another screen state arrives.
        showScreenState(ScreenState.Loading)

    }

    override fun startTracking(orderId: String) {
        // Polling is stopped before finishing so that no further requests are posted for a closing
        // screen.
        enableResponseChecking(false)
        setResult(ORDER_OFFER_ACCEPTED)
        finish()
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun onStart() {
        super.onStart()
        // Response polling runs only between onStart and onStop.
        enableResponseChecking(true)
    }

    override fun onStop() {
        super.onStop()
        enableResponseChecking(false)
    }

    override fun onDestroy() {
        // Only the result loop needs cancelling here, because onStop has already cancelled the
        // response loop.
        runnableResultChecking?.let { handlerResultChecking?.removeCallbacks(it) }
        // Detaching the adapter cancels its running countdowns.
        rv_drivers.adapter = null
        super.onDestroy()
    }

    override fun showOfferList(list: List<WorkerOffer>) {
        offerAdapter?.profile = presenter.getProfile()

        // The screen finishes when the list is empty. Otherwise, only offers not already in the
        // presenter's list are added, so repeated 3-second polls do not duplicate items.
        if (list.isEmpty()) this.finish()
        for (offer in list) {
            if (!presenter.getOfferList().contains(offer)) offerAdapter?.addItem(offer)
        }
    }

    override fun enableResponseChecking(enable: Boolean) {
        if (enable) {
            // The previous loop is cancelled first so that calling this twice never leaves two
            // loops running.
            runnableResponsesChecking?.let { handlerResponsesChecking?.removeCallbacks(it) }
            runnableResponsesChecking = runnable {
                presenter.getDriverResponsesList()
                // The runnable reschedules itself, so it repeats every 3000 ms until removed.
                handlerResponsesChecking?.postDelayed(it, 3000L)
            }
            // A new Handler is created each time, and the disable branch removes the runnable from
            // this latest one.
            handlerResponsesChecking = Handler(Looper.getMainLooper())
            handlerResponsesChecking?.post(runnableResponsesChecking!!)
        } else {
            runnableResponsesChecking?.let { handlerResponsesChecking?.removeCallbacks(it) }
        }
    }

    override fun onStartResultChecking(processing: Boolean, requestId: String) {
        if (processing) {
            runnableResultChecking?.let { handlerResultChecking?.removeCallbacks(it) }
            runnableResultChecking = runnable {
                presenter.onUpdateOfferResponseResult(requestId)
                // The loop repeats every 1000 ms until it is called with processing false or the
                // activity is destroyed.
                handlerResultChecking?.postDelayed(this, 1000L)
            }
            handlerResultChecking = Handler(Looper.getMainLooper())
            handlerResultChecking?.post(runnableResultChecking!!)
        } else {
            runnableResultChecking?.let { handlerResultChecking?.removeCallbacks(it) }
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        // The list is hidden only while loading. Warning and all other states show it again.
        rv_drivers.visibility = if (screenState is ScreenState.Loading) View.GONE else View.VISIBLE
        when(screenState) {
            is ScreenState.Loading -> { UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null) }
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
                UiUtils.showSnackBar(screenState.info, this)
            }
            else -> { UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null) }
        }
    }

    override fun onBackPressed() {
        // Back presses are ignored unless the intent allowed them.
        if (showBackButton) {
            super.onBackPressed()
        }
    }
}
