/*
 * Room data-access object for cached tenant data: tariffs with their car models, bonus data,
 * groups and options, cities and contacts, app config, referrals, news and screen configuration.
 * Many reads and deletes come as a blocking method plus a suspend twin running the same SQL.
 * Inserts use REPLACE where new data should overwrite, and IGNORE where a returned -1 tells the
 * caller the key already exists; upsertTariffGroup and upsertNews build insert-or-update on that
 * -1. Car-model selection is per-tariff state in the is_checked column, and option selection is
 * the selected_count column.
 */
package com.braderel.pro.data.storage.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig

/**
 * Abstract rather than an interface so Room generates the annotated bodies while the concrete
 * upsert helpers and the open transaction method call them on the same instance.
 */
@Dao
abstract class TenantDao {
    // Tariff
    @Query("SELECT * FROM TariffEntity WHERE id = :tariffId")
    abstract fun getTariff(tariffId: String): Tariff?

    @Query("SELECT * FROM TariffEntity WHERE id = :tariffId")
    abstract suspend fun getTariffAsync(tariffId: String): Tariff?

    @Query("SELECT * FROM TariffEntity ORDER BY id")
    abstract fun getTariffList(): List<Tariff>

    @Query("SELECT * FROM TariffEntity ORDER BY id")
    abstract suspend fun getTariffListAsync(): List<Tariff>

    @Query("SELECT * FROM TariffEntity WHERE tariff_group_id = :groupId ORDER BY id")
    abstract fun getTariffListOfGroup(groupId: String): List<Tariff>

    /**
     * REPLACE removes any row with the same primary key before inserting, so a key clash never
     * yields -1 here.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTariff(tariff: Tariff): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTariffAsync(tariff: Tariff)

    @Update
    abstract fun updateTariff(tariff: Tariff)

    @Delete
    abstract fun deleteTariff(tariff: Tariff)

    @Delete
    abstract suspend fun deleteTariffAsync(tariff: Tariff)

    @Query("SELECT * FROM CarModelEntity WHERE tariff_id = :tariffId")
    abstract fun getModelList(tariffId: String): List<CarModel>

    @Query("SELECT * FROM CarModelEntity WHERE id = :modelId")
    abstract fun getCarModel(modelId: String): CarModel?

    @Query("UPDATE CarModelEntity SET is_checked = :checked WHERE tariff_id = :tariffId and id = :modelId")
    abstract fun setCarModelSelectedState(tariffId: String, modelId: String, checked: Boolean)

    /**
     * Clears selection for one tariff's models only; resetAllCheckedCarModelList clears it for
     * every tariff.
     */
    @Query("UPDATE CarModelEntity SET is_checked = 0 WHERE tariff_id = :tariffId")
    abstract fun resetCheckedCarModelList(tariffId: String)

    @Query("UPDATE CarModelEntity SET is_checked = 0")
    abstract fun resetAllCheckedCarModelList()

    /**
     * Returns exactly the rows marked by setCarModelSelectedState for this tariff; empty if none
     * are checked.
     */
    @Query("SELECT * FROM CarModelEntity WHERE tariff_id = :tariffId AND is_checked = 1")
    abstract fun getCheckedModelList(tariffId: String): List<CarModel>

    /**
     * IGNORE leaves an existing row untouched, so re-inserting a known model keeps its current
     * is_checked value.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertCarModel(carModel: CarModel)

    @Query("DELETE FROM TariffEntity")
    abstract fun deleteTariffList()

    @Query("DELETE FROM TariffEntity")
    abstract suspend fun deleteTariffListAsync()

    /**
     * Suspend despite lacking the Async suffix, so it must be called from a coroutine.
     */
    @Query("DELETE FROM CarModelEntity")
    abstract suspend fun deleteModelList()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(tariffList: List<Tariff>)

    /**
     * Null when the tariff has no bonus row.
     */
    @Query("SELECT * FROM BonusDataEntity WHERE tariff_id = :tariffId")
    abstract fun getBonusData(tariffId: String): BonusData?

    @Query("SELECT * FROM BonusDataEntity WHERE tariff_id = :tariffId")
    abstract suspend fun getBonusDataAsync(tariffId: String): BonusData?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertBonusData(bonusData: BonusData): Long

    /**
     * Returns -1 when a row with the same key exists; the existing row is kept and the caller must
     * use updateBonusData to change it.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertBonusDataAsync(bonusData: BonusData): Long

    @Update
    abstract fun updateBonusData(bonusData: BonusData)

    @Delete
    abstract fun deleteBonusData(bonusData: BonusData)

    @Query("DELETE FROM BonusDataEntity")
    abstract suspend fun deleteBonusDataListAsync()

    @Query("DELETE FROM BonusDataEntity")
    abstract fun deleteBonusDataList()



    /**
     * Two overloads bind either a Long or a String to the same id lookup.
     */
    @Query("SELECT * FROM TariffGroupEntity WHERE id = :groupId")
    abstract fun getTariffGroup(groupId: Long): TariffGroup?

    @Query("SELECT * FROM TariffGroupEntity WHERE id = :groupId")
    abstract fun getTariffGroup(groupId: String): TariffGroup?

    @Query("SELECT * FROM TariffGroupEntity ORDER BY sort")
    abstract fun getTariffGroupList(): List<TariffGroup>

    /**
     * The -1 this returns on a key clash is what upsertTariffGroup tests.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertTariffGroup(tariffGroup: TariffGroup): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTariffGroupList(groupList: List<TariffGroup>)

    @Update
    abstract fun updateTariffGroup(tariffGroup: TariffGroup)

    /**
     * Insert first; a new group gets its row id and nothing else runs, while an existing id
     * returns -1 and the group is updated in place, keeping the row rather than replacing it.
     */
    fun upsertTariffGroup(tariffGroup: TariffGroup) {
        val id = insertTariffGroup(tariffGroup)
        if (id == -1L) updateTariffGroup(tariffGroup)
    }

    @Query("DELETE FROM TariffGroupEntity")
    abstract fun deleteTariffGroupList()

    @Delete
    abstract fun deleteTariffGroup(tariffGroup: TariffGroup)

    @Query("DELETE FROM TariffGroupEntity WHERE id = :groupId")
    abstract fun deleteTariffGroup(groupId: Long)

    @Query("DELETE FROM TariffGroupEntity WHERE id = :groupId")
    abstract fun deleteTariffGroup(groupId: String)


    /**
     * Returns the tariff's own options plus every mandatory option of any tariff; mandatory desc
     * puts mandatory rows (1) before the rest (0), then sort orders within each part.
     */
    @Query("SELECT * FROM TariffOptionEntity WHERE tariff_id = :tariffId or mandatory = 1 ORDER BY mandatory desc, sort")
    abstract fun getTariffOptionList(tariffId: String): List<TariffOption>

    @Query("SELECT * FROM TariffOptionEntity WHERE tariff_id = :tariffId or mandatory = 1 ORDER BY mandatory desc, sort")
    abstract suspend fun getTariffOptionListAsync(tariffId: String): List<TariffOption>

    @Query("SELECT * FROM TariffOptionEntity ORDER BY sort")
    abstract fun getTariffOptionList(): List<TariffOption>

    @Query("SELECT * FROM TariffOptionEntity ORDER BY sort")
    abstract suspend fun getTariffOptionListAsync(): List<TariffOption>

    // Selected or generated leaf options of the tariff, plus mandatory options
    @Query("SELECT * FROM TariffOptionEntity WHERE tariff_id = :tariffId and (selected_count > 0 and read_access = 1 OR children_ids = '' AND is_generated) or mandatory = 1 ORDER BY sort")
    abstract fun getSelectedTariffOptionList(tariffId: String): List<TariffOption>

    /**
     * Sets the count getSelectedTariffOptionList filters on: with 0, an option of the tariff stays
     * in that list only if it is a generated leaf or mandatory.
     */
    @Query("UPDATE TariffOptionEntity SET selected_count = :count WHERE id = :optionId")
    abstract fun setTariffOptionSelectedCount(optionId: Long, count: Int)

    /**
     * REPLACE overwrites the whole row, including selected_count, with the values in the passed
     * object.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertTariffOption(option: TariffOption)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTariffOptionAsync(option: TariffOption)


    /**
     * Suspend although named without Async.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTariffOptionList(optionList: List<TariffOption>)


    @Delete
    abstract fun deleteOption(option: TariffOption)

    @Query("DELETE FROM TariffOptionEntity")
    abstract fun deleteTariffOptionList()

    @Query("DELETE FROM TariffOptionEntity")
    abstract suspend fun deleteTariffOptionListAsync()









    /**
     * At most one contact per city and contactType is returned; null when none exists.
     */
    @Query("SELECT * FROM CityContactEntity WHERE city_id = :cityId AND contactType = :type")
    abstract fun getCityContact(cityId: String, type: String): CityContact?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertCityContact(contact: CityContact)

    @Query("SELECT * FROM CityContactEntity WHERE city_id = :cityId")
    abstract fun getCityContactList(cityId: String): List<CityContact>

    /**
     * The only method here that clears CityEntity's contacts table.
     */
    @Query("DELETE FROM CityContactEntity")
    abstract fun deleteCityContactList()

    /**
     * Runs as one Room transaction, so if any insert throws, the earlier city delete is rolled
     * back as well.
     */
    @Transaction
    open suspend fun insertCityAndContactsTransaction(cityList: List<City>): Boolean {
        // Removes all cities so ones missing from cityList disappear; contacts are not deleted
        // here and stay until deleteCityContactList is called.
        deleteCityList()

        for (city in cityList) {
            // REPLACE, so a city id appearing twice in cityList keeps the later entry.
            insertCity(city)
            for (contact in city.contactList) {
                // Contacts also go in with REPLACE, overwriting stored contacts that share a key.
                insertCityContact(contact)
            }
        }

        // Always true when it returns; a failure surfaces as an exception instead.
        return true
    }

    /**
     * Suspend, which is why the transaction method calling it is suspend too.
     */
    @Query("DELETE FROM CityEntity")
    abstract suspend fun deleteCityList()

    /**
     * Suspend twin of getAppConfig; either returns null while the table is empty.
     */
    @Query("SELECT * FROM AppConfigEntity")
    abstract suspend fun appConfig(): AppConfig?

    @Query("SELECT * FROM AppConfigEntity")
    abstract fun getAppConfig(): AppConfig?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAppConfig(config: AppConfig)

    @Query("SELECT * FROM CityEntity WHERE id = :cityId")
    abstract fun getCity(cityId: String): City?

    @Query("SELECT * FROM CityEntity WHERE id = (SELECT city_id FROM AppConfigEntity LIMIT 1)")
    abstract fun getFirstCity(): City?

    @Query("SELECT * FROM CityEntity")
    abstract fun getCityList(): List<City>

    @Query("SELECT * FROM CityEntity")
    abstract suspend fun getCityListAsync(): List<City>

    /**
     * Tariffs of one city, in no guaranteed order, unlike getTariffList.
     */
    @Query("SELECT * FROM TariffEntity WHERE city_id = :cityId")
    abstract fun getCityTariffList(cityId: String): List<Tariff>

    @Update
    abstract fun updateCity(city: City)

    /**
     * Suspend so insertCityAndContactsTransaction can call it; returns the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertCity(city: City): Long

    // Referral

    @Query("SELECT * FROM ReferralEntity WHERE id = :referralId")
    abstract fun getReferral(referralId: String): Referral?

    @Query("SELECT * FROM ReferralEntity WHERE city_id = :cityId")
    abstract fun getReferralByCity(cityId: String): Referral?

    @Query("SELECT * FROM ReferralEntity")
    abstract fun getReferralList(): List<Referral>

    /**
     * REPLACE, so an existing referral with the same key is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertReferral(referral: Referral): Long

    @Update
    abstract fun updateReferral(referral: Referral)

    @Query("DELETE FROM ReferralEntity WHERE id = :referralId")
    abstract fun deleteReferral(referralId: String)

    @Query("DELETE FROM ReferralEntity")
    abstract fun deleteReferralList()

    @Query("SELECT * FROM NewsEntity WHERE id = :newsId")
    abstract fun getNews(newsId: String): News?

    @Query("SELECT * FROM NewsEntity ORDER BY date DESC")
    abstract fun getNewsList(): List<News>

    /**
     * IGNORE returns -1 for a news id already stored, which upsertNews relies on.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertNews(news: News): Long

    @Update
    abstract fun updateNews(news: News)

    /**
     * Same insert-then-update pattern as upsertTariffGroup: new news is inserted, known news is
     * updated in place.
     */
    fun upsertNews(news: News){
        val id = insertNews(news)
        if (id == -1L ) updateNews(news)
    }

    @Delete
    abstract fun deleteNews(news: News)

    @Query("DELETE FROM NewsEntity WHERE id = :newsId")
    abstract fun deleteNews(newsId: String)

    /**
     * Deletes only rows whose is_push column is true; other news stays.
     */
    @Query("DELETE FROM NewsEntity WHERE is_push")
    abstract suspend fun deleteNewsList()

    /**
     * Empties AppConfigEntity, after which getAppConfig returns null and getFirstCity has no
     * city_id to match.
     */
    @Query("DELETE FROM AppConfigEntity")
    abstract fun deleteProviderBannerList()




    @Query("SELECT * FROM ScreenConfig WHERE id = :id")
    abstract fun getScreenConfig(id: Long): ScreenConfig?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertScreenConfig(config: ScreenConfig): Long

    @Query("DELETE FROM ScreenConfig")
    abstract fun clearScreenConfigList()

    /**
     * Returns a single row; if several share the config_id, only one of them comes back.
     */
    @Query("SELECT * FROM ScreenCity WHERE config_id = :configId")
    abstract fun getScreenCity(configId: String): ScreenCity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertScreenCity(city: ScreenCity): Long

    @Query("DELETE FROM ScreenCity")
    abstract fun clearScreenCityList()

    /**
     * Same single-row behaviour as getScreenCity for blocks of a config.
     */
    @Query("SELECT * FROM ScreenBlock WHERE config_id = :configId")
    abstract fun getBlock(configId: String): ScreenBlock?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertBlock(block: ScreenBlock): Long

    @Query("DELETE FROM ScreenBlock")
    abstract fun clearBlockList()
}
