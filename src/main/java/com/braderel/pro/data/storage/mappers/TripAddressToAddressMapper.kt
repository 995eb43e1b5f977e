/*
 * Copies a trip point's address text and coordinates into a new Address unchanged, with no
 * defaults for missing values; floor, intercom and use type are not set here.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.storage.EntityMapper

class TripAddressToAddressMapper : EntityMapper<TripPoint, Address> {
    override fun responseToCached(item: TripPoint) = Address().apply {
        label = item.label
        city = item.city
        street = item.street
        house = item.house
        housing = item.housing
        porch = item.porch
        apt = item.apt
        lat = item.lat
        lon = item.lon
        comment = item.comment
    }
}
