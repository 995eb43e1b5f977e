package com.braderel.pro.ui.dialog.promocode

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.ResponseError
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.util.ErrorUtils
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Activates a coupon code for the client, or shows the promo code already set on the order being
 * created.
 */
class PromoCodePresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
    private val orderRepository: OrderRepository
) : MvpPresenter<PromoCodeView>() {

    lateinit var profile: Profile
    private var promo: String = ""

    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()
        viewState.showProfile(profile)
    }

    /**
     * Shows the promo code of the order being created, when it has one.
     */
    fun getTempOrder() {
        val promo = orderRepository.getTempOrder()?.promo.orEmpty()
        if (promo.isNotEmpty()) viewState.showExcitingPromo(promo)
    }

    fun getPromo(): String = promo

    /**
     * An activated code gives the Success action 1; a server error keeps its info, which the
     * dialog checks for "CODE_NOT_FOUND".
     */
    fun activateBonus(promo: String) {
        this.promo = promo
        tenantRepository.activateBonusRequest(profile, promo, object : RequestCallbackListener {
            override fun onPreExecute(disposable: Disposable) {
                viewState.showScreenState(ScreenState.Loading)
            }

            override fun onSuccess(result: Any) {
                viewState.showScreenState(ScreenState.Success(1))
            }

            override fun onError(throwable: Throwable) {
                viewState.showScreenState(
                    ScreenState.Warning(
                        if (throwable is ResponseError) throwable.info
                        else context.getString(ErrorUtils.getErrorDescription(throwable))
                    )
                )
            }
        })
    }
}
