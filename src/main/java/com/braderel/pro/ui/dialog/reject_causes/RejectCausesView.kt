/*
 * Contract the reject-causes presenter drives. @OneExecution delivers each command once, queuing
 * it while no view is attached.
 */
package com.braderel.pro.ui.dialog.reject_causes

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.RejectCause
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

@OneExecution
interface RejectCausesView : MvpView {
    fun showProfile(profile: Profile)
    fun showCausesList(causes: List<RejectCause>)
}
