/*
 * Plain model of one trip leg between two points, with cost, busy seats, tariffs and addresses.
 * Equality and hashing depend only on the start and end point ids, so a segment matches its
 * reverse.
 */
package com.braderel.pro.data.model.trip

class Segment {
    var id: Long = 0
    var tripId = ""
    var segmentId = ""
    var segmentCost: Double = 0.0
    var startLabel = ""
    var endLabel = ""
    var busySeats = ""
    var tariffList= emptyList<TripTariff>()
    var addressList= emptyList<TripPoint>()
    var start: String? = null
    var end: String? = null

    constructor()

    constructor(start: TripPoint, end: TripPoint) {
        this.start = start.pointId
        this.end = end.pointId
        startLabel = start.label
        endLabel = end.label
    }

    /**
     * Leaves start and end null, so any two segments built here are equal and hash to 0 whatever
     * their labels.
     */
    constructor(startLabel: String, endLabel: String, seats: String){
        this.startLabel = startLabel
        this.endLabel = endLabel
        busySeats = seats
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Segment

        // Equal when the ends match directly or crosswise, so A→B equals B→A; cost, labels and
        // lists are ignored.
        if (!(start == other.start && end == other.end) && !(start == other.end && end == other.start)) return false

        return true
    }

    // Order-independent, since equals treats reversed segments as equal
    override fun hashCode(): Int {
        return (start?.hashCode() ?: 0) + (end?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "Segment(tripId='$tripId', segmentId='$segmentId', segmentCost=$segmentCost, startLabel='$startLabel', endLabel='$endLabel', seats='$busySeats', start=$start, end=$end, addressList=$addressList)"
    }


}
