/*
 * Room entity for one cart line in table cart, with prices kept as strings. The first constructor
 * stores additives as the string additiveIds and sets sectionId and tariffId. The second takes an
 * Additive list, which is @Ignore and not persisted, and leaves sectionId unset. The no-arg
 * constructor leaves all lateinit fields for Room to fill.
 */
package com.braderel.pro.data.model.shop

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "cart")
class CartItem : IHasId {

    constructor(
        productId: String,
        sectionId: String,
        typeId: String,
        productName: String?,
        typeName: String?,
        additiveArray: String,
        quantity: Int,
        price: String,
        providerId: String?,
        tariffId: String?
    ) {
        this.productId = productId
        this.sectionId = sectionId
        this.typeId = typeId
        this.productName = productName
        this.typeName = typeName
        this.additiveIds = additiveArray
        this.quantity = quantity
        this.price = price
        this.providerId = providerId
        this.tariffId = tariffId
    }

    constructor(
        productId: String,
        typeId: String,
        productName: String?,
        typeName: String?,
        additiveList: List<Additive>,
        quantity: Int,
        price: String,
        providerId: String?
    ) {
        this.productId = productId
        this.typeId = typeId
        this.productName = productName
        this.typeName = typeName
        this.additiveList = additiveList
        this.quantity = quantity
        this.price = price
        this.providerId = providerId
    }

    constructor()

    /**
     * Set by both full constructors. Reading these before they are set throws, and uniqueId and
     * toString read them.
     */
    lateinit var productId: String
    lateinit var typeId: String

    var providerId: String? = null

    var additiveIds: String = ""

    var tariffId: String? = null

    var price: String = "0.0"

    var quantity: Int = 0

    var productName: String? = null

    var images: List<String> = listOf()

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    /**
     * Only the first constructor sets this, so call isSectionInitialized before reading it on
     * items built any other way.
     */
    lateinit var sectionId: String

    var typeName: String? = null

    @Ignore
    var additiveList: List<Additive> = listOf()       //список добавок для выбранного в корзине товара

    var additiveCost: String = "0.0"

    var priceWithDiscount: String? = null

    /**
     * Not stored in the cart table. CartItemPromoInfo is a separate entity with its own cartId.
     */
    @Ignore
    var promoInfo: CartItemPromoInfo? = null

    var sort: Int = 0

    var selectedByUser: Boolean = true

    /**
     * A free item added by a promo code; deletePromoFreeCartItems removes these.
     */
    var free: Boolean = false

    /**
     * Example: productId p1 and typeId t2 give CartItemp1typet2, so lines of one product and type
     * share this id whatever their additives.
     */
    override val uniqueId: String get() = "CartItem${productId}type$typeId"

    override fun uniqueValue(): Int {
        // Built by string concatenation, so a null priceWithDiscount adds the text null. Any
        // change to additives, quantity, price, discount price or additive cost changes the
        // result.
        return (additiveIds + quantity + price + priceWithDiscount + additiveCost).hashCode()
    }

    fun isSectionInitialized() = ::sectionId.isInitialized

    override fun toString(): String {
        return "CartItem(productName=$productName, typeId='$typeId', price=$price, priceWithDiscount=$priceWithDiscount, productId=$productId, quantity=$quantity')"
    }
}
