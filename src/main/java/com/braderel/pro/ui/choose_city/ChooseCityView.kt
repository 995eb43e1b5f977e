package com.braderel.pro.ui.choose_city

import com.braderel.pro.data.model.tenant.City
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface ChooseCityView : MvpView {
    @AddToEndSingle
    fun showCityList(cityList: List<City>)

    /**
     * The chosen city is stored in the profile.
     */
    @OneExecution
    fun onCitySelected()
}
