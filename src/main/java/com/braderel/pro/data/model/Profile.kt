package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The client's profile: one row kept locally, holding the identity, the chosen city, payment,
 * map and theme, and the credentials that sign every request (tenantId, apiKey, appId).
 */
@Entity(tableName = "profile")
data class Profile(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "uId")
    var id: Long = 0,
    var clientId: String = "",
    var name: String = "",
    var surname: String = "",
    var patronymic: String = "",
    var birth: String = "",
    var photo: String = "",
    var email: String = "",
    var passport: String = "",
    var gender: String = "",
    var phone: String = "",
    var phoneMask: String = "",
    @ColumnInfo(name = "countryName")
    var country: String = "",
    var countryCode: String = "",
    var language: String = "ru",
    @ColumnInfo(name = "selectedCityId")
    var cityId: String = "0",
    var balanceValue: String = "",
    @ColumnInfo(name = "currencySymbol")
    var balanceCurrency: String = "",
    var creditLimit: String = "",
    @ColumnInfo(name = "bonuses")
    var bonusValue: String = "0.00",
    var bonusId: Int = 0,
    var bonusUdsState: Int = 0,
    var paymentBonus: Int = 0,
    @ColumnInfo(name = "paymentId")
    var paymentType: String = "CASH",
    @ColumnInfo(name = "paymentPan")
    var pan: String = "",
    @ColumnInfo(name = "paymentCompany")
    var company: String = "",
    @ColumnInfo(name = "paymentType")
    var clientType: String = "base",
    var corpId: String = "",
    var corpInn: String = "",
    var corpName: String = "",
    var corpAddress: String = "",
    var authorized: Boolean = false,
    var map: Int = 1,
    @ColumnInfo(name = "theme")
    var themeId: Int = 0,
    var colorID: Long = 0,
    var calendar: Int = 0,
    var inaccuracy: Long = 0,
    var tenantId: String = "",
    var apiKey: String = "",
    var appId: String = ""
)
