/*
 * Copies a worker's offer result into a WorkerOffer. Offer seconds default to 0, the photo URL to
 * an empty string and the rating to 0.0, and the other fields are copied as they are. The list
 * form maps each element in the same order.
 */
package com.braderel.pro.data.storage.mappers.order

import com.braderel.pro.data.model.order.WorkerOffer
import com.braderel.pro.data.network.response.order.price_offering.OfferWorkerListResult
import com.braderel.pro.data.storage.EntityMapper

class OfferWorkerListResultToWorkerOfferMapper: EntityMapper<OfferWorkerListResult, WorkerOffer> {

    override fun responseToCached(item: OfferWorkerListResult): WorkerOffer {
        return WorkerOffer().apply {
            offerSec = item.offerSec ?: 0
            workerSecondName = item.workerSecondName
            distance = item.distance
            // The call sign, response UUID, car info and time to client must be present, because a
            // null in any of them throws a NullPointerException here.
            workerCallSign = item.workerCallSign!!
            workerPhotoUrl = item.workerPhotoUrl ?: ""
            workerName = item.workerName
            rating = item.rating ?: 0.0
            orderPrice = item.orderPrice
            workerResponseUuid = item.workerResponseUuid!!
            remainingTimeSec = item.remainingTimeSec
            workerId = item.workerId
            workerLastName = item.workerLastName
            carInfo = item.carInfo!!
            timeToClient = item.timeToClient!!
        }
    }

    override fun responseToCachedList(list: List<OfferWorkerListResult>): List<WorkerOffer> =
        list.map { responseToCached(it) }
}
