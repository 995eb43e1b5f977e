/*
 * Converts a product type response into a ProductType with its nutrition details and per-address
 * remainders. productId is a lateinit field, so the caller must set it before mapping; reading it
 * while unset throws UninitializedPropertyAccessException.
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.network.response.shop.TypesItem
import com.braderel.pro.data.storage.EntityMapper

class TypesItemToTypesMapper :
    EntityMapper<TypesItem, ProductType> {

    lateinit var productId: String

    override fun responseToCached(item: TypesItem): ProductType {
        return ProductType(
            typeId = item.id,
            name = item.name ?: "",
            cost = item.cost ?: "0.00",
            costWithDiscount = item.costDiscount,
            description = item.description ?: ""
        ).apply {
            descriptionMeasure = item.descriptionMeasure

            kcal = item.kcal
            energyValue = item.energyValue
            proteins = item.proteins
            fat = item.fat
            carbohydrates = item.carbohydrates

            this.productId = this@TypesItemToTypesMapper.productId

            // Each remainder is tagged with the mapper's productId and this type's id. A null
            // addressId throws NullPointerException, a null count becomes 0, and null remainders
            // give an empty list.
            remaindersList = item.remainders?.map {
                ProductRemainders(
                    productId = this@TypesItemToTypesMapper.productId,
                    addressId = it.addressId!!,
                    typeId = this.typeId,
                    count = it.count ?: 0
                )
            } ?: emptyList()

        }
    }
}
