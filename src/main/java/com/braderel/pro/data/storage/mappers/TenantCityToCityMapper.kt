/*
 * Turns a tenant city list item into a City, converting its contacts first and then taking the
 * city's phone from them. Each contact gets the city's id and a fixed type constant in place of
 * its raw type string, and the last contact of the CALL_OFFICE type supplies the phone number.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.response.tenant.CityContactsResponse
import com.braderel.pro.data.network.response.tenant.CityListItem
import com.braderel.pro.data.storage.EntityMapper

class TenantCityToCityMapper : EntityMapper<CityListItem, City> {
    override fun responseToCached(item: CityListItem): City {
        val contacts = handleContacts(item.cityId, item.contacts)
        var callNumber = ""
        // Each match overwrites callNumber, so when several contacts map to CALL_OFFICE the last
        // one wins; with none, phone stays empty.
        contacts.forEach {
            if (it.type == "CALL_OFFICE") {
                callNumber = it.value
            }
        }
        // The reception area is stored in its toString form as the polygon.
        return City(
            cityId = item.cityId,
            cityName = item.cityName,
            lat = item.cityLat.toDouble(),
            lon = item.cityLon.toDouble(),
            currency = item.currency,
            phone = callNumber,
            contactList = contacts,
            polygon = item.cityReseptionArea.toString()
        )
    }

    /**
     * A null contact list gives an empty list rather than null.
     */
    private fun handleContacts(cityId: String, contactResponse: List<CityContactsResponse>?) =
        buildList {
            contactResponse?.forEach {
                add(
                    CityContact(
                        cityId = cityId,
                        name = it.name.orEmpty(),
                        type = handleContactType(it.type.orEmpty()),
                        value = it.value.orEmpty()
                    )
                )
            }
        }

    /**
     * Four known names get their own constants; any other value, including a missing type that
     * became "", maps to CALL_OFFICE, so "phone" and "" both end up as office-call contacts.
     */
    private fun handleContactType(type: String) = when (type) {
        "link" -> "CONTACT_TYPE_UNKNOWN_LINK"
        "telegram" -> "CONTACT_TYPE_UNKNOWN_TELEGRAM"
        "viber" -> "CONTACT_TYPE_UNKNOWN_VIBER"
        "whatsapp" -> "CONTACT_TYPE_UNKNOWN_WHATSAPP"
        else -> "CALL_OFFICE"

    }
}
