/*
 * Applies a tenant Settings response to local state by writing flags and texts into preferences,
 * keeping the card-terminal payment type in step with the profile, and rebuilding the stored
 * first-screen configuration. Most flags are saved as booleans that are true only when the field
 * is exactly "1", while other fields are saved as raw text, some with fallbacks. The screen tables
 * are cleared before the new rows are inserted, so each call replaces the previous configuration.
 */
package com.braderel.pro.data.storage.mappers.tenant

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig
import com.braderel.pro.data.network.response.tenant.Settings
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.CollectionHelper

class SettingsMapper(val preferencesHelper: PreferencesHelper,
                     val profileRepository: ProfileRepository,
                     val tenantRepository: TenantRepository): EntityMapper<Settings, Unit> {
    override fun responseToCached(item: Settings) {
        preferencesHelper.setPref("CARD_BINDING_ON_AUTHORIZATION_PAGE", item.cardBindingOnAuthorizationPage == "1")
        preferencesHelper.setPref("DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION", item.displayAdditionalText == "1")
        preferencesHelper.setPref("TEXT_ON_ORDER_SCREEN", item.textOnOrderScreen == "1")
        // The same field is saved twice: as a flag that is true only for "1" just above, and here
        // as its raw text.
        preferencesHelper.saveText("PREF_TEXT_INFO_ON_ORDER_SCREEN", item.textOnOrderScreen)
        preferencesHelper.setPref("DISPLAY_CARD_TERMINAL", item.displayCardTerminal == "1")
        // Each call either adds or deletes the card-terminal payment type, so the profile's
        // payment list follows the latest setting.
        if (item.displayCardTerminal == "1")
            profileRepository.addPaymentType("CARD_TERMINAL", "CARD_TERMINAL", null, null, null)
        else profileRepository.deletePayment("CARD_TERMINAL")


        preferencesHelper.saveText("TIPS_VALUES", item.tipsValues ?: "")
        // With no first screen in the response, the screen type falls back to "map".
        preferencesHelper.saveText("PREF_FIRST_SCREEN", item.firstScreen?.screenType ?: "map")
        preferencesHelper.saveText("GREETING_TITLE", item.greetingsTitle)
        preferencesHelper.saveText("GREETING_TEXT", item.greetingsText)
        preferencesHelper.saveText("ITEMS_WITH_BADGES", item.itemsWithBadges)

        preferencesHelper.saveText("ORDER_REJECT_CAUSES", item.orderRejectCauses)
        // These three are stored as text, with "0" when absent, not as boolean flags.
        preferencesHelper.saveText("SHOW_ADDRESS_SELECT", item.showAddressSelection ?: "0")
        preferencesHelper.saveText("SHOW_BONUS_BUTTON", item.showBonusOnMapButton ?: "0")
        preferencesHelper.saveText("SHOW_CALL_BUTTON", item.showCallButton ?: "0")
        preferencesHelper.saveText("SHOWING_PROFILE_FIELDS", item.fieldsShowing)
        preferencesHelper.saveText("FILING_PROFILE_FIELDS", item.fieldsFiling)
        preferencesHelper.saveText("RESENDING_SMS_VIA", item.resendingSmsVia)

        preferencesHelper.saveText("SHOW_DELETE_PROFILE_BUTTON", item.showDeleteProfile)
        preferencesHelper.setPref("DISABLE_UNAUTHORIZED_CLIENT", item.disableUnauthorizedClient == "1")
        preferencesHelper.setPref("SHOW_ORDER_CALENDAR", item.showOrderCalendar == "1")

        preferencesHelper.setPref("REQUIRE_FILING_PROFILE", item.requireFilingProfile == "1")
        preferencesHelper.setPref("DISPLAY_NEWS", item.displayNews == "1")
        preferencesHelper.setPref("DISPLAY_TRIPS", item.displayTrips == "1")
        preferencesHelper.setPref("DISPLAY_CARGO_TRIPS", item.displayCargoTrips == "1")
        preferencesHelper.setPref("DISPLAY_TIPS", item.displayTips == "1")
        // True only for the exact value "with_courier_on_map"; null or any other value gives
        // false.
        preferencesHelper.setPref("PREF_SHOW_COURIER_ON_THE_MAP", item.typeViewActiveOrder == "with_courier_on_map")
        preferencesHelper.setPref("SHOW_TAXIMETER_PRICE", item.showTaximeterPrice == "1")
        preferencesHelper.setPref("SHOW_TAXI_FIRST_STEP", item.autoFindFirstAddress == "1")

        // Hints are written only when present, so a missing list leaves the earlier saved value in
        // place.
        item.searchProductHints?.let {
            preferencesHelper.saveText("SEARCH_PRODUCT_HITNS", CollectionHelper.convertListToString(it, false))
        }

        // The clearing runs even when firstScreen is null, which leaves no screen configuration
        // stored at all.
        tenantRepository.clearBlockList()
        tenantRepository.clearScreenCityList()
        tenantRepository.clearScreenConfigList()
        tenantRepository.deleteProviderBannerList()
        item.firstScreen?.let {
            // Counter for sort positions: the blocks get 0, 1, 2… in response order, and it is
            // reset to 0 before the cities.
            var orSet = 0
            // The returned value becomes configId for the blocks and cities below, linking them to
            // this screen.
            val screen = tenantRepository.insertScreenConfig(ScreenConfig(screenType = it.screenType))
            val appConfig = AppConfig().apply { config = ScreenConfig(it.screenType).also { c -> c.id = screen } }
            it.blocks.forEach {
                tenantRepository.insertBlock(ScreenBlock(configId = screen,
                    type = it.type,
                    view = if (it.type == "badge") it.badgeId else it.view,
                    sort = orSet++).also { b -> appConfig.blockList += b })
            }

            orSet = 0
            it.city?.forEach {
                tenantRepository.insertScreenCity(ScreenCity(configId = screen,
                    cityId = it.cityId,
                    tariffId = it.tariffId,
                    tariffName = it.tariffName ?: "",
                    providerId = it.providerId,
                    sort = orSet++).also { c -> appConfig.cityList += c })
            }
            // The app config's city is the first listed city, or "" when the list is missing or
            // empty.
            appConfig.cityId = appConfig.cityList.firstOrNull()?.cityId ?: ""
            tenantRepository.insertAppConfig(appConfig)
        }
    }
}
