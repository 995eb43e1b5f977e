/*
 * Draws the booking form that TripInfoPresenter computes and sends every user action back to it:
 * the route, the seat buttons, the tariff radio buttons, the option checkboxes and the book
 * button. The presenter answers each choice with a full showBooking call. This activity then
 * rebuilds the tariff and option views from scratch, so which tariff and options are checked
 * always comes from the presenter's values. A finished booking replaces this screen with the
 * trip's tracking.
 */
package com.braderel.pro.ui.trips.info

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.braderel.pro.R
import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.trip_route_selection.TripRouteSelectionDialog
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.UiUtils
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * A trip not yet booked by the client (extra "id"): its route part, seats, tariff and options, and the booking;
 * a booked trip opens its tracking.
 */
class TripInfoActivity : MvpLocalizedCompatActivity(R.layout.activity_trip_info), TripInfoView {

    val presenter by moxyPresenter { getKoin().get<TripInfoPresenter>() }

    companion object {
        /**
         * Weak keys let a presenter drop out of the set once it is collected. add returns true
         * only the first time a presenter is seen, so init runs once per presenter even when the
         * activity is recreated around a retained one.
         */
        private val initializedPresenters: MutableSet<TripInfoPresenter> = Collections.newSetFromMap(WeakHashMap())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)!!)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = intent.getStringExtra("title").orEmpty()
        findViewById<View>(R.id.tv_route)!!.setOnClickListener { presenter.onRouteClicked() }
        // The buttons only send a step of one; the presenter clamps the result between 1 and the
        // free seats.
        findViewById<View>(R.id.btn_seats_minus)!!.setOnClickListener { presenter.onSeatsChanged(-1) }
        findViewById<View>(R.id.btn_seats_plus)!!.setOnClickListener { presenter.onSeatsChanged(1) }
        findViewById<View>(R.id.btn_book)!!.setOnClickListener {
            presenter.book(findViewById<EditText>(R.id.et_comment)!!.text.toString())
        }
        if (initializedPresenters.add(presenter)) presenter.init(intent.getStringExtra("id").orEmpty())
    }

    override fun showBooking(trip: Trip, segment: Segment, tariffIndex: Int, seats: Int, freeSeats: Int,
        optionList: List<TripOptionsItem>, chosenOptions: List<TripOptionsItem>, cost: Double) {
        // Destructuring takes the first two addresses, the segment's start and end, and throws if
        // the list holds fewer than two.
        val (start, end) = segment.addressList
        findViewById<TextView>(R.id.tv_route)!!.text = getString(R.string.trip_address_selector_segmentable,
            BusinessUtils.parseAddress(this, start), BusinessUtils.parseAddress(this, end))
        findViewById<TextView>(R.id.tv_departure)!!.text = getString(R.string.trip_departure_time,
            SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault()).format(start.departureTime * 1000))
        findViewById<TextView>(R.id.tv_seats)!!.text = getString(R.string.trip_seats, seats, freeSeats)
        val currency = BusinessUtils.getCurrencySymbol(this, trip.currency)
        findViewById<RadioGroup>(R.id.rg_tariffs)!!.apply {
            // Rebuilt on each call; the checked button comes from tariffIndex, not from the
            // group's own state.
            removeAllViews()
            segment.tariffList.forEachIndexed { i, tariff ->
                addView(RadioButton(context).apply {
                    text = "${tariff.name}  ${RoundUtils.roundPrice(tariff.cost.toDoubleOrNull())} $currency"
                    isChecked = i == tariffIndex
                    // The index i is captured per button and sent to the presenter, which then
                    // redraws the whole group.
                    setOnClickListener { presenter.onTariffSelected(i) }
                })
            }
        }
        findViewById<ViewGroup>(R.id.ll_options)!!.apply {
            removeAllViews()
            optionList.forEach { option ->
                addView(CheckBox(context).apply {
                    text = "${option.name}  ${RoundUtils.roundPrice(option.cost?.toDoubleOrNull())} $currency"
                    // A box is checked when an equal item is in the presenter's chosen list.
                    isChecked = option in chosenOptions
                    // By the time the click listener runs, the CheckBox has already toggled, so
                    // isChecked holds the new state.
                    setOnClickListener { presenter.onOptionChecked(option, isChecked) }
                })
            }
        }
        findViewById<TextView>(R.id.tv_cost)!!.text = "${RoundUtils.roundPrice(cost)} $currency"
    }

    override fun showRouteSelection(index: Int, segmentList: List<Segment>) {
        TripRouteSelectionDialog(index, segmentList, object : TripRouteSelectionDialog.OnTripRouteSelectedListener {
            // The dialog reports the picked index straight to the presenter.
            override fun onTripSelected(index: Int) = presenter.onSegmentSelected(index)
        }).show(supportFragmentManager, "trip_route_selection")
    }

    override fun showBooked(tripId: String, tripNumber: String) {
        startActivity(
            Intent(this, TrackingActivity::class.java)
                .putExtra("id", tripId)
                .putExtra("number", tripNumber)
                .putExtra("type", "TRIP")
                .putExtra("arg_allow_back_action", true)
                .putExtra("arg_is_back_to_main", false)
        )
        // finish removes the booking screen, so going back from tracking returns past it.
        finish()
    }

    override fun showScreenState(screenState: ScreenState) {
        val fullscreen = findViewById<View>(R.id.fullscreen_dialog)
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullscreen, "LOADING")
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen, "WARNING", null, screenState.errorMessage)
            is ScreenState.Warning -> {
                // A Warning, such as a failed booking, keeps the form usable and shows its message
                // in a snackbar, while an Error covers the whole screen.
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            else -> UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
