/*
 * Copies a trip point's address text and coordinates into a new BaseAddress unchanged, with no
 * defaults; the apartment number is not carried over, unlike in TripAddressToAddressMapper.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.storage.EntityMapper

class TripAddressToPointMapper : EntityMapper<TripPoint, BaseAddress> {
    override fun responseToCached(item: TripPoint) = BaseAddress().apply {
        label = item.label
        city = item.city
        street = item.street
        house = item.house
        housing = item.housing
        porch = item.porch
        lat = item.lat
        lon = item.lon
        comment = item.comment
    }
}
