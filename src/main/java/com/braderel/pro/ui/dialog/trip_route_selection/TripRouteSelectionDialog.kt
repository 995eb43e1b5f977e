/*
 * Shows a bottom sheet that lists trip segments, lets the user pick one and reports the chosen
 * index to a listener on save. The secondary constructor supplies the starting index, the segments
 * and the listener. setupDialog only sets the content and the save button; the list itself is
 * built when the presenter delivers a profile through showProfile. The current choice lives in
 * index, which both the adapter and the save button read.
 */
package com.braderel.pro.ui.dialog.trip_route_selection

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.trip_route_selection.list.TripSegmentAdapter
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

class TripRouteSelectionDialog() : BottomSheetStyledMvpDialog(), TripRouteSelectionView {

    /**
     * Recreation by the framework uses the empty constructor instead, leaving segmentList and
     * listener unset. showProfile checks for that case.
     */
    constructor(index: Int, segmentList: List<Segment>, listener: OnTripRouteSelectedListener) : this() {
        this.index = index
        this.listener = listener
        this.segmentList = segmentList
    }

    interface OnTripRouteSelectedListener {
        fun onTripSelected(index: Int)
    }

    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_trip_route_selection, null) as ViewGroup }

    val presenter: TripRouteSelectionPresenter by moxyPresenter { get() }

    lateinit var profile: Profile
    lateinit var segmentList: List<Segment>
    /**
     * Starts as the preselected segment and follows each tap. Save reports whatever value it holds
     * at that moment.
     */
    var index: Int = 0

    lateinit var listener: OnTripRouteSelectedListener
    lateinit var adapter: TripSegmentAdapter

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.apply {
            setContentView(root)

            // Reacts on release only and consumes the key, so back closes the sheet without
            // calling onTripSelected.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    this@TripRouteSelectionDialog.dismiss()

                    true
                } else false
            }
        }

        // If save is tapped before showProfile has built the list, the constructor's index is
        // reported.
        root.findViewById<CardView>(R.id.btn_save)!!.setOnClickListener {
            listener.onTripSelected(index)
            dismiss()
        }
    }

    override fun showProfile(profile: Profile) {
        // A sheet recreated by the framework has no segments or listener, so it closes itself.
        if (!::segmentList.isInitialized) {
            dismiss()
            return
        }

        this.profile = profile

        // This local listener shadows the field of the same name. Each tap stores the segment,
        // hands it to the adapter and rebinds the whole list so every row sees the new index.
        val listener = object : TripSegmentAdapter.SegmentSelectionListener {
            override fun onSegmentSelected(segmentIndex: Int) {
                this@TripRouteSelectionDialog.index = segmentIndex

                adapter.setIndex(index)
                adapter.notifyDataSetChanged()
            }
        }

        // The list is built here rather than in setupDialog because the adapter needs the profile.
        adapter = TripSegmentAdapter(requireActivity(), index, segmentList, profile, listener)
        root.findViewById<RecyclerView>(R.id.rv_trip_route)!!.adapter = adapter

        // The same dimension is used for both inset arguments.
        root.findViewById<RecyclerView>(R.id.rv_trip_route)!!.addItemDecoration(DividerItemDecorator(
                requireActivity(),
                false,
                true,
                resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start),
                resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start),
                false
        ))
    }
}
