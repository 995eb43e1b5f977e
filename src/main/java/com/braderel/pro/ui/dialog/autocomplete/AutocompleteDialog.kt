/*
 * A bottom sheet for searching addresses: the user types a query, the view model returns matches,
 * and picking one hands it to a listener and closes the sheet. onCreate binds the view model's
 * address list and screen state to the list and a loading/warning panel. setupDialog reads the
 * coordinates and point options from the arguments and connects the text field to the view model.
 * onCreateDialog stretches the sheet to nearly full height and closes it on collapse or back.
 * Choosing the current location first runs a permission check, which may prompt or open app
 * settings.
 */
package com.braderel.pro.ui.dialog.autocomplete

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import com.braderel.pro.ui.dialog.autocomplete.list.AutocompleteAddressAdapter
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.ui.UiUtils

import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Autocomplete dialog
 */
class AutocompleteDialog : BottomSheetStyledDialog() {

    companion object {

        /**
         * Lives in the companion, so it is shared by every instance for the life of the process.
         * Once set, a later missing permission with no rationale due opens the settings screen
         * instead of prompting again.
         */
        private var locationPermissionRequested = false

        /**
         * setupDialog requires "user_coords" (latitude then longitude as strings) and reads
         * "point_num_key", so a null bundle makes requireArguments throw there.
         */
        fun newInstance(bundle: Bundle?): AutocompleteDialog {
            return AutocompleteDialog().apply { arguments = bundle }
        }

    }

    private val viewModel: AutocompleteViewModel by viewModel()

    private var addressAdapter: AutocompleteAddressAdapter? = null

    /**
     * When null, a selection still closes the sheet but reports nothing.
     */
    var listener: OnAddressSelectedListener? = null

    /**
     * Becomes true once the sheet has slid fully open (offset 1). From then on, every slide hides
     * the keyboard.
     */
    var isDataPrepared = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate runs before setupDialog, so the safe call skips emissions that arrive before
        // the adapter exists. The emitted list itself must be non-null.
        viewModel.addresses.observe(this) {
            addressAdapter?.setItems(it!!)
        }

        // The list is shown only on Success. The panel shows loading, a warning with the message,
        // or is hidden for every other state, Success included. If the panel is not found, only
        // the list visibility changes.
        viewModel.screenState.observe(this) {
            dialog?.findViewById<RecyclerView>(R.id.rv_addresses)?.visibility =
                    if (it is ScreenState.Success) View.VISIBLE else View.GONE

            val fullState = dialog?.findViewById<View>(R.id.service_full_state_panel) ?: return@observe

            when (it) {
                is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullState, "LOADING")
                is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullState, "WARNING", it.errorMessage)
                else -> UiUtils.changeFullscreenDialogState(fullState, "HIDDEN")
            }
        }
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_autocomplete, null)
        dialog.setContentView(contentView)

        // Example: ["52.1", "4.3"] gives LatLng(52.1, 4.3). A missing key, a short list or a
        // non-numeric entry throws here.
        val userCoords = requireArguments().getStringArrayList("user_coords")!!
        val location = LatLng(userCoords[0].toDouble(), userCoords[1].toDouble())

        contentView.findViewById<AppCompatEditText>(R.id.ed_street).requestFocus()

        UiUtils.showKeyboard(requireContext(), contentView.findViewById(R.id.ed_street))

        // Bundle.getInt yields 0 when the key is absent.
        val pointKey = requireArguments().getInt("point_num_key")

        addressAdapter = AutocompleteAddressAdapter(object : AutocompleteAddressAdapter.AddressSelectedListener {
            override fun onAddressSelected(address: Address) {

                val activity = requireActivity()

                address.position = pointKey
                // The hash is computed before useType is rewritten below, so it sees the adapter's
                // original useType.
                address.hash = BusinessUtils.addressHashString(address)

                // Any other value, null included, becomes "AUTOCOMPLETE"; "SELECT_ON_THE_MAP" and
                // "CURRENT" pass through unchanged.
                if (address.useType != "SELECT_ON_THE_MAP" && address.useType != "CURRENT")
                    address.useType = "AUTOCOMPLETE"

                UiUtils.hideKeyboard(activity, contentView.findViewById(R.id.ed_street))

                // Without either location permission, the listener is not called and the
                // permission flow starts instead.
                if (address.useType == "CURRENT") {
                    if (activity.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION))
                        listener?.onAddressSelected(address, pointKey)
                    else
                        checkLocationPermissions()
                } else {
                    listener?.onAddressSelected(address, pointKey)
                }

                // Runs on every branch, so the sheet closes even while a permission prompt or
                // settings screen opens.
                dismiss()
            }
        })

        contentView.findViewById<RecyclerView>(R.id.rv_addresses).adapter = addressAdapter

        val pointLabel = arguments?.getString("point_label", "") ?: ""
        val pointIsGPS = if (arguments != null) requireArguments().getBoolean("point_is_gps", false) else false
        val showMapSelection = arguments?.getBoolean("show_map_selection") ?: false
        val showCurrentLocation = arguments?.getBoolean("show_current_location") ?: false

        // Tapping the trailing drawable clears the query, or closes the dialog when it is already empty
        @Suppress("ClickableViewAccessibility")
        contentView.findViewById<AppCompatEditText>(R.id.ed_street).setOnTouchListener { _, event ->
            if (event.action != MotionEvent.ACTION_DOWN) return@setOnTouchListener false

            // Hit area is twice the end drawable's width. Example: field 1000 px, drawable 48 px,
            // so a touch at x ≥ 904 counts. The end drawable must be set, or the assertion throws.
            if (event.x >= (contentView.findViewById<AppCompatEditText>(R.id.ed_street).width -
                        (contentView.findViewById<AppCompatEditText>(R.id.ed_street).compoundDrawables[2]!!.bounds.width() * 2))) {

                val code = contentView.findViewById<AppCompatEditText>(R.id.ed_street).text

                if (code.isNullOrEmpty()) {
                    UiUtils.hideKeyboard(requireActivity(), contentView.findViewById(R.id.ed_street))
                    dismiss()
                } else {
                    // Clearing leaves fewer than 3 characters, so the watcher sends no query. The
                    // default list is fetched explicitly instead.
                    code.clear()
                    viewModel.fetchAddressList(location, showCurrentLocation, showMapSelection)
                }
            }
            // Returning false lets the field still handle the touch, such as placing the cursor.
            false
        }

        contentView.findViewById<AppCompatEditText>(R.id.ed_street).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val query = s ?: ""
                // "ab" sends nothing, while "abc" sends a request. Each further edit at 3 or more
                // characters sends another.
                if (query.length >= 3) {
                    viewModel.requestAddressForText(query.toString(), location, showCurrentLocation, showMapSelection)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // setText fires the watcher, so a label of 3 or more characters triggers a text request
        // before init below runs.
        if (pointLabel.isNotEmpty()) {
            contentView.findViewById<AppCompatEditText>(R.id.ed_street).setText(pointLabel)
            contentView.findViewById<AppCompatEditText>(R.id.ed_street).setSelection(pointLabel.length)
        }

        // Called after the watchers are attached, so the label set above has already reached them.
        viewModel.init(pointLabel, pointIsGPS, location, showCurrentLocation, showMapSelection)
    }

    /**
     * ActivityCompat.requestPermissions delivers the result to the activity, not to this dialog,
     * which has usually been dismissed by then. 5702 is the request code used on all three request
     * paths.
     */
    private fun checkLocationPermissions() {
        val activity = requireActivity()
        val context: Context = activity

        if (!context.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {

            // When no rationale is due, the first request in this process is made directly. After
            // that the user is sent to the app's settings screen instead of being asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {

                // On Android 10 and later, a confirming alert comes before the request. Cancelling
                // it makes no request.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val alertDialog = AlertDialog.Builder(context).apply {
                        setTitle(getString(R.string.required_location_permissions))
                        setNegativeButton(getString(R.string.button_cancel)) { dialogInterface: DialogInterface, _ -> dialogInterface.dismiss() }
                        setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                            ActivityCompat.requestPermissions(activity, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
                        }
                    }.create()
                    alertDialog.show()
                } else {
                    ActivityCompat.requestPermissions(activity, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
                }

            } else if (!locationPermissionRequested) {
                locationPermissionRequested = true
                ActivityCompat.requestPermissions(activity, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
            } else {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
                activity.startActivity(intent)
            }
        }
    }

    @SuppressLint("RestrictedApi")
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        // The show listener is needed because the sheet container exists only once the dialog is
        // shown.
        val dialog = super.onCreateDialog(savedInstanceState)

        dialog.setOnShowListener {
            val d = it as BottomSheetDialog

            // The Material sheet container; the assertion requires the layout to provide it.
            val bottomSheet = d.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
            val behavior = BottomSheetBehavior.from(bottomSheet)

            setupFullHeight(bottomSheet)
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // With skipCollapsed set, reaching the collapsed state only happens when the
                    // user drags the sheet away, which is treated as closing.
                    if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        dismiss()
                    }
                }

                override fun onSlide(bottomSheet: View, dist: Float) {
                    if (isDataPrepared) UiUtils.hideKeyboard(requireActivity(), dialog.currentFocus)
                    if (dist == 1f) {
                        isDataPrepared = true
                    }
                }
            })
            // Expanded is forced on show, and skipCollapsed makes a downward drag pass straight to
            // hidden or collapsed.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            // Keeps the window from resizing or panning when the keyboard opens over the
            // full-height sheet.
            d.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        // Only the key release is consumed and dismisses; the down event returns false and passes
        // on.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        return dialog
    }

    override fun onStop() {
        super.onStop()

        // Hides the keyboard however the sheet was closed, including paths that skip the explicit
        // hide calls.
        UiUtils.hideKeyboard(requireActivity())
    }

    private fun setupFullHeight(bottomSheet: View) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Integer division leaves a strip of about 1/45 of the screen. Example: 2340 px gives 2340
        // - 52 = 2288.
        val calcHeight = displayMetrics.heightPixels - displayMetrics.heightPixels / 45

        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = calcHeight

        bottomSheet.layoutParams = layoutParams
    }

    interface OnAddressSelectedListener {
        /**
         * index receives the "point_num_key" value, the same value written to address.position.
         */
        fun onAddressSelected(address: Address, index: Int)
    }
}
