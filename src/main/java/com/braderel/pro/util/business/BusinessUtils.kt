/*
 * Translates order, product, payment, currency and language codes into localized strings,
 * drawables or resource ids. It also builds one-line address text and picks the main screen to
 * launch. It is a stateless object: each method is a lookup or string build that reads resources
 * through the given Context. Most lookups fall back to a default (cash, pickup, unknown text, 0 or
 * the raw code) for null or unrecognised input rather than throwing.
 */
package com.braderel.pro.util.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.other.DeliveryType
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.ui.main.provider.MainProviderActivity
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.util.HashMD5
import com.braderel.pro.util.ui.getDrawableCompat

object BusinessUtils {

    /**
     * True only for statuses listed in STATUSES_BEFORE_EXECUTING.
     */
    fun checkIfCanRejectOrder(status: String): Boolean {
        return BusinessConstants.STATUSES_BEFORE_EXECUTING.contains(status)
    }

    fun getMainScreenIntent(context: Context, preferencesHelper: PreferencesHelper): Intent {
        // Only the stored value "shop" opens the provider screen. Any other value, including a
        // missing one, opens the taxi screen.
        return if (preferencesHelper.getText("PREF_FIRST_SCREEN") == "shop")
            Intent(context, MainProviderActivity::class.java)
        else
            Intent(context, MainTaxiActivity::class.java)
    }

    /**
     * Null or unrecognised delivery codes get the generic unknown string.
     */
    fun getDeliveryDescription(context: Context, status: String?): String {
        return when (status) {
            "delivery" -> context.getString(R.string.shop_type_courier)
            "pickup" -> context.getString(R.string.delivery_type_pickup)
            "inside" -> context.getString(R.string.delivery_type_inside)
            else -> context.getString(R.string.unknown)
        }
    }

    /**
     * Produces the codes read by getDeliveryDescription. Every DeliveryType other than DELIVERY
     * and INSIDE, including any added later, maps to "pickup".
     */
    fun getDeliveryTypeString(type: DeliveryType): String {
        return when (type) {
            DeliveryType.DELIVERY -> "delivery"
            DeliveryType.INSIDE -> "inside"
            else -> "pickup"
        }
    }

    /**
     * Returns a resource id, not text. Null or unknown measures map to the empty_string resource,
     * so the result can always be passed to getString.
     */
    fun getProductDescriptionMeasureTextRes(measure: String?): Int {
        return when (measure) {
            "gram" -> R.string.product_descr_measure_gram
            "kg" -> R.string.product_descr_measure_kg
            "mg" -> R.string.product_descr_measure_mg
            "piece" -> R.string.product_descr_measure_piece
            "liter" -> R.string.product_descr_measure_liter
            "ml" -> R.string.product_descr_measure_ml
            else -> R.string.empty_string
        }
    }

    /**
     * A null product or badge becomes "" and falls through to the else branch, which returns "".
     * Unknown badges are returned unchanged as raw text.
     */
    fun getProductBadgeDescription(context: Context, product: Product?): String {
        return when (product?.badge ?: "") {
            "popular" -> context.getString(R.string.product_view_holder_badge_popular)
            "new" -> context.getString(R.string.product_view_holder_badge_new)
            "vegetarian" -> context.getString(R.string.product_view_holder_badge_vegetarian)
            "halal" -> context.getString(R.string.product_view_holder_badge_halal)
            "spicy" -> context.getString(R.string.product_view_holder_badge_spicy)
            else -> product?.badge ?: ""
        }
    }

    /**
     * Unknown badges give 0, which Android treats as no resource.
     */
    fun getProductBadgeDrawable(badge: String): Int {
        return when (badge) {
            "popular" -> R.drawable.delivery_badge_hit
            "new" -> R.drawable.delivery_badge_new
            "vegetarian" -> R.drawable.delivery_badge_vegan
            "halal" -> R.drawable.delivery_badge_halal
            "spicy" -> R.drawable.delivery_badge_hot
            else -> 0
        }
    }

    /**
     * The hash input is the seven fields concatenated in this fixed order with no separators. lat
     * and lon use their default string form, so formatting differences change the hash.
     */
    @SuppressLint("DefaultLocale")
    fun addressHashString(address: Address): String {
        return HashMD5.getHash("${address.position}${address.city}${address.street}${address.house}${address.label}${address.lat}${address.lon}")
    }

    /**
     * Builds a single comma-separated line for a trip point. Housing, porch and apartment each get
     * a short localized prefix placed directly before the value. The apartment is always included
     * here, unlike the BaseAddress overload.
     */
    fun parseAddress(context: Context, point: TripPoint): String {
        val stringBuilder = StringBuilder()

        // An exception while appending city and street is printed and skipped. The remaining parts
        // are still appended after whatever text was already built.
        try {
            if (point.city.isNotEmpty()) {
                stringBuilder
                    .append(point.city)
                    .append(", ")
                    .append(point.street)
            } else {
                stringBuilder.append(point.street)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // Empty parts are left out entirely, so no stray commas appear. For example, city "A",
        // street "B" and only house "5" give "A, B, 5".
        if (point.house.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(point.house)

        if (point.housing.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(context.getString(R.string.short_housing))
                .append(point.housing)

        if (point.porch.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(context.getString(R.string.short_porch))
                .append(point.porch)

        if (point.apt.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(context.getString(R.string.short_apt))
                .append(point.apt)

        return stringBuilder.toString()
    }

    /**
     * The flags choose which parts appear. The apartment is off by default and exists only on the
     * Address subtype.
     */
    fun parseAddress(context: Context, address: BaseAddress, withCity: Boolean = true, withHouse: Boolean = true,
                     withHousing: Boolean = true, withPorch: Boolean = true, withApt: Boolean = false): String {
        val stringBuilder = StringBuilder()

        // An Address whose refinement is "public_place" shows its city even when withCity is
        // false. A trailing ", " is always added after the city, ahead of the street or label.
        if (address.city.isNotEmpty() && (withCity || address is Address && address.refinement == "public_place")) {
            stringBuilder
                .append(address.city)
                .append(", ")
        }

        // When there is no street, the label stands in for it. If both are empty, only the city
        // prefix, if any, remains.
        stringBuilder.append(if (address.street.isEmpty()) address.label else address.street)

        if (withHouse && address.house.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(address.house)

        if (withHousing && address.housing.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(context.getString(R.string.short_housing))
                .append(address.housing)

        if (withPorch && address.porch.isNotEmpty())
            stringBuilder
                .append(", ")
                .append(context.getString(R.string.short_porch))
                .append(address.porch)

        if (withApt) {
            if (address is Address && address.apt.isNotEmpty())
                stringBuilder
                    .append(", ")
                    .append(context.getString(R.string.short_apt))
                    .append(address.apt)
        }

        return stringBuilder.toString()
    }

    /**
     * CARD and NO_CASH share the card icon. Null and every unlisted code get the cash icon.
     */
    fun getPaymentIcon(context: Context, payment: String?): Drawable {
        return when (payment){
            "CARD" -> context.getDrawableCompat(R.drawable.payment_card)
            "NO_CASH" -> context.getDrawableCompat(R.drawable.payment_card)
            "CARD_TERMINAL" -> context.getDrawableCompat(R.drawable.payment_terminal)
            "CORP_BALANCE" -> context.getDrawableCompat(R.drawable.payment_corp_balance)
            "PERSONAL_ACCOUNT" -> context.getDrawableCompat(R.drawable.payment_personal_account)
            else -> context.getDrawableCompat(R.drawable.payment_cash)
        }
    }

    /**
     * Backs getPaymentIconMini. TEMP_CARD_BINDING_ON_CREATION is not listed here, so it falls to
     * the cash icon.
     */
    @DrawableRes
    private fun getPaymentIconMiniResource(payment: String?): Int {
        return when (payment){
            "PERSONAL_ACCOUNT" -> R.drawable.payment_mini_personal
            "CARD_TERMINAL", "CARD_TERMINAL_ON_RECEIVE" -> R.drawable.payment_mini_terminal
            "CORP_BALANCE" -> R.drawable.payment_mini_corp
            "CARD", "NO_CASH" -> R.drawable.payment_mini_card
            "TEMP_ADD_CARD" -> R.drawable.payment_mini_card_add
            else -> R.drawable.payment_mini_cash
        }
    }

    /**
     * The checkable selector set mirrors the mini icons. It also maps
     * TEMP_CARD_BINDING_ON_CREATION to the add-card selector.
     */
    @DrawableRes
    fun getPaymentIconMiniResourceCheckable(payment: String?): Int {
        return when (payment){
            "PERSONAL_ACCOUNT" -> R.drawable.selector_payment_type_mini_personal
            "CARD_TERMINAL", "CARD_TERMINAL_ON_RECEIVE" -> R.drawable.selector_payment_type_mini_terminal
            "CORP_BALANCE" -> R.drawable.selector_payment_type_mini_corp
            "CARD", "NO_CASH" -> R.drawable.selector_payment_type_mini_card
            "TEMP_ADD_CARD" -> R.drawable.selector_payment_type_mini_card_add
            "TEMP_CARD_BINDING_ON_CREATION" -> R.drawable.selector_payment_type_mini_card_add
            else -> R.drawable.selector_payment_type_mini_cash
        }
    }

    fun getPaymentIconMini(context: Context, payment: String?): Drawable {
        return context.getDrawableCompat(getPaymentIconMiniResource(payment))
    }

    /**
     * The fake-payment check runs first, so codes in PAYMENT_FAKE_ARRAY never reach the branches
     * below. With withFakeCards false, every fake code shows the generic select prompt.
     */
    fun getPaymentLabel(context: Context, payment: String?, withFakeCards: Boolean = true, profile: Profile? = null): String {
        return when {
            BusinessConstants.PAYMENT_FAKE_ARRAY.contains(payment) -> {
                when {
                    (payment == "TEMP_ADD_CARD") && withFakeCards -> context.getString(R.string.payment_new_card)
                    (payment == "TEMP_CARD_BINDING_ON_CREATION") && withFakeCards -> context.getString(R.string.payment_card_online)
                    else -> context.getString(R.string.payment_type_select)
                }
            }

            // When a profile with a non-empty pan is supplied, the stored card number is shown
            // instead of the generic card label.
            payment == "CARD" || payment == "NO_CASH" -> {
                if (profile != null && profile.pan.isNotEmpty())
                    profile.pan
                else
                    context.getString(R.string.payment_type_card)
            }

            payment == "BONUS" -> context.getString(R.string.payment_type_bonuses)
            payment == "CARD_TERMINAL" -> context.getString(R.string.payment_type_terminal)
            payment == "CARD_TERMINAL_ON_RECEIVE" -> context.getString(R.string.payment_type_terminal_delivery)
            payment == "CORP_BALANCE" -> context.getString(R.string.payment_type_corp)
            payment == "PERSONAL_ACCOUNT" -> context.getString(R.string.payment_type_account)

            else -> context.getString(R.string.payment_type_cash)
        }
    }

    /**
     * Unlisted currency codes are returned unchanged, so the raw code is shown in place of a
     * symbol.
     */
    fun getCurrencySymbol(context: Context, currency: String): String {
        return when (currency) {
            "RUB" -> context.getString(R.string.currency_rubble)
            "USD" -> context.getString(R.string.currency_dollar)
            "EUR" -> context.getString(R.string.currency_eur)
            else -> currency
        }
    }

    /**
     * Takes two-letter language codes. Null or unlisted codes get the unknown-item error string.
     */
    fun getLanguageLabel(context: Context, language: String?) = when (language) {
        "az" -> context.getString(R.string.language_azerbaijani)
        "ky" -> context.getString(R.string.language_kyrgyz)
        "en" -> context.getString(R.string.language_english)
        "ru" -> context.getString(R.string.language_russian)
        "uk" -> context.getString(R.string.language_ukrainian)
        "hy" -> context.getString(R.string.language_armenian)
        "kk" -> context.getString(R.string.language_kazakh)
        "uz" -> context.getString(R.string.language_uzbek)
        "sq" -> context.getString(R.string.language_albanian)
        "tr" -> context.getString(R.string.language_turkish)
        "fi" -> context.getString(R.string.language_finnish)
        "pl" -> context.getString(R.string.language_polish)
        else -> context.getString(R.string.error_unknown_item)
    }

}
