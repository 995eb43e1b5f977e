/*
 * Shows a full-height bottom sheet that lists boats for one tariff, filtered by a date and a
 * capacity, and opens the order screen for a tapped boat. The presenter owns the row list and the
 * selected capacity. The adapter and the item decoration both read that same list, and the
 * presenter pushes results back through showListData and showScreenState. setupDialog wires the
 * views and then asks the presenter to load. Picking a capacity stores it and reloads, while
 * picking a date only changes the label.
 */
package com.braderel.pro.ui.dialog.boats_package.filter

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import com.braderel.pro.ui.boats.BoatsOrderActivity
import com.braderel.pro.ui.dialog.boats_package.capacity.CapacitySelectionDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import timber.log.Timber

class BoatFilterDialog() : BottomSheetStyledMvpDialog(), BoatFilterView {

    /**
     * Built lazily on first access, which is setContentView in setupDialog. Every later
     * findViewById call searches this same tree.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_pier_filter, null) as ViewGroup
    }

    /**
     * Only the secondary constructor sets this. The presenter factory reads it, so the dialog must
     * be built through that constructor before the presenter is first used.
     */
    private lateinit var tariffId: String

    constructor(tariffId: String) : this() {
        this.tariffId = tariffId
    }

    /**
     * The factory runs when the presenter is first touched, which is presenter.init() in
     * setupDialog. Every dependency except the tariff id is resolved through Koin's get().
     */
    private val presenter by moxyPresenter {
        BoatFilterPresenter(
            context = get(),
            profileRepository = get(),
            boatRepository = get(),
            tenantRepository = get(),
            mapper = get(),
            tariffId = tariffId
        )
    }
    private var adapter: BaseItemsAdapter? = null
    private var capacitySelectionDialog: CapacitySelectionDialog? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // Runs before the adapter is created, because the adapter and the decoration below are
        // handed presenter.itemList itself.
        presenter.init()
        // Rows are indexed by adapter position in both the adapter and the decoration, so they
        // stay in step only while both read the presenter's list.
        adapter = BaseItemsAdapter(presenter.itemList, listener = object : OnItemClickListener {
            override fun onItemClick(item: IHasId) {
                if (item is Boat) {
                    // The filter sheet closes first, then the order screen opens with the boat id
                    // passed as a string under "boat_id". Any other row type is only logged.
                    dismiss()
                    startActivity(
                        Intent(requireActivity(), BoatsOrderActivity::class.java)
                            .putExtra("boat_id", item.id.toString())
                    )
                } else {
                    Timber.i("Item is $item")
                }
            }
        })
        root.findViewById<RecyclerView>(R.id.rv_boat_filter)!!.adapter = adapter
        // Without a context this falls back to 0, and then non-boat rows get no side inset.
        val toolbarOffset =
            context?.resources?.getDimensionPixelOffset(R.dimen.toolbar_back_button_margin_start) ?: 0
        root.findViewById<RecyclerView>(R.id.rv_boat_filter)!!
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Offsets depend on the item's type. Boats get none. Other items get 8dp above
                    // and below. Items that are neither boats nor dividers are also inset on both
                    // sides by the toolbar back-button margin.
                    // A row being removed (the list filtered again) has no adapter position any more.
                    val currentItem =
                        presenter.itemList.getOrNull(parent.getChildAdapterPosition(view)) ?: return
                    if (currentItem !is Boat) {
                        outRect.top = 8.getDp()
                        outRect.bottom = 8.getDp()
                        if (currentItem !is ViewHolderFactory.Divider) {
                            outRect.left = toolbarOffset
                            outRect.right = toolbarOffset
                        }
                    }
                }
            })
        // Starts at today's date in the dd.MM.yyyy pattern that the picker callback also produces.
        // It stays unchecked until the user picks a date.
        root.findViewById<CheckedTextView>(R.id.tv_date)!!.text =
            SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())
        root.findViewById<CheckedTextView>(R.id.tv_capacity_selection)!!.text =
            getString(R.string.boat_capacity, presenter.selectedCapacity)
        root.findViewById<CheckedTextView>(R.id.tv_date)!!.setOnClickListener {
            val calendar = Calendar.getInstance()
            // The picker opens on today. The month in the callback is zero-based, so day 5 and
            // month 0 are written as 05.01 followed by the four-digit year.
            val datePickerDialog = DatePickerDialog(
                requireContext(),
                { _, year, month, day ->
                    root.findViewById<CheckedTextView>(R.id.tv_date)!!.text =
                        String.format("%02d.%02d.%04d", day, month + 1, year)
                    root.findViewById<CheckedTextView>(R.id.tv_date)!!.isChecked = true
                },
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
            datePickerDialog.show()
            // Setting the minimum to the current moment blocks picking any earlier day.
            datePickerDialog.datePicker.minDate = calendar.timeInMillis
        }
        root.findViewById<CheckedTextView>(R.id.tv_capacity_selection)!!.setOnClickListener {
            // The guard stops repeated taps from stacking a second capacity dialog on top of the
            // first.
            if (capacitySelectionDialog.isNotShowing()) {
                val selectionDialog = CapacitySelectionDialog(
                    capacity = presenter.selectedCapacity,
                    listener = object : CapacitySelectionDialog.CapacitySelectionListener {
                        override fun onCapacitySelected(capacity: Int) {
                            // The new value is stored before updateData so that the reload filters
                            // by it.
                            presenter.selectedCapacity = capacity
                            root.findViewById<CheckedTextView>(R.id.tv_capacity_selection)!!.isChecked =
                                true
                            root.findViewById<CheckedTextView>(R.id.tv_capacity_selection)!!.text =
                                getString(R.string.boat_capacity, capacity)
                            presenter.updateData()
                        }
                    }
                )
                capacitySelectionDialog = selectionDialog
                selectionDialog.show(requireActivity().supportFragmentManager)
            }
        }
        // Back is handled on key-up only. Returning true consumes it, and key-down falls through
        // with false.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else {
                false
            }
        }
        // The first load runs last, so the results reach an adapter and decoration that already
        // exist.
        presenter.updateData()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val bottomSheet =
                bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            // design_bottom_sheet is the Material container that holds the content, and the
            // behaviour is attached to it.
            val behaviour = BottomSheetBehavior.from(bottomSheet!!)
            setupFullHeight(bottomSheet)
            // With skipCollapsed set, the sheet opens fully and a downward drag hides it instead
            // of stopping at a peek height.
            behaviour.skipCollapsed = true
            behaviour.state = BottomSheetBehavior.STATE_EXPANDED
        }
        return dialog
    }

    // Stretches the sheet to 90% of the screen height.
    private fun setupFullHeight(bottomSheet: View) {
        val windowManager =
            activity?.windowManager
        val displayMetrics = DisplayMetrics()

        windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        val layoutParams: ViewGroup.LayoutParams = bottomSheet.layoutParams
        // Example: a heightPixels of 2000 gives a margin of 200 and a sheet height of 1800.
        val heightMargin = displayMetrics.heightPixels / 10

        layoutParams.height = displayMetrics.heightPixels - heightMargin
        bottomSheet.layoutParams = layoutParams
    }

    override fun showListData(itemList: List<IHasId>) {
        // The list is shown again in the same step (showScreenState), so its next layout runs
        // before a background diff would land: the adapter takes the new rows at once.
        adapter?.submitList(null)
        adapter?.setItem(itemList)
    }

    /**
     * Loading shows the overlay and hides the list, while Success shows only the list. Warning
     * hides both and raises a snackbar with its message over the dialog window. Any other state
     * hides both.
     */
    override fun showScreenState(screenState: ScreenState) {
        root.findViewById<View>(R.id.fullscreen_dialog)!!.visibility =
            if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
        root.findViewById<RecyclerView>(R.id.rv_boat_filter)!!.visibility =
            if (screenState is ScreenState.Success) View.VISIBLE else View.GONE
        when (screenState) {
            is ScreenState.Warning -> {
                UiUtils.showSnackBar(
                    message = screenState.errorMessage,
                    view = dialog?.window?.decorView,
                    activity = requireActivity()
                )
            }
            else -> {
            }
        }
    }
}
