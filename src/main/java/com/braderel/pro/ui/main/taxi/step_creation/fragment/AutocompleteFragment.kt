/*
 * Lets the user pick one address for a taxi order inside a step-by-step order activity, by typing
 * it, by using the current location or by choosing a point on the map. Typing three or more
 * characters asks the view model for suggestions, and its LiveData list feeds the adapter. A
 * tapped suggestion gets a position and a use type and is written into the activity's address
 * list. Choosing the map launches the map screen and moves on only on an OK result, while choosing
 * the current location first needs a location permission. Each completed pick moves the activity
 * to the step that nextAction chooses from the tariff's options.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteViewModel
import com.braderel.pro.ui.dialog.autocomplete.list.AutocompleteAddressAdapter
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.main.taxi.step_creation.base.Navigator
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.ui.UiUtils

import org.koin.androidx.viewmodel.ext.android.viewModel

class AutocompleteFragment : Fragment(R.layout.fragment_autocomplete), Navigator {

    /**
     * Created in onViewCreated; until then the observer set in onCreate skips delivering items.
     */
    private var addressAdapter: AutocompleteAddressAdapter? = null
    /**
     * Set on the first direct request made without a rationale, so a later call on the same
     * fragment instance opens app settings instead.
     */
    private var isLocationPermissionRequested = false
    private val viewModel: AutocompleteViewModel by viewModel()

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n", "CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The host must be StepOrderActivity, which supplies the location, address list, tariff
        // and step navigation; the cast throws otherwise.
        val activity = activity as StepOrderActivity
        val currentPosition = activity.location()
        // location() holds latitude then longitude, converted to Double here and reused by every
        // address query below.
        val location = LatLng(currentPosition[0].toDouble(), currentPosition[1].toDouble())

        view.findViewById<AppCompatEditText>(R.id.ed_street).requestFocus()
        UiUtils.showKeyboard(
            requireContext(),
            view.findViewById<AppCompatEditText>(R.id.ed_street)
        )

        // Captured once: the number of addresses already in the order becomes the position of the
        // pick, so an empty list gives point 0 and a list of two gives point 2.
        val positionLocal = activity.addressList().size

        // ─── Адаптер
        addressAdapter =
            AutocompleteAddressAdapter(object : AutocompleteAddressAdapter.AddressSelectedListener {
                override fun onAddressSelected(address: Address) {
                    // The position is set before the hash, so the hash is computed on the address
                    // as it will be stored.
                    address.position = positionLocal
                    address.hash = BusinessUtils.addressHashString(address)
                    // Map and current-location suggestions keep their own type; every other
                    // suggestion is tagged as typed in.
                    if (address.useType != "SELECT_ON_THE_MAP"
                        && address.useType != "CURRENT"
                    ) {
                        address.useType = "AUTOCOMPLETE"
                    }

                    UiUtils.hideKeyboard(
                        activity,
                        view.findViewById<AppCompatEditText>(R.id.ed_street)
                    )

                    if (address.useType == "CURRENT") {
                        val hasLocationPermissions = activity.hasSomePermissions(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                        if (hasLocationPermissions) {
                            // Inside this listener, the two-argument call resolves to the
                            // fragment's method, not to the listener's one-argument callback.
                            onAddressSelected(address, positionLocal)
                        } else {
                            checkLocationPermissions()
                            // Without permission the address is not stored and the step does not
                            // advance, so the user must pick again after granting it.
                            return
                        }
                    } else {
                        onAddressSelected(address, positionLocal)
                    }
                    // A map pick advances later, from mapResult, and only when the map screen
                    // returns OK.
                    if (address.useType != "SELECT_ON_THE_MAP") {
                        activity.nextStep(nextAction())
                    }
                }
            })
        view.findViewById<RecyclerView>(R.id.rv_addresses).adapter = addressAdapter

        val inputHint = arguments?.getString("point_label", "") ?: ""
        val inputIsGps = arguments?.getBoolean("point_is_gps", false) ?: false

        view.findViewById<AppCompatEditText>(R.id.ed_street).setOnTouchListener { _, event ->
            // Нажатие на значок справа: пустое поле — следующий шаг, иначе очистка поля
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Index 2 of compoundDrawables is the right drawable. The hit area is twice its
                // width: with a 600 px field and a 40 px icon, touches at x ≥ 520 count.
                val drawableEnd = 2
                if (event.x >= view.findViewById<AppCompatEditText>(R.id.ed_street).width - view.findViewById<AppCompatEditText>(
                        R.id.ed_street
                    ).compoundDrawables[drawableEnd].bounds.width() * 2
                ) {
                    val editText = view.findViewById<AppCompatEditText>(R.id.ed_street)
                    if (editText.text == null || editText.text?.isEmpty() == true) {
                        UiUtils.hideKeyboard(
                            requireActivity(),
                            view.findViewById<AppCompatEditText>(R.id.ed_street)
                        )
                        // An empty field moves on to the next step chosen by nextAction.
                        activity.nextStep(nextAction())
                    } else {
                        // Clearing fires onTextChanged with empty text, which is under the
                        // three-character threshold, so the list is refilled explicitly here.
                        editText.text?.clear()
                        viewModel.fetchAddressList(location, true, true)
                    }
                    // Returning false lets the EditText handle the touch as well, so focus and
                    // cursor handling still run.
                    return@setOnTouchListener false
                }
                return@setOnTouchListener false
            }
            false
        }
        // ─── TextWatcher
        view.findViewById<AppCompatEditText>(R.id.ed_street).addTextChangedListener(object :
            TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s ?: ""
                // Shorter input sends no request and leaves the last list on screen.
                if (text.length >= 3) {
                    viewModel.requestAddressForText(text.toString(), location, true, true)
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // ─── Если пришла подсказка — вставляем её в поле
        if (inputHint.isNotEmpty()) {
            // Setting the text fires the watcher, so a hint of three or more characters also
            // starts a query before init runs.
            view.findViewById<AppCompatEditText>(R.id.ed_street).setText(inputHint)
            view.findViewById<AppCompatEditText>(R.id.ed_street).setSelection(inputHint.length)
        }
        // The hint and GPS flag from the arguments, empty and false when absent, go to the view
        // model along with the location.
        viewModel.init(inputHint, inputIsGps, location, true, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is the lifecycle owner here, so these observers are attached once per
        // fragment instance rather than once per view.
        viewModel.addresses.observe(this) { addresses ->
            addressAdapter?.setItems(addresses)
        }

        // The as? cast yields null when the fragment has no StepOrderActivity host, and the update
        // is then skipped.
        viewModel.screenState.observe(this) { screenState ->
            (activity as? StepOrderActivity)?.showScreenState(screenState)
        }

    }

    // ─── Добавляет/заменяет адрес в стеке заказа или открывает выбор точки на карте
    internal fun onAddressSelected(address: Address, addNewPointToEnd: Int) {
        val activity = activity as StepOrderActivity
        val tariff = activity.tariff()

        // A new list is built from the activity's addresses, edited, and handed back whole through
        // updateAddressList.
        val addresses: MutableList<Address> = activity.addressList().toMutableList()
        // With addressCount "one_only" and allowOfferPrice exactly false, every pick replaces
        // index 0 when the list is non-empty; a null allowOfferPrice does not count.
        val isAddressOnly = tariff.addressCount == "one_only"
                && tariff.allowOfferPrice == false

        if (address.useType != "SELECT_ON_THE_MAP") {
            // Точка 0 (или единственный адрес) заменяет первую, если список не пуст;
            // иначе адрес добавляется в конец
            if ((isAddressOnly || addNewPointToEnd == 0) && addresses.isNotEmpty()) {
                addresses[0] = address
            } else {
                addresses.add(address)
            }
            activity.updateAddressList(addresses)
        } else {
            // The map screen receives the order id and the position the new point should take.
            mapResult.launch(
                Intent(context, MapActivity::class.java)
                    .putExtra("point_order_id", activity.order().id)
                    .putExtra("point_num_key", addNewPointToEnd)
            )
        }
    }
    /**
     * Registered in a property initializer during construction, because the Activity Result API
     * requires registration before the fragment is created; any non-OK result leaves the user on
     * this step.
     */
    val mapResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                (activity as StepOrderActivity).nextStep(nextAction())
            }
        }

    /**
     * Asks for location permission along one of three paths chosen below. Requests go through the
     * activity, so their results arrive there and not in this fragment.
     */
    internal fun checkLocationPermissions() {
        val activity = requireActivity()

        if (!activity.hasSomePermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            // Rationale is true only after an earlier denial. With no rationale, which covers both
            // a never-asked and a permanently denied permission, the permission is requested once;
            // after that the app settings screen opens instead of a prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // On Android 10 and later a dialog asks the user first and sends the request only
                // on OK; older versions send the request directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AlertDialog.Builder(activity)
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
                        .show()
                } else {
                    ActivityCompat.requestPermissions(
                        activity,
                        AppConstants.PERMISSION_ARRAY_LOCATION,
                        5702
                    )
                }
            } else if (!isLocationPermissionRequested) {
                isLocationPermissionRequested = true
                ActivityCompat.requestPermissions(
                    activity,
                    AppConstants.PERMISSION_ARRAY_LOCATION,
                    5702
                )
            } else {
                // Opens this app's details page in the system settings, where the permission can
                // be granted by hand.
                activity.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:${activity.packageName}")
                    )
                )
            }
        }
    }

    /**
     * With no tariff options the flow goes straight to payment; otherwise it goes through the
     * wishes step first.
     */
    override fun nextAction() =
        if ((activity as StepOrderActivity).tariff().optionList.isEmpty()) {
            R.id.fragment_payment
        } else {
            R.id.action_to_wishes
        }

}
