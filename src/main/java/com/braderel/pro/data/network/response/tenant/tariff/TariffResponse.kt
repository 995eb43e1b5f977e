/*
 * Describes one tariff as Gson reads it from a server response. It carries nested city and track
 * areas, price-offer options, bonus data, quantitative info and a list of extra options. JSON keys
 * come from each @SerializedName. Properties without one (city, description, type, companies,
 * logo, track) are matched by their own names. The class holds no logic, so callers only read the
 * fields after Gson fills them.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

/**
 * Every constructor parameter has a default, so Kotlin also emits a no-argument constructor, and
 * keys missing from the JSON keep these defaults. Some values stay as raw text, such as
 * minPreOrderTime with its "0.00" default. isPrepaymentRequired and isBonus are Int rather than
 * Boolean. providerId is the only property callers can reassign.
 */
class TariffResponse(
    @SerializedName("tariff_id")
    val tariffId: String = "",
    @SerializedName("tariff_link")
    val tariffLink: String? = null,
    @SerializedName("tariff_link_url")
    val tariffLinkUrl: String? = null,
    @SerializedName("delivery_calculation_type")
    val deliveryCalculationType: String? = null,
    @SerializedName("require_prepayment")
    val isPrepaymentRequired: Int? = null,
    val city: TariffArea? = null,
    @SerializedName("logo_thumb")
    val logoThumb: String? = null,
    @SerializedName("tariff_name")
    val tariffName: String? = null,
    @SerializedName("tariff_type")
    val tariffType: String? = null,
    @SerializedName("for_shop")
    val forShop: String? = null,
    @SerializedName("client_can_offer_price_info")
    val canOfferPriceOptions: ClientCanOfferPrice? = null,
    @SerializedName("address_count")
    val addressCount: String? = null,
    @SerializedName("min_pre_order_time")
    val minPreOrderTime: String = "0.00",
    val description: String? = null,
    @SerializedName("additional_options")
    val additionalOptions: List<TariffOptionResponse> = emptyList(),
    @SerializedName("bonus_data")
    val bonusData: BonusDataResponse? = null,
    @SerializedName("step_by_step")
    val stepByStepOrder: Int = 0,
    @SerializedName("client_type")
    val clientType: List<String> = emptyList(),
    val type: String? = null,
    val companies: List<String> = emptyList(),
    @SerializedName("car_class_id")
    val carClassId: Int? = null,
    @SerializedName("tariff_group_id")
    val tariffGroupId: String? = null,
    @SerializedName("is_bonus")
    val isBonus: Int = 0,
    @SerializedName("provider_id")
    var providerId: String? = "0",
    val logo: String? = null,
    val track: TariffArea? = null,
    @SerializedName("quantitative_info")
    val quantitativeInfo: TariffQuantitativeInfo? = null,
    @SerializedName("position_id")
    val positionId: Int? = null,
    @SerializedName("city_id")
    val cityId: String = ""
)
