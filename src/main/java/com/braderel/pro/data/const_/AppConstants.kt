/*
 * Holds the app's shared constants in one object: preference key names, intent extra and argument
 * keys, request codes, UI state strings, location defaults, and permission and map-name arrays.
 * Every `const val` is a compile-time value that Kotlin copies into each caller, so changing one
 * needs callers to be rebuilt. The three arrays at the end are plain `val`s built once when the
 * object is first used. Several groups reuse the same string text, so values are only unique
 * inside their own group.
 */
package com.braderel.pro.data.const_

import android.Manifest
import com.braderel.pro.R

object  AppConstants {

    const val VERSION_CLIENT = "2.2.12"

    const val CONST_UUID = "android_uuid"
    const val CONST_UUID_IS_SAVED = "is_uuid_saved"
    const val CONST_DEVICE_TOKEN = "device_token"
    // BrowseActivity's page type for the feedback item: a URL page, as the taxi menu opens it.
    const val APP_FEEDBACK_PAGE = "web_view_request_url"
    const val CONST_IS_TOKEN_RECEIVED = "is_token_received"
    const val CONST_IS_TOKEN_SEND_TO_SERVER = "is_token_send_to_server"
    const val CONST_THEME = "theme"
    const val CONST_LANGUAGE = "lang"
    /**
     * Both prefixes end in "id=", so a package name appended directly gives a complete link. The
     * market scheme is handled by the Play Store app, while the https form also opens in a
     * browser.
     */
    const val GOOGLE_MARKET_PREFIX = "market://details?id="
    const val GOOGLE_PLAY_PREFIX =
        "https://play.google.com/store/apps/details?id="
    const val BROADCAST_FIREBASE_REGISTRATION = "registrationComplete"
    // Когда приходит ответ на запрос кода авторизации из смс
    const val BROADCAST_AUTH_SMS = "auth_broadcast_sms_code"

    const val TEMP_PHOTO_FOLDER = "Photo"
    /**
     * These dialog states are plain strings. FULLDIALOG_STATE_LOADING has the same text as
     * BOTTOM_BUTTON_STATE_LOADING, so a string comparison cannot tell which group a value came
     * from.
     */
    const val FULLDIALOG_STATE_HIDDEN = "HIDDEN"

    const val FULLDIALOG_STATE_LOADING = "LOADING"
    // Состояние предупреждения
    const val FULLDIALOG_STATE_WARNING = "WARNING"

    // Нормальное состояние кнопки
    const val BOTTOM_BUTTON_STATE_IDLE = "IDLE"

    const val BOTTOM_BUTTON_STATE_BLOCKED = "BLOCKED"

    const val BOTTOM_BUTTON_STATE_EMPTY_CART = "EMPTY_CART"
    const val BOTTOM_BUTTON_STATE_LOADING = "LOADING"

    // ************** Ключи для запросов location ******************
    const val MINIMUM_LOCATION_ACCURACY = 30.0f
    /**
     * These are fixed coordinates and a zoom written in code. They are separate from the
     * PREF_DEFAULT_LAT and PREF_DEFAULT_LON keys below, which are only names of stored entries.
     */
    const val DEFAULT_LAT = 55.7525246
    const val DEFAULT_LON = 37.6230531
    const val DEFAULT_ZOOM = 17.5f

    // ************** Идентификаторы для prefs
    const val PREF_CLOSED_ADDITIONAL_TEXT = "PREF_CLOSED_ADDITIONAL_TEXT"

    /**
     * Some key strings repeat the PREF_ prefix and others drop it, so the stored key can differ
     * from the constant's name. When tracing stored data, search by the string value, and keep the
     * text unchanged, or entries saved under the old key stop being found.
     */
    const val PREF_DONT_REQUEST_LOCATION = "DONT_REQUEST_LOCATION"
    const val PREF_LOCATION_RATIONALE_WAS_SHOWN = "LOCATION_RATIONALE_WAS_SHOWN"
    const val PREF_ADDRESS_SELECTION_WAS_SHOWN = "ADDRESS_SELECTION_WAS_SHOWN"
    const val PREF_LOCATION_WAS_ASKED = "LOCATION_WAS_ASKED"

    const val PREF_DEFAULT_CITY_ID = "PREF_DEFAULT_CITY_ID"
    const val PREF_DEFAULT_LAT = "PREF_DEFAULT_LAT"
    const val PREF_DEFAULT_LON = "PREF_DEFAULT_LON"
    const val PREF_DEFAULT_PROVIDER_ID = "PREF_DEFAULT_PROVIDER_ID"
    const val PREF_DEFAULT_PROVIDER_ADDRESS_ID = "PREF_DEFAULT_PROVIDER_ADDRESS_ID"
    const val PREF_DEFAULT_ADDRESS_IS_FILLED = "PREF_DEFAULT_ADDRESS_IS_FILLED"
    const val PREF_DEFAULT_ADDRESS_LABEL = "PREF_DEFAULT_ADDRESS_LABEL"

    const val PREF_DISABLE_UNAUTHORIZED_CLIENT = "DISABLE_UNAUTHORIZED_CLIENT"

    const val PREF_SHOW_BONUS_BUTTON = "SHOW_BONUS_BUTTON"
    const val PREF_SHOW_DELETE_PROFILE_BUTTON = "SHOW_DELETE_PROFILE_BUTTON"
    const val PREF_SHOW_COURIER_ON_THE_MAP = "PREF_SHOW_COURIER_ON_THE_MAP"
    const val PREF_SHOW_ORDER_CALENDAR =  "SHOW_ORDER_CALENDAR"
    const val PREF_SHOW_CALLS = "SHOW_CALL_BUTTON"
    const val PREF_SHOW_TAXI_FIRST_STEP = "SHOW_TAXI_FIRST_STEP"
    const val PREF_SHOW_ADDRESS_SELECT = "SHOW_ADDRESS_SELECT"


    const val PREF_REQUIRE_FILING_PROFILE = "REQUIRE_FILING_PROFILE"
    const val PREF_FILING_PROFILE_FIELDS = "FILING_PROFILE_FIELDS"
    const val PREF_SHOWING_PROFILE_FIELDS = "SHOWING_PROFILE_FIELDS"

    const val PREF_FIRST_SCREEN = "PREF_FIRST_SCREEN"
    const val PREF_YANDEX_METRICA = "PREF_YANDEX_METRICA"
    const val PREF_CARD_BINDING_ON_AUTHORIZATION_PAGE = "CARD_BINDING_ON_AUTHORIZATION_PAGE"
    const val PREF_SHOW_TAXIMETER_PRICE = "SHOW_TAXIMETER_PRICE"
    const val PREF_APP_WAS_INSTALLED = "PREF_APP_WAS_INSTALLED"

    const val PREF_RESENDING_SMS_VIA = "RESENDING_SMS_VIA"

    const val PREF_DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION = "DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION"
    const val PREF_TEXT_ON_ORDER_SCREEN = "TEXT_ON_ORDER_SCREEN"
    const val PREF_TEXT_INFO_ON_ORDER_SCREEN = "PREF_TEXT_INFO_ON_ORDER_SCREEN"
    const val PREF_DISPLAY_TRIPS = "DISPLAY_TRIPS"

    const val PREF_DISPLAY_TIPS = "DISPLAY_TIPS"
    const val PREF_DISPLAY_TIPS_VALUES = "TIPS_VALUES"
    const val PREF_ORDER_REJECT_CAUSES = "ORDER_REJECT_CAUSES"

    const val PREF_SEARCH_PRODUCT_HITNS = "SEARCH_PRODUCT_HITNS"
    const val PREF_GREETING_TITLE = "GREETING_TITLE"
    const val PREF_GREETING_TEXT = "GREETING_TEXT"
    const val PREF_DISPLAY_TERMINAL = "DISPLAY_CARD_TERMINAL"
    const val PREF_ITEMS_WITH_BADGES = "ITEMS_WITH_BADGES"
    const val PREF_DISPLAY_NEWS = "DISPLAY_NEWS"
    const val PREF_DISPLAY_CARGO_TRIPS = "DISPLAY_CARGO_TRIPS"

    // ************** Прочие константы *******
    const val BULLET = "•"
    /**
     * Puts two spaces on each side of the bullet, for joining items on one line.
     */
    const val BULLET_WRAPPED = "  •  "

    const val UNICODE_EM_DASH = "—"


    const val OFFER_CONFIDENTIAL ="OFFER_CONFIDENTIAL"
    const val OFFER_AGREEMENT ="OFFER_AGREEMENT"

    const val ACCURACY_GPSTRACKER_HIGH = 100
    const val ACCURACY_GPSTRACKER_MEDIUM = 102
    const val ACCURACY_GPSTRACKER_AUTO = 0
    /**
     * Both intervals are in milliseconds; the fastest interval, 1000, is half of the regular
     * interval, 2000.
     */
    const val UPDATE_INTERVAL_IN_MILLISECONDS = 2000L
    const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 1000L

    const val REQUEST_CODE_PERMISSION_CAMERA = 5705
    const val REQUEST_CODE_PHOTO_PICKER = 533
    const val REQUEST_CODE_MEDIA_LOCATION = 3350
    const val REQUEST_CODE_MANAGE_NETWORK_CONNECTIONS = 5251

    const val AP_SAVE_TARIFFS: String = "save_tariff"
    /**
     * The constant's name says payments, but its string says balances; code that matches on the
     * text must use "save_balances".
     */
    const val AP_SAVE_PAYMENTS: String = "save_balances"

    const val MAX_NUMBER_OF_CARS: Int = 10

    const val POINT_NUM_KEY = "point_num_key"
    const val POINT_LABEL_KEY = "point_label"
    const val POINT_IS_GPS_KEY = "point_is_gps"
    const val POINT_SHOW_CURRENT_LOCATION = "show_current_location"
    const val POINT_SHOW_MAP_SELECT = "show_map_selection"
    const val POINT_ORDER_ID = "point_order_id"




    const val NOTIFICATION_CHANNEL_ID = "client_notification"
    const val NOTIFICATION_CHANNEL_ID_CHAT = "client_chat_notification"
    /**
     * A fixed notification id: posting again under the same id replaces the notification already
     * shown instead of adding another.
     */
    const val NOTIFICATION_ID_CHAT = 1004

    // ---請求編號---

    const val  REQUEST_CODE_ACTIVITY_MAP = 2461

    const val  REQUEST_CODE_ACTIVITY_CHOOSE_CITY = 2465

    const val  REQUEST_CODE_ACTIVITY_LOGIN = 2320

    const val  REQUEST_CODE_PERMISSION_LOCATION = 5702

    /**
     * This request code is written in hex, unlike the decimal ones around it.
     */
    const val  REQUEST_CODE_PICK_CONTACT = 0xfde8

    const val EXTRA_SELECTED_ADDRESS = "selected_address"
    const val EXTRA_SELECTED_PROVIDER = "selected_provider_id"

    // -アクティビティ-
    const val ARG_SHOULD_REQUEST_CITY = "arg_do_not_require_city"
    const val ARG_SELECTED_TARIFF_GROUP = "arg_selected_tariff_group"
    const val ARG_IS_BACK_TO_MAIN = "arg_is_back_to_main"
    const val ARG_IS_BACK_TO_PROMO_ACTIVITY = "arg_is_back_to_promo_activity"
    const val ARG_FILING_REQUIRED = "arg_filing_required"
    const val  ARG_TARIFF_ID = "arg_tariff_id"
    const val  ARG_ENABLE_BONUS = "arg_enable_bonus"
    const val  ARG_ALLOW_BACK_ACTION = "arg_allow_back_action"
    const val  ARG_CHECKING_ORDER_STATUS_REQUIRED = "arg_checking_order_status_required"
    const val  FLAG_INSTANCE_STATE_LOCATION_SENSOR_LAUNCH = "FLAG_INSTANCE_STATE_LOCATION_SENSOR_LAUNCH"

    const val TYPE_CLIENT = "android"

    const val  USER_COORDS_KEY = "user_coords"

    /**
     * These request types are Strings, not Ints, so comparisons must be made against "1" and "2"
     * as text.
     */
    const val  CREATE_ORDER_REQUEST_TYPE_CREATE = "1"
    const val  CREATE_ORDER_REQUEST_TYPE_CHECK_OR_EDIT = "2"

    const val  REQUEST_CODE_ADD_PAYMENT = 5025
    const val  REQUEST_CODE_REFILL_PAYMENT = 5026
    const val  REQUEST_CODE_SELECT_OFFER_ORDER = 5027
    const val  REQUEST_CODE_REFILL_ORDER = 5033
    const val  REQUEST_CODE_COUNTRY_SELECTION = 5094

    const val NEWS_TYPE_BANNER = "banner"
    const val NEWS_TYPE_ARTICLE = "news"
    const val NEWS_TYPE_PROMO = "promo"
    const val NEWS_TYPE_FAKE_ARTICLE = "fake_news"

    const val SECTION_TYPE_PROMO = "promo_sections"

    /**
     * A non-breaking space, so text joined with it is not split across lines at that point.
     */
    const val  UNICODE_NBSP = "\u00A0"

    /**
     * These arrays are not `const`, because arrays cannot be compile-time constants. Each is one
     * shared, mutable instance, so writing to an element changes it for every reader.
     */
    val PERMISSION_ARRAY_STORAGE = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    /**
     * Read by index once, when the object is set up. Reordering PERMISSION_ARRAY_STORAGE changes
     * this value.
     */
    val READ_STORAGE_PERMISSION = PERMISSION_ARRAY_STORAGE[0]

    /**
     * Holds string resource ids, which are Ints, not text, so each entry must be resolved through
     * resources before display.
     */
    val NAMES_MAPS = arrayOf(
        R.string.map_google,
        R.string.map_google_hybrid,
        R.string.map_yandex,
        R.string.map_2gis,
        R.string.map_osm
    )

    /**
     * Requests fine and coarse location together, so one permission call covers both.
     */
    val PERMISSION_ARRAY_LOCATION = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    )
}
