/*
 * Builds a cached Product from a provider's item response. Its types are mapped by
 * TypesItemToTypesMapper and its additives by AdditiveItemToAdditiveMapper, with null entries
 * dropped first. Each property option becomes its own entry. The badge, the measure and the
 * discount display value are copied onto the result after it is built.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.network.response.shop.ProviderItemResult
import com.braderel.pro.data.storage.EntityMapper

class ProviderItemResultToProductMapper(
    private val additiveMapper: AdditiveItemToAdditiveMapper,
    private val typeMapper: TypesItemToTypesMapper
) : EntityMapper<ProviderItemResult, Product> {

    override fun responseToCached(item: ProviderItemResult): Product {
        // This must run before typeMapper maps the types below, because each mapped type and its
        // remainders take productId from this shared field, which keeps the last id set.
        typeMapper.productId = item.id

        // A missing typeCounts gives 1 to 1, and a missing min or max alone falls back to 1; for
        // example, min 3 and max null give 3 to 1.
        val (minPrice, maxPrice) = if (item.typeCounts == null) {
            1 to 1
        } else {
            (item.typeCounts.min?.toLong() ?: 1L).toInt() to (item.typeCounts.max?.toLong() ?: 1L).toInt()
        }

        return Product(
            item.id,
            item.name ?: "",
            item.description ?: "",

            item.badge?.badgeName,

            minPrice,
            maxPrice,

            typeMapper.responseToCachedList(item.types.filterNotNull()),

            additiveMapper.responseToCachedList(item.additive.filterNotNull())

        ).apply {
            // Property List
            val propertyList = ArrayList<ProductProperty>()
            // As in ProductItemToProductMapper, the property's id goes to typeId and the option's id goes to propertyId. Null entries are skipped.
            item.properties?.filterNotNull()?.forEach {
                it.propertyOptions.forEach { howIt ->
                    propertyList.add(
                        ProductProperty(
                            typeId = it.propertyId,
                            propertyId = howIt.id,
                            productId = this@apply.productId,
                            name = howIt.name
                        )
                    )
                }
            }

            this@apply.badgeInfo = item.badge
            this@apply.propertyList = propertyList

            // Only the first type supplies these two values, so the types list must not be empty.
            // A null first entry leaves both values null.
            this.typeDescriptionMeasure = item.types[0]?.descriptionMeasure

            this.typeDiscountShowValue = item.types[0]?.typeDiscountShowValue

        }
    }
}
