/*
 * Maps a tariff response into a cached Tariff. Additional options go to the option mapper and
 * bonus data to the bonus mapper. Missing text fields become empty strings or fixed defaults, and
 * getTariffType picks the tariff kind. The bonus mapper is stateful: its tariffId is overwritten
 * for each tariff just before that tariff's bonus data is mapped.
 */
package com.braderel.pro.data.storage.mappers.tariff

import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.response.tenant.tariff.TariffResponse
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.DateUtils

class TariffResponseToTariffMapper(
    private val bonusDataResponseToBonusDataMapper: BonusDataResponseToBonusDataMapper,
    private val tariffOptionToOptionMapper: TariffOptionToOptionMapper
) : EntityMapper<TariffResponse, Tariff> {

    override fun responseToCached(item: TariffResponse): Tariff {
        val tariff = Tariff(
            item.cityId,
            item.tariffId,
            item.tariffLink ?: "",
            item.tariffLinkUrl ?: "",
            getTariffType(item),
            item.tariffName ?: "",
            item.logo ?: "",
            item.logoThumb ?: "",
            item.description ?: "",
            item.isBonus == 1,
            item.positionId?.toString() ?: "0",
            item.tariffGroupId ?: "",
            DateUtils.hoursToMinutes(item.minPreOrderTime.toDouble()),
            item.providerId ?: "0",
            item.forShop == "1",
            item.canOfferPriceOptions != null,
            item.addressCount ?: "one_required",
            item.deliveryCalculationType ?: "",
            (item.isPrepaymentRequired ?: 0) == 1,
            item.stepByStepOrder == 1,
            tariffOptionToOptionMapper.responseToCachedList(item.additionalOptions)
        ).apply {
            // The row id is the tariff's id: the DAO finds a tariff by id, and REPLACE keeps one row per tariff.
            id = item.tariffId.toLong()
            // Both values stay null when the response has no price-offering options.
            offerPriceStep = item.canOfferPriceOptions?.bidStep
            offerPriceReduction = item.canOfferPriceOptions?.minPriceReduction
            carClassId = item.carClassId ?: 0
            clientTypes = CollectionHelper.convertListToString(item.clientType, false)
            item.bonusData?.let {
                // This is set first because responseToCached reads the lateinit field. The shared
                // mapper keeps whichever id was written last.
                bonusDataResponseToBonusDataMapper.tariffId = this.tariffId
                this.bonusData = bonusDataResponseToBonusDataMapper.responseToCached(it)
            }
            item.quantitativeInfo?.let {
                this.unitTitle = it.title ?: ""
                this.unitName = it.unitName ?: ""
                // A missing or non-numeric unit price becomes 0.0. For example, "abc" gives 0.0
                // and "12.5" gives 12.5.
                this.unitPrice = it.unitPrice?.toDoubleOrNull() ?: 0.0
            }
        }

        return tariff
    }

    // Checks run in priority order; the first matching kind wins
    private fun getTariffType(item: TariffResponse): String {
        return if (item.tariffType == "BOAT") {
            Tariff.TARIFF_TYPE_BOAT
        } else if (item.forShop == "1") {
            Tariff.TARIFF_TYPE_SHOP
        } else if (item.tariffLinkUrl != null) {
            Tariff.TARIFF_TYPE_LINK
        } else if (item.quantitativeInfo != null) {
            Tariff.TARIFF_TYPE_QUANTITATIVE
        } else if (item.canOfferPriceOptions != null) {
            Tariff.TARIFF_TYPE_PRICE_OFFERING
        } else {
            Tariff.TARIFF_TYPE_TAXI
        }
    }

}
