package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.network.response.shop.ProductItem
import com.braderel.pro.data.storage.EntityMapper

class ProductItemToProductMapper :
    EntityMapper<ProductItem, Product> {

    var sectionId: String? = null

    override fun responseToCached(item: ProductItem): Product {

        // Once set, the mapper-level sectionId overrides the item's own sectionId. It stays set
        // for every later call until it is reassigned.
        val sectionId = this.sectionId ?: item.sectionId

        // With no typeCounts, or with a null min or max, the value falls back to 1, so both bounds
        // are 1 when typeCounts is absent.
        val (minPrice, maxPrice) = if (item.typeCounts == null) {
            1 to 1
        } else {
            (item.typeCounts.min?.toLong() ?: 1L).toInt() to (item.typeCounts.max?.toLong() ?: 1L).toInt()
        }

        // Both status fields come from the badge and are null together when there is no badge.
        var productStatusId: String?
        var productStatusName: String?

        if (item.badge != null) {
            item.badge!!.let {
                productStatusId = it.badgeId
                productStatusName = it.badgeName
            }
        } else {
            productStatusId = null
            productStatusName = null
        }

        // typesList and additiveList start empty, and options and price start null. shouldOpenProductInCatalog
        // is true only when shouldOpenProduct is exactly "1"; null or any other value gives false.
        return Product(
            productId = item.id,
            name = item.name ?: "",
            description = item.description ?: "",

            badgeId = productStatusId,
            badge = productStatusName,

            countMin = minPrice,
            countMax = maxPrice,

            images = item.images,

            typeId = item.typeId,
            typeName = item.typeName,
            typeCost = item.typeCost,
            typeCostDiscount = item.typeCostDiscount,
            typeDescription = item.typeDescription,

            typesList = emptyList(),

            additiveList = emptyList(),

            options = null,

            price = null,

            sectionId = sectionId,

            providerId = item.providerId,

            shouldOpenProductInCatalog = (item.shouldOpenProduct ?: "0") == "1"

        ).apply {
            // Type
            item.typeId?.let { typeId ->
                typesList = listOf(
                    ProductType(
                        typeId = typeId,
                        name = item.typeName ?: "",
                        cost = item.typeCost ?: "0.00",
                        costWithDiscount = item.typeCostDiscount,
                        description = this@apply.typeDescription ?: ""
                    ).also {
                        // This is the id of the product being built, which is item.id.
                        it.productId = this@apply.productId
                    }
                )
            }

            // Property List
            val propertyList = ArrayList<ProductProperty>()
            // Each property option becomes its own entry, with the property's id in typeId and the
            // option's id in propertyId. Null properties leave the list empty; null entries are skipped.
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

            // Product Remainders
            val remaindersList = ArrayList<ProductRemainders>()
            // Every remainder must carry an addressId; a null one throws NullPointerException. A
            // missing count becomes 0. All remainders use the product's single typeId. Null entries are skipped.
            item.remainders?.filterNotNull()?.forEach {
                remaindersList.add(
                    ProductRemainders(
                        productId = item.id,
                        addressId = it.addressId!!,
                        typeId = item.typeId,
                        count = it.count ?: 0
                    )
                )
            }

            this@apply.badgeInfo = item.badge
            this@apply.propertyList = propertyList
            this@apply.remaindersList = remaindersList

            this@apply.typeDiscountShowValue = item.typeDiscountShowValue

            this@apply.typeDescriptionMeasure = item.typeDescriptionMeasure

        }
    }
}
