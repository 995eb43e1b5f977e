/*
 * Shows a bottom sheet where the user picks an address for each delivery type a provider offers,
 * with one pager page per type. Once the sheet is shown, it starts the presenter, which answers
 * through showFragmentList with the distinct delivery types. That callback builds a
 * ShopAddressListFragment for each type, links the tabs to the pager and preselects the tab for
 * selectedDeliveryType. A page's chosen address goes back through OnAddressUpdatedListener, either
 * straight away or after a confirmation dialog. The sheet closes once the choice is reported.
 */
package com.braderel.pro.ui.dialog.address_shop_selection

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckedTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.address_shop_selection.fragment.ShopAddressListFragment
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class AddressShopSelectionDialog : BottomSheetStyledMvpDialog, AddressShopSelectionView {

    /**
     * Inflated on first access with no parent. setupDialog makes it the content view, and every
     * later view lookup searches inside it.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_view_pager_root, null) as ViewGroup
    }

    private var provider: Provider? = null
    private var summaryCost = 0.0
    private var listener: OnAddressUpdatedListener? = null

    /**
     * Both constructors assign this, falling back to "delivery". showFragmentList passes it to
     * each page and uses it to pick the starting tab.
     */
    lateinit var selectedDeliveryType: String
    private var selectedAddress: Point? = null
    private var currentLocation: Point? = null
    private var confirmationDialog: ConfirmationDialog? = null
    private var isOnCheckoutScreenCalled: Boolean = false

    /**
     * The presenter comes from Koin through Moxy's delegate, so Moxy controls its lifetime rather
     * than this dialog.
     */
    val presenter by moxyPresenter {
        getKoin().get<AddressShopSelectionPresenter>()
    }

    @SuppressLint("ValidFragment")
    constructor() : super() {
        this.selectedDeliveryType = "delivery"
    }

    constructor(
        provider: Provider?,
        selectedAddress: Point?,
        currentLocation: Point?,
        summaryCost: Double,
        selectedDeliveryType: String? = null,
        isOnCheckoutScreenCalled: Boolean,
        listener: OnAddressUpdatedListener
    ) {
        this.provider = provider
        this.listener = listener
        this.summaryCost = summaryCost
        this.selectedDeliveryType = selectedDeliveryType ?: "delivery"
        this.selectedAddress = selectedAddress
        this.currentLocation = currentLocation
        this.isOnCheckoutScreenCalled = isOnCheckoutScreenCalled
    }

    //region Dialog
    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // Only the back key's ACTION_UP is consumed and dismisses the sheet. Every other key event
        // returns false and is handled elsewhere.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        // Sizing the sheet, hooking tab check-state and starting the presenter all wait until the
        // dialog is shown.
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val parentDialog = dialogInterface as BottomSheetDialog
            parentDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.apply {
                layoutParams.let { layoutParam ->
                    layoutParam.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layoutParams = layoutParam
                    // This replaces the MATCH_PARENT height set just above with 90% of the display
                    // height.
                    setupFullHeight(this)
                    BottomSheetBehavior.from(this).apply {
                        // With collapse skipped and the sheet forced to STATE_EXPANDED, it opens
                        // at its full set height instead of peeking.
                        skipCollapsed = true
                        halfExpandedRatio = 0.01f
                        state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }

            // Tabs use custom checked text views, so this listener mirrors TabLayout selection
            // into each view's isChecked state.
            root.findViewById<TabLayout>(R.id.tab)!!.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabSelected(tab: TabLayout.Tab?) {
                        tab?.customView?.findViewById<AppCompatCheckedTextView>(R.id.tab_item)?.apply {
                            isChecked = true
                        }
                    }

                    override fun onTabUnselected(tab: TabLayout.Tab?) {
                        tab?.customView?.findViewById<AppCompatCheckedTextView>(R.id.tab_item)?.apply {
                            isChecked = false
                        }
                    }

                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                }
            )

            // The presenter loads repository data and replies via showFragmentList, so the pages
            // only exist after this call.
            presenter.init(provider, summaryCost, isOnCheckoutScreenCalled)

        }
    }
    //endregion

    //region Presenter callback
    override fun showFragmentList(deliveryTypeList: List<String>) {
        var minimumOrderSum = -1
        provider?.let {
            val sum = it.minOrderSum.toDoubleOrNull() ?: 0.0
            minimumOrderSum = sum.compareTo(summaryCost)
        }

        val deliveries = deliveryTypeList.toMutableList()

        val fragments = mutableListOf<Fragment>()
        val fragmentsTitles = mutableListOf<String>()

        // Permission is checked once and the same flag goes to every page, so a grant made while
        // the sheet is open is not picked up here.
        val hasLocationPermission = root.context.hasSomePermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)

        // Titles and fragments are appended in the same order, so index i in both lists describes
        // the same delivery type.
        deliveries.forEachIndexed { _, deliveryType ->
            fragmentsTitles.add(BusinessUtils.getDeliveryDescription(requireActivity(), deliveryType))

            fragments.add(
                ShopAddressListFragment(
                    deliveryType,
                    provider?.providerId,
                    selectedDeliveryType,
                    selectedAddress,
                    currentLocation,
                    hasLocationPermission,
                    object : ShopAddressListFragment.OnAddressChangedListener {
                        override fun onAddressSelected(address: Point, deliveryType: String) {
                            (address as? Address)?.let {
                                // An Address marked as a fake point skips the cart checks and the
                                // confirmation, and is reported at once. Other Point types always
                                // go through the check below.
                                if (address.isFakePoint()) {
                                    listener?.onAddressSelected(address, deliveryType)
                                    dismiss()
                                    return
                                }
                            }
                            // The confirmation appears only when neither check returns true. For
                            // example, false remainders with a non-empty cart ask first, while an
                            // empty cart reports directly. A null listener makes both sides null,
                            // which also leads to the confirmation.
                            if (listener?.checkProductRemainders(address) != true && listener?.cartListIsEmpty() != true) {
                                showConfirmationDialog(address, deliveryType)
                            } else {
                                listener?.onAddressSelected(address, deliveryType)
                                dismiss()
                            }
                        }
                    }
                )
            )
        }

        // childFragmentManager nests the pages inside this dialog's fragment, so they share its
        // lifecycle.
        val pagerAdapter = PagerAdapter(requireActivity(), childFragmentManager, fragments, fragmentsTitles)

        root.findViewById<ViewPager>(R.id.view_pager)!!.adapter = pagerAdapter
        root.findViewById<TabLayout>(R.id.tab)!!.setupWithViewPager(root.findViewById(R.id.view_pager))
        // Setting the limit to the page count keeps every page alive. With three types, switching
        // tabs never rebuilds any of the three.
        root.findViewById<ViewPager>(R.id.view_pager)!!.offscreenPageLimit = fragments.size

        // A single delivery type is shown as a title instead of tabs
        if (deliveries.size == 1) {
            root.findViewById<TabLayout>(R.id.tab)!!.hide()
            root.findViewById<TextView>(R.id.tv_title)!!.text = BusinessUtils.getDeliveryDescription(root.context, deliveryTypeList[0])
            root.findViewById<TextView>(R.id.tv_title)!!.show()
        }

        // setupWithViewPager rebuilds the tabs from the adapter titles, so custom views are
        // attached only after it runs.
        for (itemNum in 0 until root.findViewById<TabLayout>(R.id.tab)!!.tabCount) {
            val tab = root.findViewById<TabLayout>(R.id.tab)!!.getTabAt(itemNum)
            tab?.customView = (pagerAdapter).getTabView(itemNum)
        }

        // If the selected type is not in the list, indexOf gives -1 and getTabAt returns null, so
        // no tab is selected. The first tab then stays selected and checked through getTabView.
        val positionToSelect = deliveryTypeList.indexOf(selectedDeliveryType)
        root.findViewById<TabLayout>(R.id.tab)!!.getTabAt(positionToSelect)?.select()
    }
    //endregion

    //region Interface
    private fun showConfirmationDialog(address: Point, deliveryType: String) {
        // A new confirmation is built only when isNotShowing holds for the current one.
        if (confirmationDialog.isNotShowing()) {
            confirmationDialog = ConfirmationDialog(getString(R.string.required_cart_changed_by_remainders), object : ConfirmationDialog.ConfirmActionListener {
                override fun onReject() {
                    confirmationDialog?.dismiss()
                }

                // Accepting reports the address and closes both dialogs. Rejecting closes only the
                // confirmation and leaves the sheet open for another choice.
                override fun onAccept() {
                    listener?.onAddressSelected(address, deliveryType)
                    confirmationDialog?.dismiss()
                    dismiss()
                }
            })
            // The confirmation is shown on the activity's fragment manager, not the child one.
            confirmationDialog?.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Implemented by the host. The two query methods decide whether a confirmation is needed, and
     * onAddressSelected receives the final choice.
     */
    interface OnAddressUpdatedListener {
        fun onAddressSelected(address: Point, deliveryType: String)
        fun checkProductRemainders(address: Point): Boolean
        fun cartListIsEmpty(): Boolean
    }
    //endregion

    //region Utils
    private fun setupFullHeight(bottomSheet: View) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)

        val layoutParams = bottomSheet.layoutParams
        // The height drops by a tenth. For example, a 2000 px display gives 2000 - 200 = 1800 px.
        layoutParams.height = displayMetrics.heightPixels - (displayMetrics.heightPixels / 10)
        bottomSheet.layoutParams = layoutParams
    }
    //endregion

    //region PagerAdapter
    private class PagerAdapter(val context: Context, fm: FragmentManager, val fragmentList: List<Fragment>, val fragmentTitles: List<String>) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return fragmentList[position]
        }

        override fun getCount(): Int {
            return fragmentList.size
        }

        override fun getPageTitle(position: Int): String {
            return fragmentTitles[position]
        }

        /**
         * Each tab view is inflated with no parent. Only position 0 starts checked, matching
         * TabLayout's default selection of the first tab.
         */
        fun getTabView(position: Int): View {
            val tab: View = LayoutInflater.from(context).inflate(R.layout.item_shop_address_selector, null)
            tab.findViewById<AppCompatCheckedTextView>(R.id.tab_item)!!.text = fragmentTitles[position]
            tab.findViewById<AppCompatCheckedTextView>(R.id.tab_item)!!.background = getDrawableCompat(context, R.drawable.bg_category_checkable)
            if (position == 0) {
                tab.findViewById<AppCompatCheckedTextView>(R.id.tab_item)!!.isChecked = true
            }
            return tab
        }
    }
    //endregion
}
