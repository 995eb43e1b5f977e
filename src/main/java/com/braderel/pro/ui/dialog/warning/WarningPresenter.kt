/*
 * On the first attached view, loads the profile and sends a fixed failed-payment warning, with
 * success false so the error icon is shown.
 */
package com.braderel.pro.ui.dialog.warning

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository

import moxy.MvpPresenter

/**
 * Presenter
 */
class WarningPresenter(val context: Context, private val profileRepository: ProfileRepository)
    : MvpPresenter<WarningView>() {

    /**
     * Assigned only in onFirstViewAttach; reading it earlier throws.
     */
    lateinit var profile: Profile

    override fun onFirstViewAttach() {
        // Получение данных профиля
        profile = profileRepository.getProfile()

        // отображение состояния
        viewState.showWarning(false,context.getString(R.string.error_failed_order_payment),
            context.getString(R.string.error_could_not_accept_prepayment))
    }
}
