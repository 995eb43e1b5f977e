/*
 * Holds one worker's offer on an order, with the worker's identity, name parts, rating, car,
 * price, distance and timing counters.
 */
package com.braderel.pro.data.model.order

class WorkerOffer {
    var workerId: String? = null
    var workerPhotoUrl: String = ""
    var workerResponseUuid: String = ""
    var workerCallSign: Int = 0
    var workerName: String? = null
    var workerSecondName: String? = null
    var workerLastName: String? = null
    var rating: Double = 0.0
    var carInfo: String = ""
    var orderPrice: String? = null
    var distance: Int? = null
    var timeToClient: Int = 0
    var offerSec: Int = 0
    var remainingTimeSec: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WorkerOffer

        // Only the call sign is compared, and hashCode returns it, so an offer with a changed
        // price or timer still equals the earlier one.
        if (workerCallSign != other.workerCallSign) return false

        return true
    }

    override fun hashCode(): Int {
        return workerCallSign
    }
}
