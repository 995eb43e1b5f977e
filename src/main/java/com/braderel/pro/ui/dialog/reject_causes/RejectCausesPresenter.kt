/*
 * Presents the order reject-cause dialog. On first attach it loads the profile from
 * ProfileRepository and shows it. It then keeps only those causes in a fixed catalogue whose codes
 * appear in the list stored in preferences. The filtered list always reaches the view non-empty.
 */
package com.braderel.pro.ui.dialog.reject_causes

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.RejectCause
import com.braderel.pro.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class RejectCausesPresenter (val context: Context,
                             private val profileRepository: ProfileRepository,
                             private val preferencesHelper: PreferencesHelper) : MvpPresenter<RejectCausesView>() {

    /**
     * Holds the matched causes. It is never cleared, so each parse appends to it.
     */
    private val causes : MutableList<RejectCause> = mutableListOf()
    lateinit var profile : Profile

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        viewState.showProfile(
            profile = profile
        )
        parseRejectCauses()
    }

    /**
     * Example: stored "[122, 51]" becomes the pieces "122" and " 51", so causes 122 and 51 are
     * kept in catalogue order, not stored order. A code listed twice is added twice.
     */
    private fun parseRejectCauses() {
        val causesText = preferencesHelper.getText("ORDER_REJECT_CAUSES")
        for(it in getCausesList()) {
            // Stored value is a bracketed, comma-separated list of cause codes
            causesText.substring(1, causesText.length - 1)
                .split(",")
                .forEach { code ->
                    if(code.contains(it.code)) {
                        causes.add(it)
                    }
                }
        }
        // When nothing matched, it falls back to the free-comment cause 51 so the dialog always
        // offers one option.
        if(causes.size == 0) {
            causes.add(
                RejectCause(code = "51", name = context.getString(R.string.order_reject_cause_comment))
            )
        }
        viewState.showCausesList(
            causes
        )
    }

    /**
     * Built anew on each call with localized names; its order sets the display order.
     */
    private fun getCausesList() : ArrayList<RejectCause> {
        return ArrayList(
            arrayListOf(
            RejectCause(code = "121", name = context.getString(R.string.order_reject_cause_by_mistake)),
            RejectCause(code = "122", name = context.getString(R.string.order_reject_cause_worker_asked)),
            RejectCause(code = "123", name = context.getString(R.string.order_reject_cause_too_long)),
            RejectCause(code = "124", name = context.getString(R.string.order_reject_cause_left_by_another)),
            RejectCause(code = "125", name = context.getString(R.string.order_reject_cause_worker_to_other_way)),
            RejectCause(code = "126", name = context.getString(R.string.order_reject_cause_wrong_car_class)),
            RejectCause(code = "51", name = context.getString(R.string.order_reject_cause_comment))
        ))
    }

}
