/*
 * Drives the balance refill dialog: init loads the profile and shows an amount hint in its balance
 * currency, and refill requests a payment link for the entered sum. The network call runs on the
 * IO dispatcher inside presenterScope. Each outcome is then mapped to a screen state, plus the URL
 * on success. init must run before refill, because refill reads the profile field that init sets.
 */
package com.braderel.pro.ui.dialog.refill_balance

import android.content.Context
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.profile.GetRefillPersonalResponse
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.business.BusinessUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class RefillBalancePresenter(val context: Context, private val profileRepository: ProfileRepository, private val tenantRepository: TenantRepository) : MvpPresenter<RefillBalanceView>()
{
    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init()
    {
        profile = profileRepository.getProfile()
        viewState.showPriceEditHint("0 ${BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)}")
    }

    fun refill(sum: String)
    {
        // Loading is pushed before the coroutine starts, so the view reacts before the request
        // returns.
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch {
            when(val requestResult = withContext(Dispatchers.IO) { tenantRepository.getRefillPersonalLink(profile, sum) })
            {
                is RequestResult.Success -> {
                    val data = (requestResult.data as GetRefillPersonalResponse).result
                    // A success without a URL is shown as an internal error rather than as
                    // success.
                    if(data?.url != null)
                    {
                        viewState.showRefillUrl(data.url!!)
                        viewState.showScreenState(ScreenState.Success())
                    }
                    else
                    {
                        viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_internal)))
                    }
                }
                is RequestResult.Error -> {
                    requestResult.throwable.printStackTrace()
                    viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error_internal)))
                }
                is RequestResult.Warning -> {
                    // The warning info is turned into a string resource through ErrorUtils.
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(requestResult.info))))
                }
            }
        }
    }
}
