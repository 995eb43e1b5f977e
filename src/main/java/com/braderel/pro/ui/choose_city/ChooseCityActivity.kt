/*
 * Shows the tenant cities from ChooseCityPresenter in a list. A tap goes to presenter.selectCity,
 * and the presenter's onCitySelected callback closes the screen with RESULT_OK. The allow-back
 * extra decides two things: whether the toolbar shows an up arrow, and whether back or up can
 * leave the screen at all.
 */
package com.braderel.pro.ui.choose_city

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * City list started for a result. RESULT_OK means the chosen city is stored in the profile; the
 * caller reads it from there. Without "arg_allow_back_action" a city must be chosen.
 */
class ChooseCityActivity : MvpLocalizedCompatActivity(R.layout.activity_choose_city), ChooseCityView {

    val presenter: ChooseCityPresenter by moxyPresenter { getKoin().get<ChooseCityPresenter>() }

    private val adapter = CityAdapter { presenter.selectCity(it) }

    /**
     * Read from the intent on every access; an absent extra counts as false, so back is blocked by
     * default.
     */
    private val allowBack get() = intent.getBooleanExtra("arg_allow_back_action", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(allowBack)
        supportActionBar?.title = getString(R.string.choose_city)
        findViewById<RecyclerView>(R.id.rv_city)!!.adapter = adapter
    }

    override fun showCityList(cityList: List<City>) {
        adapter.setItems(cityList)
    }

    override fun onCitySelected() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBackPressed() {
        // When back is not allowed the press is swallowed, so the screen stays open until a city
        // is chosen; up is routed here and obeys the same rule.
        if (allowBack) super.onBackPressed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
