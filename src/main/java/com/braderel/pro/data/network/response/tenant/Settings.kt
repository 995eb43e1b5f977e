package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

/**
 * The tenant's app settings. Flags arrive as "1"/"0" strings; the keys are the preference names
 * SettingsMapper stores them under.
 */
data class Settings(
    @SerializedName("CARD_BINDING_ON_AUTHORIZATION_PAGE")
    val cardBindingOnAuthorizationPage: String? = null,
    @SerializedName("DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION")
    val displayAdditionalText: String? = null,
    @SerializedName("TEXT_ON_ORDER_SCREEN")
    val textOnOrderScreen: String? = null,
    @SerializedName("DISPLAY_CARD_TERMINAL")
    val displayCardTerminal: String? = null,
    @SerializedName("TIPS_VALUES")
    val tipsValues: String? = null,
    @SerializedName("first_screen")
    val firstScreen: FirstScreenConfiguration? = null,
    @SerializedName("GREETING_TITLE")
    val greetingsTitle: String? = null,
    @SerializedName("GREETING_TEXT")
    val greetingsText: String? = null,
    @SerializedName("ITEMS_WITH_BADGES")
    val itemsWithBadges: String? = null,
    @SerializedName("ORDER_REJECT_CAUSES")
    val orderRejectCauses: String? = null,
    @SerializedName("SHOW_ADDRESS_SELECT")
    val showAddressSelection: String? = null,
    @SerializedName("SHOW_BONUS_BUTTON")
    val showBonusOnMapButton: String? = null,
    @SerializedName("SHOW_CALL_BUTTON")
    val showCallButton: String? = null,
    @SerializedName("SHOWING_PROFILE_FIELDS")
    val fieldsShowing: String? = null,
    @SerializedName("FILING_PROFILE_FIELDS")
    val fieldsFiling: String? = null,
    @SerializedName("RESENDING_SMS_VIA")
    val resendingSmsVia: String? = null,
    @SerializedName("SHOW_DELETE_PROFILE_BUTTON")
    val showDeleteProfile: String? = null,
    @SerializedName("DISABLE_UNAUTHORIZED_CLIENT")
    val disableUnauthorizedClient: String? = null,
    @SerializedName("SHOW_ORDER_CALENDAR")
    val showOrderCalendar: String? = null,
    @SerializedName("REQUIRE_FILING_PROFILE")
    val requireFilingProfile: String? = null,
    @SerializedName("DISPLAY_NEWS")
    val displayNews: String? = null,
    @SerializedName("DISPLAY_TRIPS")
    val displayTrips: String? = null,
    @SerializedName("DISPLAY_CARGO_TRIPS")
    val displayCargoTrips: String? = null,
    @SerializedName("DISPLAY_TIPS")
    val displayTips: String? = null,
    @SerializedName("TYPE_VIEW_ACTIVE_ORDER")
    val typeViewActiveOrder: String? = null,
    @SerializedName("SHOW_TAXIMETER_PRICE")
    val showTaximeterPrice: String? = null,
    @SerializedName("AUTO_FIND_FIRST_ADDRESS")
    val autoFindFirstAddress: String? = null,
    @SerializedName("SEARCH_PRODUCT_HINTS")
    val searchProductHints: List<String>? = null
)
