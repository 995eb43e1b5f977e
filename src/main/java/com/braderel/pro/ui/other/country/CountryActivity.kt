/*
 * Shows a searchable list of countries and writes the chosen country's phone mask, code and name
 * into the user's profile. The presenter supplies the profile through showProfile and the
 * countries through showCountryList. Selecting an item updates the held profile and passes it to
 * presenter.updatePhoneCountryData, after which onAction returns RESULT_OK and closes the screen.
 * The search field filters the full list kept in countryList by localized name, and
 * showScreenState drives a full-screen loading overlay and an error snackbar.
 */
package com.braderel.pro.ui.other.country

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.other.country.list.CountryAdapter
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class CountryActivity : MvpLocalizedCompatActivity(R.layout.activity_country_list), CountryView {

    /**
     * Chooses which localized country name is shown, filtered and saved into the profile. It stays
     * true unless the starting intent carries extras.
     */
    private var isRussianLanguage = true

    /**
     * Holds the full list from the last showCountryList call. Search always filters this list, not
     * whatever the adapter currently shows.
     */
    var countryList: List<Country> = listOf()

    val presenter: CountryPresenter by moxyPresenter { getKoin().get<CountryPresenter>() }

    lateinit var adapter: CountryAdapter

    /**
     * Set by showProfile. A country selection made before that call throws, because the property
     * is lateinit.
     */
    lateinit var profile: Profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar()

        val bundle = intent.extras
        // Bundle.getBoolean returns false when the key is absent, so extras without "is_russian"
        // switch the screen to the non-Russian names.
        bundle?.let { isRussianLanguage = it.getBoolean("is_russian") }

        // The adapter starts with the empty initial list, and items arrive later through
        // showCountryList.
        adapter = CountryAdapter(this, countryList, isRussianLanguage,
            object : CountryAdapter.CountrySelectedListener {

                override fun onCountrySelected(country: Country) {
                    // A country with no mask clears the stored mask to an empty string rather than
                    // keeping the previous one.
                    profile.phoneMask = country.mask ?: ""
                    profile.countryCode = country.countryCode
                    profile.country = country.getName(isRussianLanguage)

                    presenter.updatePhoneCountryData(profile)
                }
            })

        findViewById<RecyclerView>(R.id.rv_country)!!.adapter = adapter
        findViewById<RecyclerView>(R.id.rv_country)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                val spacePadding: Int

                // Every position except the last shown item gets a bottom gap. With 3 shown
                // countries, positions 0 and 1 get space_small_s and position 2 gets 0.
                spacePadding = if (state.itemCount - 1 == parent.getChildAdapterPosition(view)) {
                    0
                } else {
                    resources.getDimensionPixelSize(R.dimen.space_small_s)
                }

                outRect.bottom = spacePadding
            }
        })
    }

    private fun initToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.country_list)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_country, menu)

        val searchItem = menu.findItem(R.id.action_search)

        val searchView = searchItem?.actionView as SearchView
        searchView.queryHint = getString(R.string.search)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView. Filtering happens on every
            // text change instead.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    if (newText.isNotEmpty()) {
                        val filteredList = arrayListOf<Country>()

                        for (country in countryList) {
                            // Case-insensitive substring match on the name in the chosen language.
                            // For example, the query "an" matches any name containing "an" or "AN"
                            // anywhere.
                            if (country.getName(isRussianLanguage).contains(newText, true)) {
                                filteredList.add(country)
                            }
                        }

                        adapter.setItems(filteredList)
                    } else {
                        // Clearing the query restores the full list from the last showCountryList
                        // call.
                        adapter.setItems(countryList)
                    }
                }

                return false
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    override fun showCountryList(countryList: List<Country>) {
        this.countryList = countryList

        // An empty list shows the Warning state, which only hides the overlay. The adapter keeps
        // its previous items, but later searches find nothing because countryList is now empty.
        if (countryList.isNotEmpty()) {
            adapter.setItems(countryList)

            showScreenState(ScreenState.Success())
        } else {
            showScreenState(ScreenState.Warning(getString(R.string.empty_list)))
        }
    }

    override fun onAction(profileIsSaved: Boolean) {
        // profileIsSaved is not read. The caller always receives RESULT_OK with an empty Intent.
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)

        finish()
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
    }

    override fun showScreenState(screenState: ScreenState) {
        when (screenState) {
            is ScreenState.Loading -> {
                // Only Loading hides the keyboard and shows the full-screen overlay, and every
                // other state hides that overlay.
                UiUtils.hideKeyboard(this, null)

                UiUtils.changeFullscreenDialogState(
                    findViewById<View>(R.id.fullscreen_dialog),
                    "LOADING",
                    null,
                    null
                )

            }

            //Пустые данные
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(
                    findViewById<View>(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )

            }

            //Ошибка
            is ScreenState.Error -> {

                UiUtils.changeFullscreenDialogState(
                    findViewById<View>(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )

                // Error is the only state that also shows a message, through a snackbar carrying
                // the state's errorMessage.
                UiUtils.showSnackBar(message = screenState.errorMessage, activity = this)
            }

            //Успешно получены данные и остальные состояния
            else -> {

                UiUtils.changeFullscreenDialogState(
                    findViewById<View>(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )

            }
        }
    }

}
