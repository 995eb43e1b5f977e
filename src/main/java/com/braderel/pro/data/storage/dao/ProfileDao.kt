/*
 * Room data access for the user profile, its stored payment methods and a country list. Profile
 * columns are changed one field or one small group at a time by uId, so callers need not read and
 * rewrite the whole row; setProfileCityData wraps two of those updates in a transaction. Payment
 * and country rows are read, replaced or cleared as whole tables or by key.
 */
package com.braderel.pro.data.storage.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile

@Dao
abstract class ProfileDao {
    //region Insert\Edit\Remove

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProfile(profile: Profile): Long

    /**
     * UPDATE OR IGNORE by primary key: returns 1 when the row is rewritten and 0 when it is
     * missing or the change would break a constraint.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProfile(profile: Profile): Int

    /**
     * Not a suspend function, so it blocks its caller exactly as updateProfile does.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProfileAsync(profile: Profile): Int

    @Delete
    abstract fun deleteProfile(profile: Profile): Int

    //endregion Insert\Edit\Remove

    //region Get

    @Query("SELECT * FROM profile WHERE uId = :id")
    abstract fun getProfileById(id: Int): Profile?

    @Query("SELECT * FROM profile")
    abstract fun getProfile(): Profile?

    @Query("SELECT * FROM profile")
    abstract suspend fun getProfileAsync(): Profile?

    @Query("SELECT * FROM profile")
    abstract suspend fun getProfileInitial(): Profile?

    //endregion Get

    //region Set

    @Query("UPDATE profile SET phoneMask = :phoneMask WHERE uId = :profileId")
    abstract fun setProfilePhoneMask(profileId: Long, phoneMask: String?)

    @Query("UPDATE profile SET phone = :phone WHERE uId = :profileId")
    abstract fun setProfilePhone(profileId: Long, phone: String)

    /**
     * Writes all three columns in one statement; a null argument stores NULL rather than keeping
     * the old value.
     */
    @Query("UPDATE profile SET phoneMask = :phoneMask, countryName = :country, countryCode = :countryCode WHERE uId = :profileId")
    abstract fun setProfilePhoneAndCountryData(
        profileId: Long,
        phoneMask: String?,
        country: String?,
        countryCode: String?
    )

    @Query("UPDATE profile SET selectedCityId = :cityId WHERE uId = :profileId")
    abstract fun setProfileCityId(profileId: Long, cityId: String?)

    /**
     * Both updates commit together or not at all, so the city id and the currency symbol cannot be
     * left out of step.
     */
    @Transaction
    open fun setProfileCityData(profileId: Long, cityId: String, currency: String) {
        setProfileCityId(profileId, cityId)
        setProfileCurrency(profileId, currency)
    }

    @Query("UPDATE profile SET currencySymbol = :currency WHERE uId = :profileId")
    abstract fun setProfileCurrency(profileId: Long, currency: String?)

    /**
     * Columns are not matched by name: paymentType is written to paymentId and type to
     * paymentType, with pan and company stored alongside.
     */
    @Query("UPDATE profile SET paymentId = :paymentType, paymentPan = :pan, paymentCompany = :company, paymentType = :type WHERE uId = :profileId")
    abstract fun setProfilePayment(
        profileId: Long,
        paymentType: String?,
        pan: String?,
        company: String?,
        type: String?
    )

    @Query("UPDATE profile SET theme = :theme WHERE uId = :profileId")
    abstract fun setProfileTheme(profileId: Long, theme: Int)

    @Query("UPDATE profile SET inaccuracy = :inaccuracy WHERE uId = :profileId")
    abstract fun setProfileInaccuracy(profileId: Long, inaccuracy: Long)

    @Query("UPDATE profile SET bonuses = :value WHERE uId = :profileId")
    abstract fun setBonusValue(profileId: Long, value: String?)

    //endregion Set

    //region Payment

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertPayment(payment: PaymentType): Long

    @Update
    abstract fun updatePayment(payment: PaymentType)

    /**
     * Looks up by the payment's uId, which is a String here.
     */
    @Query("SELECT * FROM payment WHERE uId = :paymentId")
    abstract fun getPayment(paymentId: String?): PaymentType?

    @Query("SELECT * FROM payment WHERE paymentType = :paymentType LIMIT 1")
    abstract fun getPaymentByType(paymentType: String?): PaymentType?

    @Query("SELECT * FROM payment")
    abstract fun getPaymentList(): List<PaymentType>

    /**
     * Removes only the card rows: paymentType compares without case, so 'CARD' matches. Every other payment row stays.
     */
    @Query("DELETE FROM payment WHERE paymentType = 'card'")
    abstract fun deletePaymentCardList()

    @Query("DELETE FROM payment")
    abstract fun deletePaymentList()

    /**
     * Same statement as deletePaymentList, for coroutine callers.
     */
    @Query("DELETE FROM payment")
    abstract suspend fun deletePaymentListAsync()

    /**
     * Deletes the row with this uId whatever its paymentType, not only card rows; a null id
     * deletes nothing.
     */
    @Query("DELETE FROM payment WHERE uId = :paymentId")
    abstract fun deletePaymentCard(paymentId: String?)

    //endregion Payment

    //region Country

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCountry(country: Country): Long

    /**
     * Returns the first row when several countries share a code; getCountryListByCode returns them
     * all.
     */
    @Query("SELECT * FROM country WHERE code = :code")
    abstract fun getCountryByCode(code: String): Country?

    @Query("SELECT * FROM country")
    abstract fun getCountryList(): List<Country>

    @Query("SELECT * FROM country WHERE code = :code")
    abstract fun getCountryListByCode(code: String): List<Country>

    /**
     * True when at least one row has a non-empty id; rows whose id is NULL or empty do not count,
     * so a table holding only such rows reads as empty.
     */
    @Query("SELECT EXISTS (SELECT * FROM country WHERE id != '')")
    abstract fun hasCountry(): Boolean

    //endregion Country
}
