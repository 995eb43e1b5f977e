package com.braderel.pro

/**
 * Build-flavour parameters: the maps, themes and languages the client offers, and the switches of
 * the client-specific flavours.
 *
 * The flavour switches are var so that one build can run each flavour's path.
 */
object AppParams {

    /**
     * Map codes of MapFactory: 1 Google, 2 Google hybrid, 3 Yandex, 4 2GIS, 5 OSM. Indexed in
     * parallel with AppConstants.NAMES_MAPS.
     */
    val ALL_MAPS = listOf(1, 2, 3, 4, 5)

    /**
     * The maps the user can choose from, a subset of ALL_MAPS. The first is the default when
     * Google (1) is not among them.
     */
    val MAPS = listOf(1, 2, 3, 4, 5)

    /**
     * Theme style ids; the first is the default when AppThemeDef is not among them.
     */
    val THEMES = listOf(R.style.AppThemeDef, R.style.AppThemeDark)

    /**
     * Language tags shown in the settings, in this order.
     */
    val LANGUAGES = listOf("ru", "en")

    /**
     * The languages of LANGUAGES this build supports.
     */
    val SUPPORT_LANG = listOf("ru", "en")

    /**
     * Profile filling goes to ProfileFillingActivity, and orders take company_id from the
     * profile's corpId.
     */
    var isTasi = false

    /**
     * Pre-orders always allowed, 10 days ahead, and the time interval id is sent as chosen.
     */
    var isMirSushi = false

    /**
     * Cars and docks on the map are drawn with the boat icon.
     */
    var isZavolga = false
}
