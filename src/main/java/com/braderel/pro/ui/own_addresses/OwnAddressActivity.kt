/*
 * Shows the user's saved addresses in a refreshable list and lets them add new ones or open
 * existing ones for editing. New addresses come from an AutocompleteDialog, or from MapActivity
 * when the user picks "select on the map". In both cases the address is normalised and handed to
 * presenter.createClientAddressRequest. The presenter drives the screen back through
 * showScreenState and showAddressList, and the list is reloaded on every onStart and on every
 * swipe-to-refresh.
 */
package com.braderel.pro.ui.own_addresses

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.ui.own_addresses.address_edit.AddressEditActivity
import com.braderel.pro.ui.own_addresses.list.OwnAddressAdapter
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import kotlinx.android.synthetic.main.activity_own_addresses.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class OwnAddressActivity : MvpLocalizedCompatActivity(R.layout.activity_own_addresses), OwnAddressView {

	/**
	 * Created through Koin inside Moxy's presenter delegate; addressList and city are read
	 * straight from it by the adapter, the item decoration and the dialogs.
	 */
	val presenter: OwnAddressPresenter by moxyPresenter { getKoin().get() }
	private var dialogAutocomplete: AutocompleteDialog? = null
	/**
	 * Starts null and is only assigned in onCreate, which is why later calls go through the
	 * safe-call operator.
	 */
	private var adapter: OwnAddressAdapter? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setTitle(R.string.menu_my_addresses_title)
		presenter.init()

		//Инициализация Toolbar
		val toolbar: Toolbar = findViewById(R.id.toolbar)!!
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)

		//Инициализация RecyclerView
		adapter = OwnAddressAdapter(presenter.addressList, object : OwnAddressAdapter.AddressSelectedListener{
			override fun onAddressSelected(address: Address) {
				// Items with useType "FAKE" are placeholder slots for adding an address of their
				// type; every other item is an existing address that opens the editor.
				if (address.useType == "FAKE") { //Добавление адреса
					val selectedAddress = address
					val bundle = Bundle()
					// Fixed default coordinates for the dialog, replaced below when the presenter
					// knows the user's city.
					bundle.putStringArrayList("user_coords", arrayListOf("55.7525246", "37.6230531"))

					presenter.city?.let {
						bundle.putStringArrayList("user_coords", arrayListOf(it.lat.toString(), it.lon.toString()))
					}

					bundle.putBoolean("show_current_location", false)
					bundle.putBoolean("show_map_selection", true)
					// Guards against opening a second dialog while one is already on screen; a new
					// instance with a fresh listener is built each time.
					if (dialogAutocomplete.isNotShowing()) {
						dialogAutocomplete = AutocompleteDialog.newInstance(bundle)
						dialogAutocomplete?.listener = object : AutocompleteDialog.OnAddressSelectedListener {
							override fun onAddressSelected(address: Address, index: Int) {
								if (address.useType != "SELECT_ON_THE_MAP") {
									// The new address takes the type of the placeholder that was
									// tapped; a blank street falls back to the label.
									address.type = selectedAddress.type
									if (address.street.isEmpty())
										address.street = address.label
									// Only type "home" gets the home hint; any other placeholder
									// type gets the work hint.
									address.comment = if (selectedAddress.type == "home")  getString(R.string.hint_address_home)
									else getString(R.string.hint_address_work)
									presenter.createClientAddressRequest(address)
								} else {
									// The type of the tapped placeholder goes to MapActivity so
									// that the result can come back with it; the result arrives in
									// onActivityResult under 2461.
									startActivityForResult(
										Intent(this@OwnAddressActivity, MapActivity::class.java)
											.putExtra("point_num_key", index)
											.putExtra("type_of_address", selectedAddress.type),
										2461
									)
								}
							}

						}
						dialogAutocomplete?.show(supportFragmentManager)
					}
				} else {
					//Редактирование адреса
					val intent = Intent(this@OwnAddressActivity, AddressEditActivity::class.java)
					// The address is passed under its class's canonical name as the extra key.
					intent.putExtra(Address::class.java.canonicalName, address)
					startActivity(intent)
				}
			}
		}
		)
		rv_addresses.adapter = adapter
		rv_addresses.addItemDecoration(object : RecyclerView.ItemDecoration() {
			override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
			) {
				// The last item gets no bottom gap and every other item gets space_small_ms; this
				// relies on presenter.addressList matching what the adapter shows.
				if (parent.getChildAdapterPosition(view) == presenter.addressList.size - 1) {
					outRect.bottom = 0
				} else {
					outRect.bottom = resources.getDimensionPixelSize(R.dimen.space_small_ms)
				}
			}
		})

		swipe.setOnRefreshListener { presenter.getClientOwnAddresses() }

	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menuInflater.inflate(R.menu.menu_own_addresses, menu)

		//При выборе пункта в меню открываем диалог добавления адреса
		menu.findItem(R.id.action_add_address).setOnMenuItemClickListener {
			val bundle = Bundle()
			bundle.putStringArrayList("user_coords", arrayListOf("55.7525246", "37.6230531"))

			presenter.city?.let {
				bundle.putStringArrayList("user_coords", arrayListOf(it.lat.toString(), it.lon.toString()))
			}

			bundle.putBoolean("show_current_location", false)
			bundle.putBoolean("show_map_selection", true)
			if (dialogAutocomplete.isNotShowing()) {
				dialogAutocomplete = AutocompleteDialog.newInstance(bundle)
				dialogAutocomplete?.listener = object : AutocompleteDialog.OnAddressSelectedListener {
					override fun onAddressSelected(address: Address, index: Int) {
						if (address.useType != "SELECT_ON_THE_MAP") {
							address.comment = ""
							address.type = "other"
							if (address.street.isEmpty())
								address.street = address.label
							presenter.createClientAddressRequest(address)
						} else {
							// No address type is sent here, so onActivityResult falls back to
							// "other" if the result has an empty type.
							startActivityForResult(Intent(this@OwnAddressActivity, MapActivity::class.java)
								.putExtra("point_num_key", index), 2461)
						}
					}

				}
				dialogAutocomplete?.show(supportFragmentManager)
			}
			// Returning false leaves the click unconsumed, so normal menu handling still runs
			// after the dialog opens.
			false
		}



		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == android.R.id.home) {
			super.onBackPressed()
			return true
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// 2461 is shared by both map launches; any result whose extras lack an Address under
		// "selected_address" is ignored.
		if (requestCode == 2461){
			val address = data?.extras?.get("selected_address")
			if (address is Address) {
				if (address.type.isEmpty())
					address.type = "other"
				if (address.street.isEmpty())
					address.street = address.label
				presenter.createClientAddressRequest(address)
			}
		}
	}

	override fun showScreenState(screenState: ScreenState) {
		// Every state change stops the pull-to-refresh spinner, including Loading itself.
		swipe.isRefreshing = false

		// The list is hidden only while loading; the fullscreen dialog covers the screen in that
		// state.
		rv_addresses.visibility = if (screenState is ScreenState.Loading) View.GONE else View.VISIBLE

		if (screenState is ScreenState.Loading) {
			UiUtils.hideKeyboard(this, null)
			UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
		} else if (screenState is ScreenState.Warning) {
			UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
			UiUtils.showSnackBar(screenState.errorMessage, this)
		} else {
			UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
		}
	}

	override fun showAddressList() {
		// Hands the presenter's current list to the adapter; the presenter calls this after its
		// list changes.
		adapter?.setItems(presenter.addressList)
	}

	override fun onStart() {
		super.onStart()
		// Reloads on every start, so edits made in AddressEditActivity show up on return.
		presenter.getClientOwnAddresses()
	}



}
