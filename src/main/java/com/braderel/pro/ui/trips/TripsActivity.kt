/*
 * Hosts two presenters on one screen: SearchTripPresenter fills the upper list and decides what a
 * tap opens, while OwnTripListPresenter fills the own-trip list. Both lists use the same
 * TripAdapter. A tap in either list goes to SearchTripPresenter.onTripSelected with a flag saying
 * whether the trip is the client's own, and the presenter answers with showTrip. The own list is
 * also kept in a field so the other list can check membership by trip id.
 */
package com.braderel.pro.ui.trips

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.trips.info.TripInfoActivity
import com.braderel.pro.ui.trips.own_trips.OwnTripListPresenter
import com.braderel.pro.ui.trips.own_trips.OwnTripListView
import com.braderel.pro.ui.trips.search.SearchTripPresenter
import com.braderel.pro.ui.trips.search.SearchTripView
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * The client's own trips and the trips with free seats (passenger, or cargo with extra is_cargo); an
 * own trip opens its tracking screen, another its booking.
 */
class TripsActivity : MvpLocalizedCompatActivity(R.layout.activity_trips), SearchTripView, OwnTripListView {

    /**
     * Set only inside the factory below, so it is true only in an onCreate where a new
     * SearchTripPresenter was made; a retained presenter is not initialized or queried again.
     */
    private var presenterCreated = false

    val presenter by moxyPresenter {
        presenterCreated = true
        getKoin().get<SearchTripPresenter>()
    }

    val ownTripsPresenter by moxyPresenter { getKoin().get<OwnTripListPresenter>() }

    private var ownTripList: List<Trip> = emptyList()

    /**
     * Example: a listed trip whose tripId is also in ownTripList counts as reserved, so it opens
     * its tracking instead of the booking screen.
     */
    private val adapter = TripAdapter { presenter.onTripSelected(it, ownTripList.any { own -> own.tripId == it.tripId }) }

    private val ownAdapter = TripAdapter { presenter.onTripSelected(it, true) }

    private class TripAdapter(val onClick: (Trip) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var tripList: List<Trip> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_trip, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val trip = tripList[position]
            holder.itemView.findViewById<TextView>(R.id.tv_route)!!.text =
                trip.pointList.joinToString(" \u2013 ") { it.label }
            holder.itemView.findViewById<TextView>(R.id.tv_info)!!.text =
                "${trip.tripNumber}  ${trip.occupiedSeats}/${trip.seatsCount}"
            holder.itemView.setOnClickListener { onClick(trip) }
        }

        override fun getItemCount() = tripList.size
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)!!)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.rv_trips)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.rv_own_trips)!!.adapter = ownAdapter
        // init receives the is_cargo extra, or false when the extra is absent; the own-trip
        // request follows it and passes the search presenter's isCargo.
        if (presenterCreated) presenter.init(intent.getBooleanExtra("is_cargo", false))
        if (presenterCreated) ownTripsPresenter.requestTripList(presenter.isCargo)
    }

    /** Back from a booking or a trip's tracking: both lists may have changed. */
    override fun onRestart() {
        // onRestart is not called on first creation, so these requests do not repeat the ones made
        // in onCreate.
        super.onRestart()
        presenter.requestTripList()
        ownTripsPresenter.requestTripList(presenter.isCargo)
    }

    override fun initVars(profile: Profile, cityName: String?) {
        title = cityName.orEmpty()
    }

    override fun showTripList(tripList: List<Trip>) {
        adapter.tripList = tripList
        adapter.notifyDataSetChanged()
    }

    override fun showOwnTripList(tripList: List<Trip>) {
        // Stored before the adapter update, so later taps in the search list see the current own
        // trips.
        ownTripList = tripList
        ownAdapter.tripList = tripList
        ownAdapter.notifyDataSetChanged()
    }

    override fun showTrip(tripId: String, tripNumber: String, title: String, isReserved: Boolean) {
        // A trip not yet reserved opens the booking screen with its id and title; a reserved one
        // opens tracking as a TRIP, with back allowed.
        if (!isReserved) {
            startActivity(Intent(this, TripInfoActivity::class.java).putExtra("id", tripId).putExtra("title", title))
            return
        }
        startActivity(
            Intent(this, TrackingActivity::class.java)
                .putExtra("id", tripId)
                .putExtra("number", tripNumber)
                .putExtra("type", "TRIP")
                .putExtra("arg_allow_back_action", true)
                .putExtra("arg_is_back_to_main", false)
        )
    }

    override fun showScreenState(screenState: ScreenState) {
        val fullscreen = findViewById<View>(R.id.fullscreen_dialog)
        // Only Loading and Error show the overlay; Success, Warning and any other state hide it
        // without a message.
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullscreen, "LOADING")
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen, "WARNING", null, screenState.errorMessage)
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
