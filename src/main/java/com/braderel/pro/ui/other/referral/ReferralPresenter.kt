/*
 * Loads the profile once, when the first view attaches, and uses it for every tenant request. Each
 * request reports Loading before it runs. The list request stores the mapped programmes in
 * referralList and sends them to the view; joining changes one Referral in place and resends the
 * whole list. A failed list load becomes a full Error state, while failed joins or code
 * activations become a Warning, so the loaded list stays usable.
 */
package com.braderel.pro.ui.other.referral

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.response.tenant.ReferralSystemItem
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.tenant.ReferralItemToReferralMapper
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * The tenant's referral programmes: the client joins one to get a code to share, or enters a
 * friend's code. Success action 1 means a friend's code was accepted.
 */
class ReferralPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val referralItemToReferralMapper: ReferralItemToReferralMapper
) : MvpPresenter<ReferralView>() {

    /**
     * Set in onFirstViewAttach. Any request made before that would throw, because the lateinit
     * property is still uninitialised.
     */
    lateinit var profile: Profile
    /**
     * Starts empty. It is replaced on each successful load and changed in place by
     * activateReferral.
     */
    var referralList: List<Referral> = emptyList()

    /**
     * Runs once per presenter, not on every reattach, so a recreated activity gets the list by
     * replay rather than through a new request.
     */
    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        requestReferralList()
    }

    fun requestReferralList() {
        tenantRepository.getReferralSystemList(profile, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(list: List<Any>) {
                // Items that are not ReferralSystemItem are dropped before mapping. For example, a
                // reply of three items with one of another type yields two programmes.
                referralList = referralItemToReferralMapper.responseToCachedList(list.filterIsInstance<ReferralSystemItem>())
                viewState.showReferralList(referralList)
                viewState.showScreenState(ScreenState.Success())
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }
        })
    }

    /**
     * Joins a programme; the reply carries the client's code to share.
     */
    fun activateReferral(referral: Referral) {
        tenantRepository.activateReferralSystemRequest(profile, referral.referralId, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            // Only the string "1" counts as joined. Any other value, such as "0", leaves the
            // programme unchanged and shows a warning.
            override fun onSuccess(isActivate: String, code: String) {
                if (isActivate == "1") {
                    // The Referral is changed in place, so resending referralList shows it as
                    // joined only if it is one of that list's elements, as the rows built from
                    // showReferralList are.
                    referral.isActive = true
                    referral.code = code
                    viewState.showReferralList(referralList)
                    viewState.showScreenState(ScreenState.Success())
                } else {
                    viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_referral_system)))
                }
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }
        })
    }

    fun activateReferralCode(code: String) {
        tenantRepository.activateReferralCodeRequest(profile, code, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: Any) {
                // Action 1 tells the view to clear the code field and confirm success; the content
                // of the reply is not read.
                viewState.showScreenState(ScreenState.Success(1))
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(throwable))))
            }
        })
    }
}
