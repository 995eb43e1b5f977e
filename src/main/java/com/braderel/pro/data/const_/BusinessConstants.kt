/*
 * Holds the string values the app compares against or sends for orders, payments, contact types,
 * screen blocks, profile fields, product data and badges. Most are compile-time `const` strings.
 * Some are comma-joined lists built from other constants by string templates, so the joined text
 * follows any change to a member. The groups used for membership checks are `val` arrays or lists,
 * because Kotlin allows `const` only for primitives and String. Those arrays are shared, writable
 * objects, so writing to an element changes it for every caller.
 */
package com.braderel.pro.data.const_

object BusinessConstants {
    const val STATUS_ASSIGNED = "car_assigned"
    const val STATUS_AT_PLACE = "car_at_place"
    const val STATUS_COMPLETED = "completed"
    const val STATUS_NEW = "new"
    const val STATUS_PRE = "pre_order"
    const val STATUS_REJECTED = "rejected"
    const val STATUS_EMPTY = "empty"
    const val STATUS_EXECUTING = "executing"
    const val STATUS_TEMP = "temp"

    /**
     * Status codes are strings, not numbers, so they match only the exact text: "114" matches, but
     * an Int 114 or "0114" does not.
     */
    const val STATUS_CODE_ASSIGNED_HARD = "114"
    const val STATUS_CODE_ASSIGNED_SOFT = "113"
    const val STATUS_CODE_CASHLESS_ERROR = "135"
    const val STATUS_CODE_COMPLETED = "37"
    const val STATUS_CODE_COMPLETED_NOT_PAID = "38"
    const val STATUS_CODE_EXECUTING = "36"
    const val STATUS_CODE_NEW = "1"
    const val STATUS_CODE_OUTDATED = "52"
    const val STATUS_CODE_REJECTED = "120"
    const val STATUS_CODE_WAIT_TOO_LONG = "123"
    const val STATUS_CODE_WAITING_PAYMENT = "110"
    const val STATUS_CODE_ORDER_FROZEN = "108"
    const val STATUS_CODE_ON_COMPLETION_WAITING = "136"

    /**
     * Holds the soft code first and then the hard one, so `contains` accepts either assigned
     * variant, "113" or "114".
     */
    val STATUS_CODE_ASSIGNED_ARRAY = arrayOf(STATUS_CODE_ASSIGNED_SOFT, STATUS_CODE_ASSIGNED_HARD)

    const val PAYMENT_BONUS = "BONUS"
    const val PAYMENT_CARD = "CARD"
    const val PAYMENT_CARD_TERMINAL = "CARD_TERMINAL"
    const val PAYMENT_CARD_TERMINAL_ON_RECEIVE = "CARD_TERMINAL_ON_RECEIVE"
    const val PAYMENT_CASH = "CASH"
    const val PAYMENT_CORPORATION = "CORP_BALANCE"
    const val PAYMENT_PERSONAL = "PERSONAL_ACCOUNT"
    const val PAYMENT_NOCASH = "NO_CASH"
    const val PAYMENT_INDEFINED = "INDEFINED"
    const val PAYMENT_TEMP_ADD_CARD = "TEMP_ADD_CARD"
    const val PAYMENT_TEMP_CARD_BINDING_ON_CREATION = "TEMP_CARD_BINDING_ON_CREATION"

    const val PAYMENT_STATUS_PAID = "PAID"
    const val PAYMENT_STATUS_NOT_PAID = "NOT_PAID"

    /**
     * Collects the undefined method and the two TEMP card values, so one `contains` check finds
     * any of them.
     */
    val PAYMENT_FAKE_ARRAY =
        arrayOf(PAYMENT_INDEFINED, PAYMENT_TEMP_ADD_CARD, PAYMENT_TEMP_CARD_BINDING_ON_CREATION)
    /**
     * Holds only CARD, CORP_BALANCE and PERSONAL_ACCOUNT. For example, "NO_CASH", "CARD_TERMINAL"
     * and "BONUS" all give false in a `contains` check.
     */
    val PAYMENT_CASHLESS_ARRAY = arrayOf(PAYMENT_CARD, PAYMENT_CORPORATION, PAYMENT_PERSONAL)

    const val ORDER_TYPE_BOAT = "BOAT"
    const val ORDER_TYPE_SHOP = "SHOP"
    const val ORDER_TYPE_TAXI = "TAXI"
    const val ORDER_TYPE_TAXI_OFFERED = "TAXI_OFFERED"
    const val ORDER_TYPE_TRIP = "TRIP"

    /**
     * Expands to "completed,executing,rejected,car_assigned,car_at_place,new", with commas and no
     * spaces. It is STR_STATUSES_ALL without pre_order, in a different order.
     */
    const val STR_STATUSES_WITHOUT_PRE =
        "$STATUS_COMPLETED,$STATUS_EXECUTING,$STATUS_REJECTED,${STATUS_ASSIGNED},${STATUS_AT_PLACE},$STATUS_NEW"

    /**
     * Leaves out completed and rejected but, unlike the STATUSES_EXECUTING array, includes
     * pre_order.
     */
    const val STR_STATUSES_EXECUTING =
        "$STATUS_EXECUTING,${STATUS_PRE},${STATUS_ASSIGNED},${STATUS_AT_PLACE},$STATUS_NEW"

    const val STR_STATUSES_ALL =
        "$STATUS_COMPLETED,$STATUS_EXECUTING,$STATUS_PRE,$STATUS_REJECTED,$STATUS_ASSIGNED,$STATUS_AT_PLACE,$STATUS_NEW"

    const val CONTACT_TYPE_DRIVER = "CALL_DRIVER"
    const val CONTACT_TYPE_OFFICE = "CALL_OFFICE"
    const val CONTACT_TYPE_DRIVER_BY_ATS = "CALL_DRIVER_BY_ATS"
    const val CONTACT_TYPE_UNKNOWN_WHATSAPP = "CONTACT_TYPE_UNKNOWN_WHATSAPP"
    const val CONTACT_TYPE_UNKNOWN_TELEGRAM = "CONTACT_TYPE_UNKNOWN_TELEGRAM"
    const val CONTACT_TYPE_UNKNOWN_VIBER = "CONTACT_TYPE_UNKNOWN_VIBER"
    const val CONTACT_TYPE_UNKNOWN_LINK = "CONTACT_TYPE_UNKNOWN_LINK"

    /**
     * Holds only the WhatsApp, Telegram and Viber types. CONTACT_TYPE_UNKNOWN_LINK and the three
     * CALL_ types are not in it.
     */
    val CONTACT_TYPE_WRITABLE =
        arrayOf(CONTACT_TYPE_UNKNOWN_WHATSAPP, CONTACT_TYPE_UNKNOWN_TELEGRAM, CONTACT_TYPE_UNKNOWN_VIBER)

    const val WEB_PAGE_TYPE_URL = "web_view_request_url"
    const val WEB_PAGE_TYPE_REQUEST_SOURCE = "web_view_request_source"
    const val WEB_PAGE_CARD = "web_view_card"

    const val TRIP_TYPE_PASSENGER = "TYPE_PASSENGER"
    const val TRIP_TYPE_CARGO = "TYPE_CARGO"

    /**
     * Some values repeat across groups: "catalog" and "badge" are also first-screen blocks, "new"
     * is both a status and a badge, and "BONUS" is both a payment and a bonus type. A string alone
     * therefore says nothing about its group, so compare it only against the group it came from.
     */
    const val PRODUCT_TYPE_CATALOG = "catalog"
    const val PRODUCT_TYPE_BADGE = "badge"
    const val PRODUCT_TYPE_OFFER = "offer"

    const val FIRST_SCREEN_BLOCK_PROMO = "promo"
    const val FIRST_SCREEN_BLOCK_BADGE = "badge"
    const val FIRST_SCREEN_BLOCK_STORIES = "stories"
    const val FIRST_SCREEN_BLOCK_PROVIDERS = "providers"
    const val FIRST_SCREEN_BLOCK_SPECIALIZATION = "specialization"
    const val FIRST_SCREEN_BLOCK_SALE_ITEMS = "sale_items"
    const val FIRST_SCREEN_BLOCK_CATALOG = "catalog"
    const val FIRST_SCREEN_BLOCK_PROMO_SECTIONS = "promo_sections"
    const val FIRST_SCREEN_BLOCK_NEWS = "news"
    const val FIRST_SCREEN_BLOCK_SEARCH = "search"

    const val DELIVERY_TYPE_DELIVERY = "delivery"
    const val DELIVERY_TYPE_INSIDE = "inside"
    const val DELIVERY_TYPE_PICKUP = "pickup"

    /**
     * The catalog kind sends "items", not "catalog", so it differs from PRODUCT_TYPE_CATALOG and
     * FIRST_SCREEN_BLOCK_CATALOG.
     */
    const val PROVIDER_CATALOG_TYPE_CATALOG = "items"
    const val PROVIDER_CATALOG_TYPE_SECTION = "section"
    const val PROVIDER_CATALOG_TYPE_SALE_ITEMS = "sale_items"
    const val PROVIDER_CATALOG_TYPE_AGGREGATOR = "aggregator"

    const val BONUS_PAYMENT_TYPE_BONUS = "BONUS"
    const val BONUS_PAYMENT_TYPE_PERCENT = "PERCENT"

    const val BONUS_PAYMENT_METHOD_PARTIAL = "PARTIAL"
    const val BONUS_PAYMENT_METHOD_FULL = "FULL"

    const val OFFER_STATUS_ACCEPT = "accept"
    const val OFFER_STATUS_REJECT = "reject"

    const val PROFILE_FIELD_NAME = "name"
    const val PROFILE_FIELD_LASTNAME = "last_name"
    const val PROFILE_FIELD_EMAIL = "email"
    const val PROFILE_FIELD_BIRTHDAY = "birthday"
    const val PROFILE_FIELD_CLIENT_ID = "client_id"
    const val PROFILE_FIELD_SEND_ORDER_REPORT = "send_order_report"

    const val TARIFF_ADDRESS_TWO_POINTS = "two_points"
    const val TARIFF_ADDRESS_ONE_REQUIRED = "one_required"
    const val TARIFF_ADDRESS_ONE_ONLY = "one_only"

    const val ADDRESS_TYPE_HOUSE = "house"
    const val ADDRESS_TYPE_PUBLIC_PLACE = "public_place"

    const val BADGE_NEW = "new"
    const val BADGE_POPULAR = "popular"
    const val BADGE_HALAL = "halal"
    const val BADGE_SPICY = "spicy"
    const val BADGE_VEGETARIAN = "vegetarian"

    const val CLIENT_TYPE_BASE = "base"
    const val CLIENT_TYPE_COMPANY = "company"

    /**
     * Expands to "delivery,inside,pickup". The self variant on the next line holds only "pickup".
     */
    const val STR_DELIVERY_TYPES_ALL = "$DELIVERY_TYPE_DELIVERY,$DELIVERY_TYPE_INSIDE,$DELIVERY_TYPE_PICKUP"
    const val STR_DELIVERY_TYPES_SELF = "$DELIVERY_TYPE_PICKUP"

    const val PRODUCT_DESCRIPTION_MEASURE_KG = "kg"
    const val PRODUCT_DESCRIPTION_MEASURE_GRAM = "gram"
    const val PRODUCT_DESCRIPTION_MEASURE_PIECE = "piece"
    const val PRODUCT_DESCRIPTION_MEASURE_LITER = "liter"
    const val PRODUCT_DESCRIPTION_MEASURE_MG = "mg"
    const val PRODUCT_DESCRIPTION_MEASURE_ML = "ml"

    const val PREF_FIRST_SCREEN_MAP = "map"
    const val PREF_FIRST_SCREEN_SHOP = "shop"

    const val CATALOG_IMAGE_FORMAT_RECTANGLE = "rectangle"
    const val CATALOG_IMAGE_FORMAT_SQUARE = "square"

    const val CUTLERY = "cutlery"

    /**
     * Has the same members, in the same order, as STATUSES_EXECUTING_WITH_DRIVER.
     */
    val STATUS_GROUP_ATS_AVAILABLE_ARRAY = arrayOf(STATUS_ASSIGNED, STATUS_AT_PLACE, STATUS_EXECUTING)
    /**
     * Unlike its neighbours this is an ArrayList, so elements can be added or removed at runtime,
     * and that change is seen by every user.
     */
    val STATUS_GROUP_WITH_RIPPLE = arrayListOf(STATUS_TEMP, STATUS_NEW)
    val STATUSES_BEFORE_EXECUTING = arrayOf(STATUS_PRE, STATUS_NEW, STATUS_ASSIGNED)
    /**
     * Contains new but not pre_order, while STATUSES_BEFORE_EXECUTING holds both. So pre_order
     * counts as before executing but not as executing.
     */
    val STATUSES_EXECUTING = arrayOf(STATUS_NEW, STATUS_ASSIGNED, STATUS_AT_PLACE, STATUS_EXECUTING)
    val STATUSES_EXECUTING_WITH_DRIVER = arrayOf(STATUS_ASSIGNED, STATUS_AT_PLACE, STATUS_EXECUTING)
    val STATUSES_FINISHED = arrayOf(STATUS_COMPLETED, STATUS_REJECTED)
    /**
     * Mixes new and pre_order with the finished completed and rejected. It leaves out assigned,
     * at-place and executing.
     */
    val STATUSES_NOT_EXECUTING_BUT_ON_SERVER = arrayOf(STATUS_NEW, BusinessConstants.STATUS_COMPLETED, STATUS_REJECTED, STATUS_PRE)
    /**
     * The order here is new, popular, spicy, halal, vegetarian, which is not the order of the
     * declarations above.
     */
    val BADGE_DEFAULT_ARRAY = arrayOf(BADGE_NEW, BADGE_POPULAR, BADGE_SPICY, BADGE_HALAL, BADGE_VEGETARIAN)
}
