/*
 * Converts a cart item from the network response into a CartItem, turning each additive entry into
 * an Additive and storing their ids as one string in additiveIds. Cost and shop provider values
 * become strings through string templates.
 */
package com.braderel.pro.data.storage.mappers.shop

import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.network.response.order.AdditiveResponse
import com.braderel.pro.data.network.response.order.CartResponseItem
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.CollectionHelper

/*
* Маппер для преобразования CartResponseItem --> CartItem
* */
class CartResponseItemToCartItemMapper : EntityMapper<CartResponseItem, CartItem> {

    override fun responseToCached(item: CartResponseItem): CartItem {
        val additiveList = createAdditiveList(item.additiveArray)
        // A null typeId makes the !! throw a NullPointerException, so every response item must
        // carry one.
        val cartModelItem = CartItem(item.productId,
            item.typeId!!,
            item.productName,
            item.typeName,
            additiveList,
            item.quantity,
            "${item.typeCost}",
            "${item.shopProvider}"
        )
        // Ids are gathered in the same order as the additives; with no additives, an empty list is
        // still passed to convertListToString.
        val checkList: MutableList<String> = mutableListOf()
        for (a in additiveList){
            checkList.add(a.additiveId)
        }
        cartModelItem.additiveIds = CollectionHelper.convertListToString(checkList, false)
        return cartModelItem
    }

    /*
    * Метод для создания списка готовых additive
    * */
    private fun createAdditiveList(responseList: List<AdditiveResponse>): List<Additive>{
        // Each response entry yields one Additive, in input order, with its cost kept as a string.
        val list: MutableList<Additive> = mutableListOf()
        for (ad in responseList){
            list.add(Additive(
                ad.id,
                ad.name,
                "${ad.cost}"
            ))
        }
        return list
    }
}
