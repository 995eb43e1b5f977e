package com.braderel.pro

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.repository.TripRepository
import com.braderel.pro.host.AppHost
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.boats.BoatsOrderActivity
import com.braderel.pro.ui.dialog.boats_package.capacity.CapacitySelectionDialog
import com.braderel.pro.ui.dialog.boats_package.filter.BoatFilterDialog
import com.braderel.pro.ui.dialog.boats_package.pier.PierInfoDialog
import com.braderel.pro.ui.dialog.trip_route_selection.TripRouteSelectionDialog
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.main.taxi.fragments.MainFragment
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.trips.TripsActivity
import com.braderel.pro.ui.trips.info.TripInfoActivity
import com.braderel.pro.ui.view.PinView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * Trips and boats from the launcher: J27 (book a seat on part of a trip, find it in the own trips and its tracking,
 * cancel it), J28 (a dock on the boat tariff's map, one of its boats, a slot of its timetable ordered and tracked),
 * then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class TripJobsTest {
    private val host = AppHost()
    private lateinit var backend: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        backend = AppHost.startBackend()
    }

    @After
    fun stop() {
        AppHost.stopApp(backend)
    }

    @Test
    fun j27_bookSeatsOnPartOfATripThenCancelItFromItsTracking() {
        logIn()
        openDrawerItem(R.string.menu_trips)
        tapRow(await<TripsActivity>().findViewById(R.id.rv_trips), "T-101")
        val info = await<TripInfoActivity> { text(it, R.id.tv_route).contains("Nizhny Novgorod") }

        click(info.findViewById(R.id.tv_route))          // the route part: Red Square to Vladimir only
        val route = dialog<TripRouteSelectionDialog>()
        tapRow(route.findViewById(R.id.rv_trip_route), "Red Square → Vladimir")
        click(route.findViewById(R.id.btn_save))
        click(info.findViewById(R.id.btn_seats_plus))
        click(button(info, R.id.rg_tariffs, "Child"))
        info.findViewById<EditText>(R.id.et_comment).setText("window seat")
        assertEquals(app.getString(R.string.trip_seats, 2, 4), text(info, R.id.tv_seats))
        click(info.findViewById(R.id.btn_book))

        await<TrackingActivity> { text(it, R.id.tv_seats) == "2/4" }
        assertEquals(listOf("$DEMO_CLIENT 101 2 2 window seat"), backend.tripBookings(1))

        host.current.onBackPressed()                       // back to the trips: the booked one is the client's own
        tapRow(await<TripsActivity>().findViewById(R.id.rv_own_trips), "T-101")
        val tracking = await<TrackingActivity> { text(it, R.id.tv_seats) == "2/4" }
        val polls = backend.received("get_trip_info").size       // the tracking refreshes every 5 s: the user waits past one
        assertTrue("no refresh", host.runUntil { backend.received("get_trip_info").size > polls + 1 })
        assertEquals("Luggage up to 20 kg", text(tracking, R.id.tv_comment))
        click(tracking.findViewById(R.id.btn_cancel_order))
        assertTrue("not cancelled", host.runUntil { tracking.isFinishing && backend.tripBookings(1).isEmpty() })
    }

    /** A booked trip's tracking follows the trip: "under way" once it has left, then the completed look, its sheet open below the back button. */
    @Test
    fun j27_bookedTripTrackingFollowsTheTripUnderWayThenArrived() {
        logIn()
        book(tripId = "1", segmentId = "102", seats = 3)
        openDrawerItem(R.string.menu_trips)
        tapRow(await<TripsActivity>().findViewById(R.id.rv_own_trips), "T-101")
        val tracking = await<TrackingActivity> { text(it, R.id.tv_seats) == "3/4" }
        assertTrue(tracking.findViewById<View>(R.id.img_left).isEnabled)

        backend.advanceTime(181 * 60L)                              // the trip has left: the next poll tells
        assertTrue("not under way", host.runUntil { tracking.findViewById<View>(R.id.img_center).isEnabled })
        assertEquals(false, tracking.findViewById<View>(R.id.img_left).isEnabled)

        backend.advanceTime(420 * 60L)                              // past its arrival
        val sheet = tracking.findViewById<View>(R.id.bottom_container)
        assertTrue("not arrived", host.runUntil {
            tracking.findViewById<View>(R.id.img_right).isEnabled && BottomSheetBehavior.from(sheet).state == BottomSheetBehavior.STATE_EXPANDED
        })
        assertEquals(false, tracking.findViewById<View>(R.id.img_center).isEnabled)
        assertEquals(View.GONE, tracking.findViewById<View>(R.id.map_view).visibility)
        val back = IntArray(2).also { tracking.findViewById<View>(R.id.btn_back).getLocationInWindow(it) }
        val top = IntArray(2).also { tracking.findViewById<View>(R.id.img_right).getLocationInWindow(it) }
        assertTrue("status under the back button", top[1] >= back[1] + tracking.findViewById<View>(R.id.btn_back).height)
    }

    @Test
    fun j28_orderABoatSlotFromItsDockOnTheMap() {
        logIn()
        selectBoatTariff()
        assertTrue("no docks on the map", host.runUntil { host.map.markers.any { it.tag == "DOCK_2" } })
        // Cars are redrawn as they move, over the dock at this zoom: the user taps it when it is on top.
        assertTrue("dock covered", host.runUntil {
            host.map.markers.firstOrNull { it.tag == "DOCK_2" }?.iconBox()?.let { (l, t, w, h) -> host.map.markerAt(l + w / 2, t + h / 2)?.tag == "DOCK_2" } == true
        })
        host.map.tapMarker("DOCK_2")
        val pier = dialog<PierInfoDialog>()
        tapRow(pier.findViewById(R.id.rv_boats), "Chaika")

        orderTomorrowAtTen(await<BoatsOrderActivity> { text(it, R.id.tv_dock) == "Gorky Park Pier" }, boatId = 2)
    }

    /** The boat's timetable: tomorrow's 10:00-11:00 slot is chosen, ordered and tracked. */
    private fun orderTomorrowAtTen(boat: BoatsOrderActivity, boatId: Int) {
        click(boat.findViewById(R.id.tv_date))               // tomorrow: every slot of the day is still free
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH))
            click(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        assertTrue("no timetable", host.runUntil { !boat.findViewById<View>(R.id.fullscreen_dialog).isShown })
        tapRow(boat.findViewById(R.id.rv_timetable), "10:00-11:00")
        assertTrue("chosen slot looks free", host.runUntil {          // the chosen slot stands out from the free ones
            val (chosen, free) = boat.findViewById<RecyclerView>(R.id.rv_timetable).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
                .map { it.findViewById<CheckedTextView>(R.id.tv_interval) }.partition { it.isChecked }
            chosen.map { it.text } == listOf("10:00-11:00") && free.none { it.currentTextColor == chosen[0].currentTextColor }
        })
        click(boat.findViewById(R.id.btn_order))

        await<TrackingActivity>()
        val moscow = ZoneOffset.ofHours(3)
        val from = LocalDate.of(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)).atTime(10, 0).toEpochSecond(moscow)
        assertEquals(listOf("$from-${from + 3600}"), backend.boatReservations(boatId))
    }

    // ---- the rules ----

    /** The boat filter lists only boats that take the chosen number of people, and says so when none does. */
    @Test
    fun boatFilterListsOnlyBoatsOfTheChosenCapacity() {
        logIn()
        selectBoatTariff()
        click(host.current.findViewById(R.id.action_button))
        val filter = dialog<BoatFilterDialog>()
        assertTrue(host.runUntil { rowTexts(filter.findViewById(R.id.rv_boat_filter)).count { it in listOf("Aurora", "Chaika") } == 2 })

        fun capacity(by: Int, boats: List<String>) {
            click(filter.findViewById(R.id.tv_capacity_selection))
            val capacity = dialog<CapacitySelectionDialog>()
            repeat(Math.abs(by)) { click(capacity.findViewById(if (by > 0) R.id.btn_plus else R.id.btn_minus)) }
            assertEquals(listOf(app.getString(R.string.button_save)), texts(capacity.findViewById(R.id.cv_save_capacity)))
            click(capacity.findViewById(R.id.cv_save_capacity))
            val list = filter.findViewById<RecyclerView>(R.id.rv_boat_filter)
            assertTrue("not $boats", host.runUntil { (if (list.isShown) rowTexts(list).filter { it in listOf("Aurora", "Chaika") }.sorted() else emptyList()) == boats })
        }
        capacity(+4, listOf("Aurora"))
        assertEquals(app.getString(R.string.boat_capacity, 5), text(filter, R.id.tv_capacity_selection))
        capacity(-4, listOf("Aurora", "Chaika"))                       // boats added back to the shown list
        capacity(+9, emptyList())                                       // no boat takes 10
        assertTrue("no empty-list message", host.runUntil {
            text(filter, com.google.android.material.R.id.snackbar_text) == app.getString(R.string.list_is_empty)
        })
        capacity(-7, listOf("Aurora", "Chaika"))
        tapRow(filter.findViewById(R.id.rv_boat_filter), "Aurora")
        orderTomorrowAtTen(await<BoatsOrderActivity> { text(it, R.id.tv_dock) == "North River Pier" }, boatId = 1)
    }

    /** Seats are limited by the busiest leg of the chosen segment; another segment has its own free seats. */
    @Test
    fun seatsFollowTheFreeSeatsOfTheChosenSegment() {
        launchToLogin()
        book(tripId = "1", segmentId = "101", seats = 3)   // 3 of 4 seats taken from Red Square to Vladimir
        val info = host.start(Intent(app, TripInfoActivity::class.java).putExtra("id", "1")) as TripInfoActivity
        assertTrue(host.runUntil { text(info, R.id.tv_seats).isNotEmpty() })
        repeat(3) { click(info.findViewById(R.id.btn_seats_plus)) }
        assertEquals(app.getString(R.string.trip_seats, 1, 1), text(info, R.id.tv_seats))   // the whole route

        click(info.findViewById(R.id.tv_route))
        val route = dialog<TripRouteSelectionDialog>()
        tapRow(route.findViewById(R.id.rv_trip_route), "Vladimir, Vokzalnaya St, 2 → Nizhny")
        click(route.findViewById(R.id.btn_save))
        repeat(5) { click(info.findViewById(R.id.btn_seats_plus)) }
        assertEquals(app.getString(R.string.trip_seats, 4, 4), text(info, R.id.tv_seats))
        repeat(5) { click(info.findViewById(R.id.btn_seats_minus)) }
        assertEquals(app.getString(R.string.trip_seats, 1, 4), text(info, R.id.tv_seats))
    }

    /** A cargo trip booked with an option ticked on its screen: the option is priced in, and its tracking shows its tariff and the option. */
    @Test
    fun cargoTripBookedWithAnOptionShowsItsTariffAndOptionOnItsTracking() {
        logIn()
        openDrawerItem(R.string.menu_trips_cargo)
        tapRow(await<TripsActivity>().findViewById(R.id.rv_trips), "T-103")
        val info = await<TripInfoActivity> { text(it, R.id.tv_route).contains("Tula") }
        val cost = text(info, R.id.tv_cost).substringBefore(" ").toInt()
        click(button(info, R.id.ll_options, "Loading help  300 ₽"))
        assertEquals("${cost + 300} ₽", text(info, R.id.tv_cost))
        click(info.findViewById(R.id.btn_book))

        val tracking = await<TrackingActivity> { text(it, R.id.tv_type) == "Box" }
        assertEquals("Loading help", text(tracking, R.id.tv_additive))
        assertEquals(View.VISIBLE, tracking.findViewById<View>(R.id.btn_cancel_order).visibility)
    }

    // ---- helpers ----

    /** Past the taxi screen's first step (a destination from the history), then the boat tariff. */
    private fun selectBoatTariff() {
        val main = await<MainTaxiActivity> {      // the city is known: its tariff groups came
            (it.supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment).presenter.tariffGroupList.isNotEmpty()
        }
        tapRow(main.findViewById(R.id.rv_address_selection), "Arbat St, 10", inSheet = true)
        tapRow(main.findViewById(R.id.rv_tariff_groups), "Boats", scroll = true)
        assertTrue("no boat tariff", host.runUntil {
            rowTexts(main.findViewById(R.id.rv_tariff)).any { it.contains("Boat rental") }
        })
        tapRow(main.findViewById(R.id.rv_tariff), "Boat rental", scroll = true)
    }

    /** The view of a shown dialog fragment of the current activity. */
    private inline fun <reified T : DialogFragment> dialog(): View {
        assertTrue("no ${T::class.simpleName}", host.runUntil {
            (host.current as FragmentActivity).supportFragmentManager.fragments.any { it is T && it.dialog?.isShowing == true }
        })
        return (host.current as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<T>().last().dialog!!.window!!.decorView
    }

    private fun rowTexts(list: RecyclerView): List<String> = (0 until list.childCount).flatMap { texts(list.getChildAt(it)) }

    private inline fun <reified T : Activity> await(crossinline until: (T) -> Boolean = { true }): T {
        assertTrue("no ${T::class.simpleName}", host.runUntil { (host.current as? T)?.let(until) == true })
        return host.current as T
    }

    /** Books through the app's own repository, as the demo client. */
    private fun book(tripId: String, segmentId: String, seats: Int) {
        var done = false
        val profile = Profile(clientId = DEMO_CLIENT, phone = DEMO_PHONE, tenantId = "1", paymentType = "CASH")
        GlobalContext.get().get<TripRepository>().addClientTripRequest(tripId, segmentId, "1", "", seats.toString(), profile, emptyList(),
            object : RequestCallbackListener { override fun onSuccess(result: Any) { done = true } })
        assertTrue("not booked", host.runUntil { done })
    }

    /** Starts the app; it stops on its login screen (the tenant disables unauthorised clients). */
    private fun launchToLogin() {
        host.launch()
        assertTrue("no phone field", host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
    }

    private fun logIn() {
        launchToLogin()
        host.current.findViewById<EditText>(R.id.et_phone).setText("+$DEMO_PHONE")
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no code screen", host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend.lastSmsCode(DEMO_PHONE)!!
        click(host.current.findViewById(R.id.btn_continue))
        await<MainTaxiActivity>()
    }

    /** The menu button opens the drawer (it slides in on frames), then its row. */
    private fun openDrawerItem(title: Int) {
        val main = await<MainTaxiActivity> { it.findViewById<RecyclerView>(R.id.rv_side_nav_options).childCount > 0 }
        click(main.findViewById(R.id.fab_menu))
        assertTrue("drawer closed", host.drawerSlid(main.findViewById(R.id.drawer_layout), open = true))
        tapRow(main.findViewById(R.id.rv_side_nav_options), app.getString(title))
    }

    /** A row of the map's sheet below its resting height (its middle out of sight): the user drags the sheet up by its top edge, and it settles open. */
    private fun bringUp(row: View) {
        val sheet = host.current.findViewById<View>(R.id.bottom_container)
        if (host.inSight(row)) return
        host.drag(sheet, 0f, -600f, y = 0.05f)
        assertTrue("sheet not open", host.runUntil { BottomSheetBehavior.from(sheet).state == BottomSheetBehavior.STATE_EXPANDED })
    }

    /** Taps the row of a list that shows [text] (lists fill from the backend, so it waits for the row, the list at rest); [scroll] for a
     *  horizontal list whose row may be off screen; [inSheet] for the map sheet's list, whose row may lie below it. */
    private fun tapRow(list: RecyclerView, text: String, scroll: Boolean = false, inSheet: Boolean = false) {
        var row: View? = null
        var position = 0
        assertTrue("no row '$text'", host.runUntil {
            row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { texts(it).any { t -> t.contains(text) } }
            val count = list.adapter?.itemCount ?: 0
            if (scroll && row == null && count > 0) list.scrollToPosition(position++ % count)     // the user scrolls to it
            row != null && !list.isAnimating
        })
        if (inSheet) bringUp(row!!)
        // A row's own click listener, or (timetable slots) the one of its text
        click(if (row!!.hasOnClickListeners()) row!! else textView(row!!, text)!!)
    }

    private fun textView(view: View, text: String): View? = when (view) {
        is TextView -> view.takeIf { it.text.contains(text) }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { textView(view.getChildAt(it), text) }
        else -> null
    }

    /** The tariff's radio button or the option's check box in [group] whose label starts with [label]. */
    private fun button(activity: Activity, group: Int, label: String): View =
        (activity.findViewById<ViewGroup>(group)).let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
            .first { (it as TextView).text.startsWith(label) }

    private fun text(activity: Activity, id: Int): String = text(activity.window.decorView, id)

    private fun text(root: View, id: Int): String = root.findViewById<TextView>(id)?.text?.toString().orEmpty()

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun click(view: View) {
        host.tap(view)
        host.runUntil(300)
    }

    companion object {
        const val DEMO_PHONE = "79990000000"
        const val DEMO_CLIENT = "100"
    }
}
