/*
 * Builds a cached BonusData from a bonus response, putting the tariffId set on this mapper first
 * and storing any missing field as an empty string.
 */
package com.braderel.pro.data.storage.mappers.tariff

import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.data.network.response.tenant.tariff.BonusDataResponse
import com.braderel.pro.data.storage.EntityMapper

class BonusDataResponseToBonusDataMapper : EntityMapper<BonusDataResponse, BonusData> {

    /**
     * This must be assigned before responseToCached runs, or reading it throws.
     */
    lateinit var tariffId: String

    override fun responseToCached(item: BonusDataResponse): BonusData {
        return BonusData(
            tariffId,
            item.paymentMethod ?: "",
            item.maxPaymentType ?: "",
            item.maxPayment ?: ""
        )
    }

}
