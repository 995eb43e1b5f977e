/*
 * Turns tariff group list results into cached TariffGroup records, one per item in input order. An
 * absent name, logo, description or parent id is stored as an empty string.
 */
package com.braderel.pro.data.storage.mappers.tariff

import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.network.response.tenant.tariff.TariffGroupListResult
import com.braderel.pro.data.storage.EntityMapper

class TariffGroupResponseToTariffGroupMapper : EntityMapper<TariffGroupListResult, TariffGroup> {

    override fun responseToCached(item: TariffGroupListResult): TariffGroup {
        return TariffGroup(
            item.tariffGroupId.toString(),
            item.name ?: "",
            item.logo ?: "",
            item.description ?: "",
            item.parentId ?: ""
        )
    }

    /**
     * Maps each result through responseToCached in a plain loop, so output order matches input
     * order and an empty input gives an empty list.
     */
    override fun responseToCachedList(list: List<TariffGroupListResult>): List<TariffGroup> {
        val tariffsList: MutableList<TariffGroup> = mutableListOf()

        for (listResult in list) {
            tariffsList += responseToCached(listResult)
        }

        return tariffsList
    }


}
