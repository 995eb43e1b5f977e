/*
 * A screen that shows one boat and lets the user pick a day and a timetable slot, then book the
 * slot and move on to tracking. Every user action goes to BoatsOrderPresenter. The screen only
 * renders what the presenter pushes through BoatsOrderView: the boat, a screen state and the start
 * of tracking. Moxy keeps the presenter across activity recreation, so the loaded boat and the
 * chosen date survive it, and presenterCreated limits loading to the first creation.
 */
package com.braderel.pro.ui.boats

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import java.util.Calendar

/**
 * A boat (extra boat_id) with its timetable for the chosen day.
 */
class BoatsOrderActivity : MvpLocalizedCompatActivity(R.layout.activity_boats_order), BoatsOrderView {

    /**
     * True only after Moxy ran the factory lambda for this screen, which lets a fresh start be
     * told apart from a recreation.
     */
    private var presenterCreated = false

    /**
     * Moxy calls this lambda only when it holds no presenter for this screen. On recreation, the
     * stored presenter and its view state are reused.
     */
    val presenter by moxyPresenter {
        presenterCreated = true
        getKoin().get<BoatsOrderPresenter>()
    }

    private val timetableAdapter = BaseItemsAdapter(object : OnItemClickListener {
        // The cast holds because the adapter is only ever given boat.timetableList, in showBoat.
        override fun onItemClick(item: IHasId) = presenter.selectTimetableItem(item as TimetableItem)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)!!)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<RecyclerView>(R.id.rv_timetable)!!.adapter = timetableAdapter
        findViewById<TextView>(R.id.tv_date)!!.apply {
            // This shows today's date as dd.MM.yyyy, or after a recreation the date the presenter
            // kept.
            text = presenter.date
            setOnClickListener {
                // The dialog opens on today, and the same Calendar sets the earliest day that can
                // be picked.
                val calendar = Calendar.getInstance()
                DatePickerDialog(this@BoatsOrderActivity, { _, year, month, day ->
                    val date = String.format("%02d.%02d.%04d", day, month + 1, year)
                    text = date
                    presenter.selectDate(date)
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).apply {
                    // Setting minDate to now disables every earlier day, so bookings can only be
                    // for today or later.
                    datePicker.minDate = calendar.timeInMillis
                }.show()
            }
        }
        findViewById<View>(R.id.btn_order)!!.setOnClickListener { presenter.createOrder() }
        // The boat is loaded only on first creation. A missing boat_id extra is sent as an empty
        // string.
        if (presenterCreated) presenter.init(intent.getStringExtra("boat_id") ?: "")
    }

    override fun showBoat(boat: Boat) {
        title = boat.name
        findViewById<TextView>(R.id.tv_description)!!.text = boat.description
        findViewById<TextView>(R.id.tv_capacity)!!.text = boat.capacity.toString()
        // A boat without a dock shows an empty dock field.
        findViewById<TextView>(R.id.tv_dock)!!.text = boat.dock?.name.orEmpty()
        // The adapter is refilled and fully redrawn on each call, including after every slot
        // selection.
        timetableAdapter.setItem(boat.timetableList)
        timetableAdapter.notifyDataSetChanged()
    }

    /**
     * Tracking is told this is a BOAT order. Finishing this screen keeps Back from returning to
     * the booking form.
     */
    override fun startTracking(orderId: String, orderNumber: String) {
        startActivity(
            Intent(this, TrackingActivity::class.java)
                .putExtra("id", orderId)
                .putExtra("number", orderNumber)
                .putExtra("type", "BOAT")
                .putExtra("arg_allow_back_action", true)
                .putExtra("arg_is_back_to_main", true)
        )
        finish()
    }

    override fun showScreenState(screenState: ScreenState) {
        // One overlay view shows loading, an error or nothing.
        val fullscreen = findViewById<View>(R.id.fullscreen_dialog)
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullscreen, "LOADING")
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen, "WARNING", null, screenState.errorMessage)
            is ScreenState.Warning -> {
                // A Warning, which the presenter sends when order creation fails, hides the
                // overlay and shows a snackbar, so the user can retry from the form.
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            else -> UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow closes the screen.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)
    }
}
