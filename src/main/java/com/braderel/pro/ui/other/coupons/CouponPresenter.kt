/*
 * Loads the profile's active coupons and hands them to the view. init() must run first because it
 * sets the profile that the request reads. The request runs on the IO dispatcher, maps each
 * returned item to a Coupon, and then delivers the list on the UI dispatcher. Both dispatchers are
 * constructor parameters that default to IO and Main.
 */
package com.braderel.pro.ui.other.coupons

import com.braderel.pro.data.model.Coupon
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.PromoCodeResultToCouponMapper
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.MvpPresenter
import moxy.presenterScope
import timber.log.Timber

class CouponPresenter(
    private val profileRepository: ProfileRepository,
    private val promoCodeResultToCouponMapper: PromoCodeResultToCouponMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO ,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<CouponView>() {

    /**
     * Reading this before init() throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    fun init() {
        profile = profileRepository.getProfile()

        activePromoRequest()
    }

    fun activePromoRequest() {
        presenterScope.launch(IO) {
            // Warning and Error leave this list empty, yet it is still delivered, so the view
            // switches to its empty state.
            val result = mutableListOf<Coupon>()
            when (val response = profileRepository.getActivePromocode(profile)) {
                is RequestResult.Success -> response.data.result.forEach {
                    result.add(promoCodeResultToCouponMapper.responseToCached(it))
                }
                is RequestResult.Warning -> {
                    Timber.d("Load coupons warning ${response.info}")
                }
                is RequestResult.Error -> {
                    Timber.d("Load coupons error ${response.throwable}")
                }
            }

            // Switches back to the UI dispatcher so the view is only touched from the main thread.
            presenterScope.launch(UI) {
                viewState.showActivePromo(result)
            }
        }
    }
}
