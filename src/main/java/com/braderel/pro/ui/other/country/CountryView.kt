/*
 * Declares the commands a country screen's presenter sends to its view. Each command's Moxy
 * strategy decides whether it is kept for views that attach later.
 */
package com.braderel.pro.ui.other.country

import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface CountryView : MvpView {
    /**
     * The list and the profile are replayed to a recreated activity.
     */
    @AddToEndSingle
    fun showCountryList(countryList: List<Country>)

    @AddToEndSingle
    fun showProfile(profile: Profile)

    /**
     * The command runs once and is then dropped, so a recreated activity does not act on the same
     * save result again.
     */
    @OneExecution
    fun onAction(profileIsSaved: Boolean)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}
