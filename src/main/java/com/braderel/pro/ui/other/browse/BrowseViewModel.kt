/*
 * Loads the HTML of an info page from TenantRepository and exposes it as LiveData, along with the
 * current profile and a screen state. init fetches the general info page, and requestTenantPage
 * fetches the agreement or confidentiality page chosen by a type string. Each request posts the
 * profile and Loading, disposes any earlier subscription, runs the call on a new thread and
 * handles the result on the main thread. A good response only updates htmlSource, and any other
 * outcome posts an Error state.
 */
package com.braderel.pro.ui.other.browse

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.tenant.CompanyInfoResponse
import com.braderel.pro.data.network.response.tenant.info_pages.AgreementPageResponse
import com.braderel.pro.data.network.response.tenant.info_pages.ConfidentialPageResponse
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

class BrowseViewModel(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val tenantRepository: TenantRepository,
) : ViewModel() {

    /**
     * Holds only the latest subscription. Each request disposes the previous one before replacing
     * it, and onCleared disposes the latest.
     */
    private var disposable: Disposable? = null
    val _screenStateLiveData: MutableLiveData<ScreenState> = MutableLiveData()
    /**
     * Read-only view of _screenStateLiveData. This class posts only Loading and Error to it and
     * never a success state.
     */
    val stateLiveData: LiveData<ScreenState> = _screenStateLiveData

    private val _htmlSource: MutableLiveData<String> = MutableLiveData()
    val htmlSource: LiveData<String> = _htmlSource

    private val _profile: MutableLiveData<Profile> = MutableLiveData<Profile>().apply { profileRepository.getProfile() }
    val profile: LiveData<Profile> = _profile

    fun init() {
        // Refreshes the profile that observers see before the request starts. The same repository
        // profile is then sent with getInfoPage.
        _profile.postValue(profileRepository.getProfile())

        _screenStateLiveData.postValue(ScreenState.Loading)
        // Disposing the old subscription before reassigning it means its callbacks can no longer
        // post once this newer request has started.
        disposable?.dispose()
        disposable = tenantRepository.getInfoPage(this.profileRepository.getProfile())
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: CompanyInfoResponse ->

                    if (response.info == "OK" && !response.result?.result.isNullOrEmpty()) {
                        // An "OK" response with a non-empty nested result posts it. No
                        // Success state is posted, so a new htmlSource value is the success
                        // signal.
                        _htmlSource.postValue(response.result?.result)
                    } else {
                        _screenStateLiveData.postValue(
                            ScreenState.Error(context.getString(R.string.empty))
                        )
                    }
                },
                { error ->
                    Timber.e(error)
                    // Thrown errors are logged and then reported with the same Error as a non-OK
                    // response, so observers cannot tell the two cases apart.
                    _screenStateLiveData.postValue(ScreenState.Error(context.getString(R.string.empty)))
                }
            )
    }

    /**
     * Запросить страницу по типу
     * @param type аргумент для указиния типа страницы: OFFER_AGREEMENT - пользовательское соглашение, OFFER_CONFIDENTIAL - Политика конфиденциальности
     */
    fun requestTenantPage(type: String) {
        // Read once, so the profile posted to observers and the one sent with the request are the
        // same object.
        val profile = profileRepository.getProfile()
        _profile.postValue(profile)

        _screenStateLiveData.postValue(ScreenState.Loading)
        disposable?.dispose()
        // Only these two exact values start a request. For any other value, Loading has already
        // been posted and the old request disposed, but nothing new is started.
        if (type == "OFFER_AGREEMENT") {
            disposable = tenantRepository.getAgreementPage(profile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: AgreementPageResponse ->
                        handleTenantPageResult(
                            info = response.info,
                            result = response.result?.result
                        )
                    },
                    { error ->
                        Timber.e(error)
                        _screenStateLiveData.postValue(ScreenState.Error(context.getString(R.string.empty)))
                    }
                )
        } else if (type == "OFFER_CONFIDENTIAL") {
            disposable = tenantRepository.getConfidentialPage(profile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: ConfidentialPageResponse ->
                        handleTenantPageResult(
                            info = response.info,
                            result = response.result?.result
                        )
                    },
                    { error ->
                        Timber.e(error)
                        _screenStateLiveData.postValue(ScreenState.Error(context.getString(R.string.empty)))
                    }
                )
        }
    }

    /**
     * Обработать результат запроса страницы с сервера
     * @param info Результат запроса<br>"OK" при успехе, иначе - ошибка
     * @param result Сам контент Html страницы
     */
    private fun handleTenantPageResult(info: String?, result: String?) {
        // Uses the same check as init. For example, info "OK" with result "" posts Error, while
        // info "OK" with "<p>x</p>" posts that HTML.
        if (info == "OK" && !result.isNullOrEmpty()) {
            _htmlSource.postValue(result)
        } else {
            _screenStateLiveData.postValue(ScreenState.Error(context.getString(R.string.empty)))
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops any pending request, so no callback posts to this ViewModel after it is cleared.
        disposable?.dispose()
    }
}
