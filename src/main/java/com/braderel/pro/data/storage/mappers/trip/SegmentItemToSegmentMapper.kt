/*
 * Turns one network segment into a stored Segment. It copies ids, labels and busy seats, parses
 * the text cost, and rebuilds each tariff as a TripTariff with blank or zero defaults.
 */
package com.braderel.pro.data.storage.mappers.trip

import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.TripTariff
import com.braderel.pro.data.network.response.trip.SegmentsItem
import com.braderel.pro.data.storage.EntityMapper

class SegmentItemToSegmentMapper: EntityMapper<SegmentsItem, Segment> {
    override fun responseToCached(item: SegmentsItem): Segment {

        return Segment().apply {
            segmentId = item.segmentId
            start = item.startPointId
            end = item.endPointId
            endLabel = item.endPointLabel
            startLabel = item.startPointLabel
            busySeats = item.numberOfBusySeats
            // Cost text that is not a number, such as "abc", becomes 0.0 instead of throwing.
            segmentCost = item.cost.toDoubleOrNull() ?: 0.0
            // A null tariff list gives an empty list, and each tariff's cost stays text that
            // defaults to "0".
            tariffList = item.tariffs?.map {
                TripTariff(
                    tariffId = it.id,
                    cost = it.cost ?: "0",
                    name = it.name ?: "",
                    description = it.description ?: ""
                )
            } ?: emptyList()
        }
    }
}
