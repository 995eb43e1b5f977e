package com.braderel.pro.data.model.tariff

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "TariffEntity")
data class Tariff(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
) : IHasId {
    @ColumnInfo(name = "city_id")
    var cityId: String = ""
    var tariffId: String = ""
    @Deprecated("Use tariffType")
    var tariffLink: String = ""
    var tariffLinkUrl: String = ""
    var tariffName: String = ""
    var tariffIcon: String = ""
    var tariffIconMini: String = ""
    var tariffType = TARIFF_TYPE_CURRENT
    var description: String = ""
    var addressCount = "one_required"
    var bonus: Boolean = false
    var positionId = "0"
    @ColumnInfo(name = "tariff_group_id")
    var tariffGroupId = ""
    var minPreOrderTime = 0.0
    var clientTypes: String = ""
    /** Список ID компаний, на которые действует тариф */
    var clientCompanies: String = ""
    var providerId = "0"
    @Deprecated("Use tariffType")
    var forShop: Boolean = false
    var allowOfferPrice: Boolean = false
    var unitPrice: Double = 0.0
    /** Способ расчёта стоимости: CALCULATION_BY_ROUTE или CALCULATION_BY_COST */
    var deliveryCalcType = CALCULATION_BY_COST
    var isFix: Boolean = false
    var unitTitle: String = ""
    var unitName: String = ""
    var prepaymentRequired: Boolean = false
    /** Создавать заказ пошагово */
    var stepByStepCreation: Boolean = false
    var predvPrice: String? = null
    var summaryCostNoDiscount: String? = null
    /** Шаг изменения цены редактируемого тарифа */
    var offerPriceStep: String? = null
    /** Ограничение на цену изменяемого тарифа */
    var offerPriceReduction: String? = null

    @Ignore
    var bonusData: BonusData? = null

    @Ignore
    var optionList: List<TariffOption> = emptyList()

    @Transient
    var isSelected: Boolean = false
    var carClassId: Int = 0
    @Transient
    var sort: Int = 0

    /**
     * Leaves every other field at its initializer; createFakeInstance uses this to build a
     * placeholder.
     */
    constructor(tariffType: String) : this() {
        this.tariffType = tariffType
    }

    /**
     * Fields without a parameter here, such as clientTypes, unitPrice, isFix and predvPrice, keep
     * their initializers and must be set separately.
     */
    constructor(
        cityId: String, tariffId: String, tariffLink: String, tariffLinkUrl: String, type: String,
        name: String, icon: String, iconMini: String, description: String, bonus: Boolean,
        positionId: String, groupId: String, minPreOrderTime: Double, providerId: String,
        isForShop: Boolean, canOfferPrice: Boolean, addressCount: String, deliveryCalculationType: String,
        prepaymentRequired: Boolean, stepByStepCreation: Boolean, optionList: List<TariffOption>
    ) : this() {
        this.cityId = cityId
        this.tariffId = tariffId
        this.tariffLink = tariffLink
        this.tariffLinkUrl = tariffLinkUrl
        this.tariffType = type
        this.tariffName = name
        this.tariffIcon = icon
        this.tariffIconMini = iconMini
        this.description = description
        this.addressCount = addressCount
        this.bonus = bonus
        this.positionId = positionId
        this.tariffGroupId = groupId
        this.minPreOrderTime = minPreOrderTime
        this.providerId = providerId
        this.forShop = isForShop
        this.allowOfferPrice = canOfferPrice
        this.deliveryCalcType = deliveryCalculationType
        this.prepaymentRequired = prepaymentRequired
        this.stepByStepCreation = stepByStepCreation
        this.optionList = optionList
    }

    /**
     * Joins the two values with a comma, so tariffId "7" and name "Eco" give "7,Eco".
     */
    override val uniqueId: String get() {
        return tariffId + "," + tariffName
    }

    /**
     * Concatenates the fields into one string before hashing, so a null predvPrice contributes the
     * text "null", and toggling isSelected changes the result while equals stays the same.
     */
    override fun uniqueValue(): Int {
        return (tariffType + tariffName + predvPrice + isFix + summaryCostNoDiscount + isSelected).hashCode()
    }

    /**
     * Unlike the generated copy(), which carries over only id, this copies the body properties
     * too; Gson skips isSelected and sort as transient, so in the copy they keep their initializer
     * values.
     */
    fun deepCopy(): Tariff {
        return Gson().fromJson(Gson().toJson(this), Tariff::class.java)
    }

    override fun toString(): String {
        return "Tariff(tariffName=$tariffName, type=$tariffType, selected=$isSelected, predvPrice=$predvPrice"
    }

    /**
     * Compares only the database id, so any two unsaved tariffs with id 0 are equal to one another
     * whatever their content.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Tariff) return false
        return id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {

        var TARIFF_TYPE_CURRENT = "CURRENT"
        var TARIFF_TYPE_TAXI = "TYPE_TAXI"
        var TARIFF_TYPE_FAKE = "TYPE_FAKE"
        var TARIFF_TYPE_SHOP = "TYPE_SHOP"
        var TARIFF_TYPE_EXCEPTIONS = "EXCEPTIONS"
        var TARIFF_TYPE_LINK = "TYPE_LINK"
        var TARIFF_TYPE_BOAT = "TYPE_BOAT"
        var TARIFF_TYPE_CARGO = "CARGO_TAXI"
        var TARIFF_TYPE_QUANTITATIVE = "TYPE_QUANTITATIVE"
        var TARIFF_TYPE_PRICE_OFFERING = "TYPE_PRICE_OFFERING"

        var CALCULATION_BY_ROUTE = "BY_ROUTE"
        var CALCULATION_BY_COST = "BY_ORDER_COST"

        /**
         * Возвращает тариф-заглушку с типом TARIFF_TYPE_FAKE
         */
        fun createFakeInstance() = Tariff(TARIFF_TYPE_FAKE)
    }
}
