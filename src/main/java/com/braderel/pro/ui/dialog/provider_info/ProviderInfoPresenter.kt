package com.braderel.pro.ui.dialog.provider_info

import android.content.Context
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import moxy.MvpPresenter

class ProviderInfoPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val providerId: String
) : MvpPresenter<ProviderInfoView>() {
    lateinit var profile: Profile

    /**
     * Runs once per presenter, not on each reattach. A provider missing from the repository is not
     * shown.
     */
    override fun onFirstViewAttach() {
        profile = profileRepository.getProfile()

        val provider: Provider = shopRepository.getProvider(providerId) ?: return
        viewState.showProvider(provider)
    }
}
