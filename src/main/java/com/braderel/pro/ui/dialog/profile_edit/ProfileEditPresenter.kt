/*
 * Runs the profile edit dialog with Moxy. init sends the stored profile to the view.
 * updateProfileRequest sends an edited profile and an optional photo to the server on the IO
 * dispatcher. A successful reply is merged with the submitted profile and stored through
 * ProfileRepository. Warnings and errors become screen states whose text comes from ErrorUtils.
 * Every view call first switches to the UI dispatcher, and the coroutine runs in presenterScope,
 * so it ends with the presenter.
 */
package com.braderel.pro.ui.dialog.profile_edit

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.profile.ProfileMapperData
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.util.ErrorUtils
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class ProfileEditPresenter(
    val context: Context,
    private val orderRepository: OrderRepository,
    private val profileRepository: ProfileRepository,
    private val clientProfileMapper: ClientProfileToProfileMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ProfileEditView>() {

    /**
     * The profile is read from ProfileRepository once, on first access, on the calling thread. It
     * is then reused, so later calls to init show that same first value.
     */
    val profile by lazy {
        profileRepository.getProfile()
    }

    fun init() {
        viewState.showProfile(profile)
    }


    fun updateProfileRequest(profile: Profile, photo: File?) {
        presenterScope.launch(IO) {
            when (val response = orderRepository.updateProfileRequest(profile, photo)) {
                is RequestResult.Success -> {
                    val clientProfile = response.data.result?.clientProfile
                    // The update counts as failed when updateResult is 0 or there is no
                    // clientProfile. For example, updateResult 1 with a clientProfile goes on, but
                    // updateResult 0 stops here even when a clientProfile is present. A null
                    // result also stops, because clientProfile is then null.
                    if ((response.data.result?.updateResult == 0) || clientProfile == null) {
                        withContext(UI) {
                            viewState.showScreenState(ScreenState.Warning(context.getString(R.string.error)))
                        }
                        // Ends the whole coroutine, so a rejected update caches nothing and never
                        // calls onUpdateCompleted.
                        return@launch
                    }

                    // The cached form is built from both the submitted profile and the server's
                    // clientProfile. It is stored before the view hears that the update finished.
                    profileRepository.updateProfileAsync(
                        clientProfileMapper.responseToCached(
                            ProfileMapperData(
                                profile,
                                clientProfile
                            )
                        )
                    )
                    withContext(UI) {
                        viewState.onUpdateCompleted()
                        viewState.showScreenState(ScreenState.Success())
                    }
                }
                is RequestResult.Warning -> {
                    // ErrorUtils turns response.info into a string resource id, which context then
                    // resolves to text.
                    withContext(UI) {
                        viewState.showScreenState(
                            ScreenState.Warning(
                                context.getString(
                                    ErrorUtils.getErrorDescription(
                                        response.info
                                    )
                                )
                            )
                        )
                    }
                }
                is RequestResult.Error -> {
                    withContext(UI) {
                        // Errors are reported to Crashlytics before their text is shown; warnings
                        // are not reported.
                        FirebaseCrashlytics.getInstance().recordException(response.throwable)
                        viewState.showScreenState(
                            ScreenState.Error(
                                context.getString(
                                    ErrorUtils.getErrorDescription(
                                        response.throwable
                                    )
                                )
                            )
                        )
                    }
                }
            }
        }
    }
}
