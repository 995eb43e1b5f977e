/*
 * Loads the user's stored profile, refreshes it from the server, caches the merged result and
 * tells the view, and separately sends organization address, INN and name before moving on to the
 * next activity. Both methods run their requests in presenterScope on the IO dispatcher and switch
 * to the UI dispatcher for every view call. Warning results become a warning screen state and
 * Error results become an error screen state; errors are also reported to Crashlytics.
 */
package com.braderel.pro.ui.other.filling_profile

import android.content.Context
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.profile.ProfileMapperData
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.ClientProfileToProfileMapper
import com.braderel.pro.ui.other.filling_profile.fragment.ProfileFillingView
import com.braderel.pro.util.ErrorUtils
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import moxy.MvpPresenter
import moxy.presenterScope

class ProfileFillingPresenter(
    private val context: Context,
    private val profileRepository: ProfileRepository,
    private val clientProfileMapper: ClientProfileToProfileMapper,
    private val IO: CoroutineDispatcher = Dispatchers.IO,
    private val UI: CoroutineDispatcher = Dispatchers.Main
) : MvpPresenter<ProfileFillingView>(){

    /**
     * Assigned only inside the profileRequest coroutine, so reading it before that coroutine
     * reaches its first assignment throws.
     */
    lateinit var profile: Profile

    fun profileRequest() {
        presenterScope.launch(IO) {
            profile = profileRepository.getProfileAsync()
            val profileRequestResult = profileRepository.getProfileRequest(profile)
            if(profileRequestResult is RequestResult.Success){
                // If the response carries no client profile, the cache keeps the stored profile,
                // but the view still shows the profile and hides the fullscreen.
                profileRequestResult.data.result?.clientProfile?.let {
                    // The mapper combines the stored profile with the server's client profile, and
                    // the result both replaces the field and is written back to storage.
                    profile = clientProfileMapper.responseToCached(ProfileMapperData(profile, it))
                    profileRepository.updateProfileAsync(profile)
                }
                withContext(UI){
                    viewState.showProfile()
                    viewState.hideFullscreen()
                }
            }
            else if(profileRequestResult is RequestResult.Warning){
                withContext(UI) {
                    viewState.hideFullscreen()
                    viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(profileRequestResult.info))))
                }
            }
            else if(profileRequestResult is RequestResult.Error){
                withContext(UI) {
                    viewState.hideFullscreen()
                    FirebaseCrashlytics.getInstance().recordException(profileRequestResult.throwable)
                    viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(profileRequestResult.throwable))))
                }
            }
        }
    }

    /**
     * The profile parameter shadows the field, so the field is neither read nor updated here.
     */
    fun updateProfileDataRequest(profile: Profile, address: String?, inn: String?, name: String?) {
        // Loading is set before the request starts, and a later Warning or Error state replaces
        // it.
        viewState.showScreenState(ScreenState.Loading)
        presenterScope.launch(IO){
            val orgResult = profileRepository.updateProfileOrganizationRequest(profile, address, inn, name)
            if(orgResult is RequestResult.Success){
                // Without a client profile in the response nothing is cached, yet the next
                // activity still starts.
                orgResult.data.result?.clientProfile?.let {
                    val updProfile = clientProfileMapper.responseToCached(ProfileMapperData(profile, it))
                    profileRepository.updateProfileAsync(updProfile)
                }
                withContext(UI){ viewState.startNextActivity() }
            }
            else if(orgResult is RequestResult.Warning){
                withContext(UI) {viewState.showScreenState(ScreenState.Warning(context.getString(ErrorUtils.getErrorDescription(orgResult.info)))) }
            }
            else if(orgResult is RequestResult.Error){
                withContext(UI) {
                    FirebaseCrashlytics.getInstance().recordException(orgResult.throwable)
                    viewState.showScreenState(ScreenState.Error(context.getString(ErrorUtils.getErrorDescription(orgResult.throwable)))) }
            }
        }
    }

}
