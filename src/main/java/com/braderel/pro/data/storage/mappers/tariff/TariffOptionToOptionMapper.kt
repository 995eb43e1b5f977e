/*
 * Converts a tariff option response into a top-level TariffOption that holds a flat list of its
 * nested choices. The top-level option has no parent. Each child takes the parent's option id as
 * its parentId and shares the parent's tariffId.
 */
package com.braderel.pro.data.storage.mappers.tariff

import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.network.response.tenant.tariff.NestedOptionResponse
import com.braderel.pro.data.network.response.tenant.tariff.TariffOptionResponse
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.toBoolean

class TariffOptionToOptionMapper : EntityMapper<TariffOptionResponse, TariffOption> {

    override fun responseToCached(item: TariffOptionResponse): TariffOption {

        // A missing nested list and an empty one both give no children.
        var optionList: List<TariffOption> = if (item.nested != null) {
            item.nested.map { optionsToTariffOption(item, it) }
        } else {
            listOf()
        }

        return TariffOption(
            optionId = item.optionId.toString(),
            parentId = null,
            price = item.price ?: "0.00",
            maxItemCount = item.maxQuantity,
            logo = item.logo ?: "",
            name = item.name ?: "",
            tariffId = item.tariffId,
            required = (item.required ?: 0).toBoolean()
        ).apply {
            this.optionList = optionList
            // nesting is true only when at least one child was built, so it follows the list and
            // not the raw response.
            this.nesting = optionList.isNotEmpty()
        }
    }

    private fun optionsToTariffOption(
        parent: TariffOptionResponse,
        child: NestedOptionResponse
    ): TariffOption {

        // Children get fixed values: no logo, a count limit of 1, and never required. A missing
        // child price becomes 0.00.
        return TariffOption(
            optionId = child.id.toString(),
            parentId = parent.optionId.toString(),
            price = (child.price ?: "0.00").toString(),
            logo = "",
            name = child.name ?: "",
            tariffId = parent.tariffId,
            maxItemCount = 1,
            required = false
        )
    }

}
