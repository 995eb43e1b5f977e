package com.braderel.pro.data.model.shop.other

/**
 * Reordering these constants changes their ordinal values.
 */
enum class DeliveryType {
    DELIVERY, // доставка
    PICKUP, // самовывоз
    INSIDE // заказ внутри заведения
}
