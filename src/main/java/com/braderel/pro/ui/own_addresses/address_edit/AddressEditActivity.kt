/*
 * Edit screen for a saved address. It reads an Address from the launching intent and fills the
 * form from it, lets the user pick a new location in an autocomplete dialog, and on save copies
 * the trimmed form texts into the address and passes it to the presenter for update. The presenter
 * comes from Koin through moxy and answers through showScreenState, which switches between the
 * save button and the progress bar, and through onAddressUpdated, which closes the screen. The
 * address field is shared by every handler: the dialog callback replaces it, and save and delete
 * act only while it is non-null.
 */
package com.braderel.pro.ui.own_addresses.address_edit

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class AddressEditActivity :
    MvpLocalizedCompatActivity(R.layout.activity_edit_address),
    AddressEditView {

    private val presenter: AddressEditPresenter by moxyPresenter {
        getKoin().get()
    }

    /**
     * Null when the intent has no extra under Address's canonical name; then the dialog pick, save
     * and delete all do nothing.
     */
    private var address: Address? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.init()

        address = intent.getParcelableExtra(Address::class.java.canonicalName)
        // A null or empty comment gives a one-space title instead of the comment.
        title = if (address?.comment.isNullOrEmpty()) " " else address?.comment

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        address?.let {
            findViewById<AppCompatEditText>(R.id.ed_name)!!.setText(it.comment)
            findViewById<AppCompatEditText>(R.id.ed_address)!!.setText(it.label)
            findViewById<AppCompatEditText>(R.id.ed_apt)!!.setText(it.apt)
            findViewById<AppCompatEditText>(R.id.ed_porch)!!.setText(it.porch)
            findViewById<AppCompatEditText>(R.id.ed_floor)!!.setText(it.floor)
            findViewById<AppCompatEditText>(R.id.ed_intercom)!!.setText(it.intercom)
        }

        // The listener returns true for every event, so the field's own touch handling does not
        // run; the dialog opens only on ACTION_UP, so one tap opens one dialog.
        findViewById<AppCompatEditText>(R.id.ed_address)!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val data = Bundle()
                // Default coordinates, replaced by the city's when it is known
                data.putStringArrayList("user_coords", arrayListOf("55.7525246", "37.6230531"))
                // With a known city its lat/lon replace the default pair under the same key, e.g.
                // lat 1.5 becomes "1.5".
                presenter.city?.let {
                    data.putStringArrayList(
                        "user_coords",
                        arrayListOf(it.lat.toString(), it.lon.toString())
                    )
                }
                data.putBoolean("show_current_location", false)
                data.putBoolean("show_map_selection", false)

                val dialog = AutocompleteDialog.newInstance(data)
                dialog.listener = object : AutocompleteDialog.OnAddressSelectedListener {
                    override fun onAddressSelected(address: Address, index: Int) {
                        // A pick is applied only while an address is being edited. The picked
                        // object keeps the old type, orderId and comment, and it takes label as
                        // street when its street is empty.
                        this@AddressEditActivity.address?.let {
                            address.type = it.type
                            address.orderId = it.orderId
                            if (address.street.isEmpty()) address.street = address.label
                            address.comment = it.comment

                            // From here on, save writes the form texts into the picked object, not
                            // the one from the intent; the name field is left as it was.
                            this@AddressEditActivity.address = address
                            findViewById<AppCompatEditText>(R.id.ed_address)!!.setText(address.label)
                            findViewById<AppCompatEditText>(R.id.ed_apt)!!.setText(address.apt)
                            findViewById<AppCompatEditText>(R.id.ed_porch)!!.setText(address.porch)
                            findViewById<AppCompatEditText>(R.id.ed_floor)!!.setText(address.floor)
                            findViewById<AppCompatEditText>(R.id.ed_intercom)!!.setText(address.intercom)
                        }
                    }
                }
                dialog.show(supportFragmentManager)
            }

            true
        }

        findViewById<CardView>(R.id.cv_save)!!.setOnClickListener {
            address?.let {
                findViewById<AppCompatEditText>(R.id.ed_name)!!.clearFocus()
                findViewById<AppCompatEditText>(R.id.ed_address)!!.clearFocus()
                findViewById<AppCompatEditText>(R.id.ed_apt)!!.clearFocus()
                findViewById<AppCompatEditText>(R.id.ed_porch)!!.clearFocus()
                findViewById<AppCompatEditText>(R.id.ed_floor)!!.clearFocus()
                findViewById<AppCompatEditText>(R.id.ed_intercom)!!.clearFocus()

                // Only name, apt, porch, floor and intercom are read back, trimmed (e.g. "  12 "
                // becomes "12"). The address text is not read, so the location comes only from the
                // intent or from a dialog pick.
                it.comment = findViewById<AppCompatEditText>(R.id.ed_name)!!.text.toString().trim()
                it.apt = findViewById<AppCompatEditText>(R.id.ed_apt)!!.text.toString().trim()
                it.porch = findViewById<AppCompatEditText>(R.id.ed_porch)!!.text.toString().trim()
                it.floor = findViewById<AppCompatEditText>(R.id.ed_floor)!!.text.toString().trim()
                it.intercom = findViewById<AppCompatEditText>(R.id.ed_intercom)!!.text.toString().trim()

                // orderId is passed as its string form; the presenter's result arrives through
                // showScreenState or onAddressUpdated.
                presenter.updateAddressRequest(it, it.orderId.toString())
            }
        }

        findViewById<AppCompatEditText>(R.id.ed_apt)!!.setOnEditorActionListener { _, actionId, _ ->
            onEditDone(findViewById(R.id.ed_apt)!!, actionId)
        }
        findViewById<AppCompatEditText>(R.id.ed_porch)!!.setOnEditorActionListener { _, actionId, _ ->
            onEditDone(findViewById(R.id.ed_porch)!!, actionId)
        }
        findViewById<AppCompatEditText>(R.id.ed_floor)!!.setOnEditorActionListener { _, actionId, _ ->
            onEditDone(findViewById(R.id.ed_floor)!!, actionId)
        }
        findViewById<AppCompatEditText>(R.id.ed_intercom)!!.setOnEditorActionListener { _, actionId, _ ->
            onEditDone(findViewById(R.id.ed_intercom)!!, actionId)
        }
    }

    /**
     * Returns true only for IME_ACTION_DONE; other actions such as Next keep the default handling.
     */
    private fun onEditDone(editText: EditText, actionId: Int): Boolean {
        var handled = false
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            UiUtils.hideKeyboard(this, editText)
            editText.clearFocus()
            handled = true
        }
        return handled
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_own_address, menu)
        menu.findItem(R.id.action_remove_address)
            .setOnMenuItemClickListener {
                // Returning false lets the menu click continue on to onOptionsItemSelected.
                // Deletion works by orderId, and nothing here closes the screen.
                address?.let { presenter.deleteAddressRequest(it.orderId.toString()) }
                false
            }
        return super.onCreateOptionsMenu(menu)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Every state other than Loading counts as not loading, so a Warning re-enables save as
        // well as showing its message.
        val isNotLoading = screenState !is ScreenState.Loading
        findViewById<CardView>(R.id.cv_save)!!.isEnabled = isNotLoading
        findViewById<AppCompatTextView>(R.id.btn_save)!!.visibility =
            if (isNotLoading) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.loading_dialog)!!.visibility =
            if (isNotLoading) View.GONE else View.VISIBLE

        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(this, null)
            }
            is ScreenState.Warning -> UiUtils.showSnackBar(screenState.errorMessage, this)
            else -> {}
        }
    }

    override fun onAddressUpdated() {
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar arrow calls super.onBackPressed directly, which skips this class's override
        // that hides the keyboard.
        if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Hides the keyboard tied to the focused view before leaving.
        UiUtils.hideKeyboard(this, currentFocus)
        super.onBackPressed()
    }
}
