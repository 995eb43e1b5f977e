/*
 * Declares the contract for the user profile, the country list, payment types and cards, in groups
 * marked Database, Network and UTILS. The UTILS setters each change one or a few profile values,
 * addressed by a Long profile id. Network results come either as a returned RequestResult or
 * through a RequestCallbackListener; the card operations use the listener.
 * updateProfileOrganizationRequest and deleteAccount return a nullable RequestResult, so their
 * callers must handle null as well as the result itself.
 */
package com.braderel.pro.data.repository.profile

import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.UpdateExternalData
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.ClientBalancesResponse
import com.braderel.pro.data.network.response.ClientProfileResponse
import com.braderel.pro.data.network.response.PromoCodeResponse
import com.braderel.pro.data.network.response.profile.UpdateProfileResponse
import com.braderel.pro.data.network.response.profile.delete_profile.DeleteProfileResponse
import com.braderel.pro.data.repository.BaseRepository

interface ProfileRepository: BaseRepository {
    /* Database */
    fun getCountryList(): List<Country>
    /**
     * Returns every country matching the code as a list. getCountryByCode below returns one
     * country or null.
     */
    fun getCountryListByCode(code: String): List<Country>
    fun getCountryByCode(code: String): Country?
    fun saveCountryList()
    /**
     * Reports through a Boolean whether the country list has been saved, alongside
     * saveCountryList.
     */
    fun countryListIsSaved(): Boolean
    /**
     * Blocking read. getProfileAsync and getProfileInitial are its suspend counterparts; only
     * getProfileInitial returns null when there is no profile.
     */
    fun getProfile(): Profile
    suspend fun getProfileAsync(): Profile
    suspend fun getProfileInitial(): Profile?

    suspend fun resetProfile(value: Boolean): Profile?

    fun selectProfilePayment(profile: Profile, payment: PaymentType): Profile
    fun handlePaymentResponse(profile: Profile): Profile?
    fun getPaymentList(): List<PaymentType>
    fun deletePaymentList()
    suspend fun deletePaymentListAsync()
    fun deletePaymentCardList()
    /**
     * Returns a Long, while deletePayment and getPayment look payments up by a String id.
     */
    suspend fun insertPaymentType(payment: PaymentType): Long
    fun deletePayment(paymentId: String)
    fun getPayment(paymentId: String): PaymentType?
    fun getPaymentByType(paymentType: String): PaymentType?
    fun setupPayment(profile: Profile): Profile?
    fun updateProfile(profile: Profile): Int
    suspend fun updateProfileAsync(profile: Profile)
    fun deleteProfile(profile: Profile)
    fun insertProfile(profile: Profile): Long
    /* Network */
    suspend fun pingRequest(profile: Profile)
    suspend fun getProfileRequest(profile: Profile): RequestResult<ClientProfileResponse>
    suspend fun getActivePromocode(profile: Profile): RequestResult<PromoCodeResponse>
    /**
     * All three organization fields are nullable, and so is the returned RequestResult.
     */
    suspend fun updateProfileOrganizationRequest(
        profile: Profile,
        address: String?,
        inn: String?,
        name: String?
    ): RequestResult<UpdateProfileResponse>?
    suspend fun deleteAccount(profile: Profile): RequestResult<DeleteProfileResponse>?
    fun checkCardBinding(profile: Profile, orderId: String, listener: RequestCallbackListener)
    fun createCardRequest(profile: Profile, listener: RequestCallbackListener)
    fun getCardList(profile: Profile, listener: RequestCallbackListener)
    fun deleteCard(profile: Profile, pan: String, listener: RequestCallbackListener)
    /**
     * Both this request and handleBalanceResult take the same nullable updateExternalData. A
     * ClientBalancesResponse from this call fits the response parameter there, and
     * handleBalanceResult returns the payment types as a list.
     */
    suspend fun clientBalanceRequest(profile: Profile, updateExternalData: UpdateExternalData?): RequestResult<ClientBalancesResponse>
    /**
     * Accepts a null updateExternalData.
     */
    suspend fun handleBalanceResult(
        profile: Profile, updateExternalData: UpdateExternalData?,
        response: ClientBalancesResponse
    ): List<PaymentType>
    /* UTILS */
    fun setProfilePhoneMask(profileId: Long, phoneMask: String)
    fun setProfilePhone(profileId: Long, phone: String)
    fun setProfileCityData(profileId: Long, cityId: String, currency: String)
    /**
     * All three payment values are non-null Strings, unlike addPaymentType below, where only id is
     * required.
     */
    fun setProfilePayment(profileId: Long, paymentType: String, pan: String, company: String)
    fun setBonusValue(profileId: Long, value: String)
    fun setProfileTheme(profileId: Long, theme: Int)
    fun setProfileInaccuracy(profileId: Long, inaccuracy: Long)
    fun setProfileCityId(profileId: Long, cityId: String)
    /**
     * Sets the phone mask together with the country name and code in one call.
     */
    fun setProfilePhoneAndCountryData(
        profileId: Long, phoneMask: String, country: String,
        countryCode: String
    )

    /**
     * company, value and currency default to null, so a call can give only id and type.
     */
    fun addPaymentType(
        id: String,
        type: String?,
        company: String? = null,
        value: String? = null,
        currency: String? = null
    )
}
