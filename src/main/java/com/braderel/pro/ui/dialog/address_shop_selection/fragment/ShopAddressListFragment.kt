/*
 * Shows one tab of address choices: the client's own addresses when its type is "delivery",
 * otherwise the provider's addresses offered for that delivery type. init builds the matching
 * adapter and fills it, either through the presenter's own-address request or straight from the
 * presenter's provider address list. A tap updates selectedAddress and selectedDeliveryType, and
 * onAddressSelected hands the choice to the OnAddressChangedListener, first going through GPS and
 * location-permission checks when a CURRENT address is picked. showAddressList receives own
 * addresses and re-marks the earlier selection before filling the delivery adapter.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.fragment

import android.Manifest
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.dialog.address_shop_selection.list.ProviderAddressAdapter
import com.braderel.pro.ui.main.provider.MainProviderActivity
import com.braderel.pro.ui.own_addresses.list.OwnAddressAdapter
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.sensor.LocationListenerMgr
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDrawableCompat
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class ShopAddressListFragment() : MvpAppCompatFragment(R.layout.fragment_shop_address_list), ShopAddressListView {

    /**
     * Decides the mode: "delivery" lists own addresses, any other value is a delivery type used to
     * filter provider addresses.
     */
    private var fragmentType: String = "delivery"
    /**
     * Holds the last list given to showAddressList, including any selected entry prepended there.
     */
    private var addressList: MutableList<Address> = arrayListOf()
    /**
     * The moxyPresenter delegate runs this lambda only when Moxy needs a new presenter, which is
     * then taken from Koin's root scope.
     */
    val presenter: ShopAddressListPresenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<ShopAddressListPresenter>(ShopAddressListPresenter::class, null, null)
    }
    /**
     * Set by the secondary constructor and by onAddressSelected; reading it throws if the no-arg
     * constructor was used and nothing was selected yet.
     */
    private lateinit var selectedDeliveryType: String
    private var providerId: String? = null
    private var listener: OnAddressChangedListener? = null
    private var adapterDeliveryAddresses: OwnAddressAdapter? = null
    private var adapterProviderAddresses: ProviderAddressAdapter? = null
    /**
     * Holds an Address in delivery mode or a ProviderAddress in provider mode, both as a Point.
     */
    private var selectedAddress: Point? = null
    private var currentLocation: Point? = null
    private var isLocationPermissionAllowed = false
    /**
     * Starts false for each fragment instance and flips on the first direct permission request, so
     * a second refusal without rationale opens app settings instead.
     */
    private var isLocationPermissionRequested = false

    /**
     * These values live only in fields, so a fragment the system recreates through the no-arg
     * constructor gets the defaults.
     */
    constructor(
        fragmentType: String, providerId: String?, selectedDeliveryType: String,
        selectedAddress: Point?, currentLocation: Point?, isLocationPermissionAllowed: Boolean,
        listener: OnAddressChangedListener?
    ) : this() {
        this.fragmentType = fragmentType
        this.selectedDeliveryType = selectedDeliveryType
        this.providerId = providerId
        this.listener = listener
        this.selectedAddress = selectedAddress
        this.currentLocation = currentLocation
        this.isLocationPermissionAllowed = isLocationPermissionAllowed
    }

    /**
     * Must run after the fragment's view exists, because every RecyclerView lookup here uses
     * view!! and throws otherwise.
     */
    override fun init(profile: Profile) {
        if (fragmentType == "delivery") {
            adapterDeliveryAddresses =
                OwnAddressAdapter(presenter.addressList, object : OwnAddressAdapter.AddressSelectedListener {
                    override fun onAddressSelected(address: Address) {
                        // A real address becomes the only checked entry, compared by equality, and
                        // is then reported through onAddressSelected.
                        if (address.useType != "FAKE") {
                            presenter.addressList.forEach {
                                it.isChecked = it == address
                                if (it == address) {
                                    selectedAddress = it
                                }
                            }
                            onAddressSelected()
                        } else {
                            // Placeholder entries only pass the "other" type straight to the listener
                            if (address.type == "other") {
                                listener?.onAddressSelected(address, selectedDeliveryType)
                            }
                        }
                    }
                })
            view!!.findViewById<RecyclerView>(R.id.rv_addresses)!!.adapter =
                adapterDeliveryAddresses
            // Hands the presenter the current selection, the last known location and the
            // permission flag.
            presenter.getClientOwnAddresses(
                selectedAddress,
                currentLocation,
                isLocationPermissionAllowed
            )
        } else {
            // This list is shared by the adapter and the click callback, so the callback edits the
            // same pairs the adapter was given.
            val adapterList = mutableListOf<Pair<ProviderAddress, Boolean>>()
            adapterProviderAddresses =
                ProviderAddressAdapter(adapterList, object : ProviderAddressAdapter.OnAddressUpdatedListener {
                    override fun onAddressClick(address: ProviderAddress?) {
                        // Rebuilds each pair so that only the clicked address carries true; a null
                        // click clears every flag.
                        for (i in 0 until adapterList.size) {
                            val pair = adapterList[i]
                            adapterList[i] = Pair(pair.first, adapterList[i].first == address)
                        }
                        selectedAddress = address
                        onAddressSelected()
                    }

                    override fun getWorkingHours(address: ProviderAddress): Pair<String, String> {
                        return presenter.getWorkingHours(address)
                    }
                })
            view!!.findViewById<RecyclerView>(R.id.rv_addresses)!!.adapter =
                adapterProviderAddresses
            // Keeps only addresses whose deliveryType list contains this tab's type.
            presenter.getProviderAddressList(providerId).forEach {
                if (CollectionHelper.convertStringToList(it.deliveryType).contains(fragmentType)) {
                    var isSelected = false
                    // Preselects the order's provider address only in the tab matching the
                    // selected delivery type; the same addressId in another tab stays unchecked.
                    if (presenter.order?.providerAddressId != null
                        && selectedDeliveryType == fragmentType
                        && presenter.order?.providerAddressId == it.addressId
                    ) {
                        selectedAddress = it
                        isSelected = true
                    }

                    adapterList.add(Pair(it, isSelected))
                }
            }

            adapterProviderAddresses?.setItems(adapterList)

        }

        view!!.findViewById<RecyclerView>(R.id.rv_addresses)!!.addItemDecoration(
            object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {

                    val position = parent.getChildAdapterPosition(view)
                    // The empty list's size is zero, so only position 0, or -1 for a view without
                    // an adapter position, gets the small bottom offset; position 3 gets 0.
                    if (position > emptyList<Any>().size) {
                        outRect.bottom = 0
                    } else{
                        outRect.bottom = resources.getDimensionPixelSize(R.dimen.divider_small)
                    }
                }

                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    activity?.let {
                        getDrawableCompat(it, R.drawable.divider)?.let { divider ->
                            val dividerLeft =
                                parent.paddingLeft + resources.getDimensionPixelSize(
                                    R.dimen.space_small_l
                                )
                            val dividerRight =
                                parent.width - parent.paddingRight - resources.getDimensionPixelSize(
                                    R.dimen.space_small_l
                                )

                            val childCount = parent.childCount
                            // Draws a divider under every visible child except the last; with one
                            // child the range 0..-1 is empty and nothing is drawn.
                            for (i in 0..childCount - 2) {
                                val child = parent.getChildAt(i)
                                val dividerTop = child.bottom
                                val dividerBottom = dividerTop + divider.intrinsicHeight
                                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
                                divider.draw(c)
                            }
                        }
                    }


                }
            }
        )
    }

    /**
     * requireActivity throws if the fragment is detached when a tap arrives.
     */
    private fun onAddressSelected() {
        val activity = requireActivity()
        // Marks this tab as the chosen delivery type, which later showAddressList and preselection
        // checks compare against.
        selectedDeliveryType = fragmentType
        // A plain let, not ?.let, so a null selection still enters the block and is handled below.
        selectedAddress.let {
            // Only an Address with useType CURRENT goes through the location checks; any other
            // point goes straight to the listener.
            if (it is Address && it.useType == "CURRENT") {
                // In MainProviderActivity with location services off, the GPS alert is shown and
                // the listener is not called; other activities skip this check.
                if (activity is MainProviderActivity && !LocationListenerMgr.isLocationEnabled(activity)) {
                    activity.showGPSDisabledAlertToUser()
                } else if (!activity.hasSomePermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    checkLocationPermissions()
                } else {
                    listener?.onAddressSelected(it, selectedDeliveryType)
                }
            } else {
                // A null selection leaves the let block without calling the listener.
                listener?.onAddressSelected(it ?: return@let, selectedDeliveryType)
            }
        }
    }

    /**
     * All three request paths use the same permission array and request code, and the listener is
     * not called from here.
     */
    private fun checkLocationPermissions() {
        val activity = requireActivity()
        if (!activity.hasSomePermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // From Android Q on, an explanation dialog comes before the request; older
                // versions request at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val alert = AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.required_location_permissions))
                        .setNegativeButton(getString(R.string.button_cancel)) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                            ActivityCompat.requestPermissions(
                                activity,
                                AppConstants.PERMISSION_ARRAY_LOCATION,
                                5702
                            )
                        }
                        .create()
                    alert.show()
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        AppConstants.PERMISSION_ARRAY_LOCATION,
                        5702
                    )
                }
            } else if (!isLocationPermissionRequested) {
                // No rationale yet: the permission may never have been asked, so request it first
                isLocationPermissionRequested = true
                ActivityCompat.requestPermissions(
                    activity,
                    AppConstants.PERMISSION_ARRAY_LOCATION,
                    5702
                )
            } else {
                // Permission denied permanently: send the user to the app settings screen
                val intent = Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.packageName)
                )
                activity.startActivity(intent)
            }
        }
    }

    /**
     * Works on a copy, so the caller's list is not changed in size; the Address objects inside are
     * shared and their isChecked flags are updated.
     */
    override fun showAddressList(addressList: List<Address>) {
        val list = addressList.toMutableList()
        if (fragmentType == "delivery") {
            // When the selection is a ProviderAddress or null, the incoming check flags are left
            // as they are.
            if (selectedAddress is Address) {
                var isChecked = false
                for (it in list) {
                    // An entry is checked only if its non-empty hash equals the selected one and
                    // this tab is the selected type; every other entry is unchecked.
                    selectedAddress?.let { selectedAddress ->
                        if (selectedAddress is Address && selectedAddress.hash.isNotEmpty() && selectedAddress.hash == it.hash && fragmentType == selectedDeliveryType) {
                            it.isChecked = true
                            isChecked = true
                        } else it.isChecked = false
                    }
                }
                // Example: if the selected Address matches none of three incoming entries by hash,
                // it is inserted at index 0 and checked, giving four entries.
                if (!isChecked && fragmentType == selectedDeliveryType) {
                    list.add(0, selectedAddress as Address)
                    list[0].isChecked = true
                }
            }
            adapterDeliveryAddresses?.setItems(list)
        }

        // In provider mode the copy is only stored, and no adapter receives it.
        this.addressList = list
    }

    /**
     * Loading hides the keyboard and Warning shows its message in a snackbar; other states are
     * ignored.
     */
    override fun showScreenState(screenState: ScreenState) {
        if (screenState is ScreenState.Loading) {
            val activity = requireActivity()
            UiUtils.hideKeyboard(activity, null)

        } else if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
        }

    }

    /**
     * Receives the chosen point with the delivery type that was active when it was chosen.
     */
    interface OnAddressChangedListener {
        fun onAddressSelected(address: Point, deliveryType: String)
    }

}
