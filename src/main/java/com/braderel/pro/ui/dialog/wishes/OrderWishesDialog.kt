/*
 * Shows a tariff's options as a list in a full-height bottom sheet, lets the user pick among them,
 * checks the required ones on save, then stores the counts and passes the picked options to the
 * listener. The two-argument constructor supplies the tariff id and listener, setupDialog wires
 * the list and save button, and the show listener expands the sheet and calls presenter.init,
 * which returns the list through showWishesList to the adapter. The adapter callbacks and the save
 * button both change entries of presenter.optionList in place and refresh rows by list index, so
 * that list's order must match the adapter's.
 */
package com.braderel.pro.ui.dialog.wishes

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.dialog.wishes.list.AdditionalWishesViewHolder
import com.braderel.pro.ui.dialog.wishes.list.WishesViewHolder
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class OrderWishesDialog : BottomSheetStyledMvpDialog, OrderWishesView {

    /**
     * Inflated once, on first use, and used both as the dialog content and to find the list again
     * inside the sheet callback.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_order_wishes, null) as ViewGroup
    }

    /**
     * Only the two-argument constructor sets this, and the show listener checks isInitialized
     * before using it.
     */
    private lateinit var tariffId: String
    var listener: OnWishesUpdatedListener? = null

    /**
     * The presenter instance comes from Koin, and moxyPresenter owns its lifecycle.
     */
    val presenter: OrderWishesPresenter by moxyPresenter {
        get<OrderWishesPresenter>()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        root.apply {
            dialog.setContentView(this)

            findViewById<RecyclerView>(R.id.rv_wishes).adapter = adapter
            // The 400 ms debounce keeps a quick double tap from running validation and save twice.
            findViewById<CardView>(R.id.btn_save_wishes).setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    // Returns the optionIds that fail the repository's required-option check,
                    // matched below against each option's optionId.
                    val wrongOptionIds = presenter.checkRequiredOptions()

                    // Failing options get the required marker, required options that now pass lose
                    // it, options that are not required are left as they are, and each change
                    // refreshes only its own row.
                    presenter.optionList.forEachIndexed { index, it ->
                        if (wrongOptionIds.contains(it.optionId)) {
                            it.showRequired = true
                            adapter.notifyItemChanged(index)
                        } else if (it.required) {
                            it.showRequired = false
                            adapter.notifyItemChanged(index)
                        }
                    }

                    // Saving happens only when nothing fails: every option's count is written,
                    // including zeros, but the listener gets only options with count > 0; for
                    // counts [0, 2, 1] it receives two options.
                    if (wrongOptionIds.isEmpty()) {
                        presenter.updateOptionCount(presenter.optionList)

                        listener?.onWishesUpdated(presenter.optionList.filter { it.count > 0 })
                        dialog.dismiss()
                    }
                }

            })
        }

        dialog.setOnShowListener {
            // A sheet recreated by the framework has no tariff or listener, so it closes itself.
            if (!::tariffId.isInitialized) {
                dismiss()
                return@setOnShowListener
            }

            // design_bottom_sheet is the Material sheet container, and setting its height to
            // MATCH_PARENT makes the sheet fill the screen.
            val bottomSheet = (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.apply {
                val canvasLayoutParams = layoutParams
                canvasLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                layoutParams = canvasLayoutParams

                val behavior = BottomSheetBehavior.from(bottomSheet)

                val bottomSheetCallBack: BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
                            val listContent = root.findViewById<RecyclerView>(R.id.rv_wishes)

                            // Keep the sheet expanded while the list can still scroll up
                            if (listContent.canScrollVertically(-1)) {
                                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                            }
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                }

                behavior.addBottomSheetCallback(bottomSheetCallBack)
                // With skipCollapsed, isFitToContents off and a ratio of 0.01, the sheet never
                // collapses, and its half-expanded state shows only 1% of the parent's height.
                behavior.skipCollapsed = true
                behavior.isFitToContents = false
                behavior.halfExpandedRatio = 0.01f
                behavior.state = BottomSheetBehavior.STATE_EXPANDED

                // This text becomes the name of the header row that the presenter inserts.
                val fakeOptionName = getString(R.string.wishes)

                // Runs on every show and rebuilds optionList from the repository.
                presenter.init(tariffId, fakeOptionName)
            }
        }

        // Back is handled on key release only, dismissing the sheet and consuming the event; the
        // press itself returns false and is passed on.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else false
        }
    }

    /**
     * Used when the framework recreates the dialog, which leaves tariffId unset.
     */
    constructor() : super()

    constructor(tariffId: String, listener: OnWishesUpdatedListener) : this() {
        this.tariffId = tariffId
        this.listener = listener
    }

    /**
     * Reached through the presenter's view state.
     */
    override fun showWishesList(optionList: MutableList<TariffOption>) {
        adapter.setItem(optionList)
    }


    /*
    * Wishes values adapter
    * */

    private val adapter: BaseItemsAdapter by lazy {
        // One object serves as click listener, count-change listener and additional-option
        // listener for the view holders.
        BaseItemsAdapter(object : OnItemClickListener, WishesViewHolder.OnWishesUpdatedListener, AdditionalWishesViewHolder.OnAdditionalWishesListener {
            override fun onItemClick(item: IHasId) {}

            // Rebinds the whole list; position is not used.
            override fun onWishesUpdated(option: TariffOption, position: Int) {
                adapter.setItem(presenter.optionList)
            }

            override fun onAdditionalWishesClick(option: TariffOption) {
                // Flips the matching option (same name and optionId) between 0 and 1 and clears
                // every other option with the same parentId; with siblings A=1 and B=0, clicking B
                // gives B=1 and A=0, and a null parentId clears all other options without a
                // parent.
                presenter.optionList.forEachIndexed { index, it ->
                    if (it.name == option.name && it.optionId == option.optionId) {
                        it.count = if (it.count == 0) 1 else 0
                        adapter.notifyItemChanged(index)
                    } else if (it.parentId == option.parentId) {
                        it.count = 0
                        adapter.notifyItemChanged(index)
                    }
                }
            }

            // Both forms look up the symbol for the profile's balanceCurrency.
            override val currency: String get() {
                return BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)
            }

            override fun currency(): String {
                return BusinessUtils.getCurrencySymbol(requireContext(), presenter.profile.balanceCurrency)
            }

        })
    }

    /**
     * Receives only the options whose count is above zero after a successful save.
     */
    interface OnWishesUpdatedListener {
        fun onWishesUpdated(optionList: List<TariffOption>)
    }
}
