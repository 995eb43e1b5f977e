package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cartpromoinfo")
class CartItemPromoInfo(
    var cartId: Long,

    var promoInfoId: String,

    //id кода, который отобразится в заказе
    var codeId: String
) {
    /**
     * Not a constructor argument, so it stays 0 until assigned separately.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
}
