/*
 * Shows a finished order's cart in a bottom sheet. The secondary constructor copies the totals,
 * the item list and the currency into fields, and onViewCreated binds them to the layout. A
 * BaseItemsAdapter draws the rows and gets this dialog as its CartItemViewHolder.OnCartItemClick.
 * The row callbacks answer from the matching CartItem rather than from catalog data, and they
 * refuse quantity changes and clicks. The empty constructor leaves the defaults below in place, so
 * the money texts start from "0" and the labels start empty.
 */
package com.braderel.pro.ui.dialog.cart_list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.BottomSheetStyledDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.shop.cart.list.CartItemViewHolder
import com.braderel.pro.util.RoundUtils

/**
 * Read-only cart of a shop order: the items, the cart cost, the delivery and the total.
 */
class CartListFragmentDialog() : BottomSheetStyledDialog(), CartItemViewHolder.OnCartItemClick {

    /**
     * Costs arrive as strings and pass through price() unparsed. Each one is normalized and given
     * the currency only at display time.
     */
    private var cartCost: String = "0"
    private var cartList: List<CartItem> = emptyList()
    private var tariffName: String = ""
    private var deliveryCost: String = "0"
    private var deliveryType: String = ""
    private var summaryCost: String = "0"
    /**
     * Written only by the secondary constructor. price() appends it after every amount.
     */
    override var currency: String = ""
        private set

    /**
     * Fills the fields before the view exists, and onViewCreated reads them later. The list is
     * kept by reference, so its CartItem objects are shared with the caller.
     */
    constructor(
        cartCost: String,
        cartList: List<CartItem>,
        tariffName: String,
        deliveryCost: String,
        deliveryType: String,
        summaryCost: String,
        currency: String
    ) : this() {
        this.cartCost = cartCost
        this.cartList = cartList
        this.tariffName = tariffName
        this.deliveryCost = deliveryCost
        this.deliveryType = deliveryType
        this.summaryCost = summaryCost
        this.currency = currency
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_cart_list, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The order's cutlery comes back under its key, shown as the tracking's product photos show it.
        cartList.filter { it.productName == "cutlery" }.forEach { it.productName = getString(R.string.cutlery) }
        // The adapter calls back into this dialog for additive names, type names and costs, which
        // is why the callbacks below must be able to answer from cartList alone.
        view.findViewById<RecyclerView>(R.id.rv_cart)!!.adapter = BaseItemsAdapter(cartList, this)
        view.findViewById<TextView>(R.id.tv_cart_cost)!!.text = price(cartCost)
        // A non-empty tariff name wins. For example, tariffName "" and deliveryType "Courier" show
        // "Courier".
        view.findViewById<TextView>(R.id.tv_delivery_type)!!.text = tariffName.ifEmpty { deliveryType }
        view.findViewById<TextView>(R.id.tv_delivery_cost)!!.text = price(deliveryCost)
        view.findViewById<TextView>(R.id.tv_summary_cost)!!.text = price(summaryCost)
    }

    // The rows are the order's own items: no quantity change, names and costs from the items.
    override fun isAllowToAddQuantity(cartItem: CartItem) = false

    /**
     * tariffId and sectionId are ignored. The names of the first item with this productId are
     * joined, so additives "Cheese" and "Bacon" give "Cheese, Bacon". The result is null when no
     * item matches or the item has no additive list.
     */
    override fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): String? =
        item(productId)?.additiveList?.joinToString(", ") { it.name }

    /**
     * typeIdArr is ignored, and the matched item's own typeName is returned, or null when no item
     * matches.
     */
    override fun getProductTypeName(productId: String, typeIdArr: String): String? = item(productId)?.typeName

    /**
     * No catalog lookup is done, so holders get no Product and must rely on the CartItem fields.
     */
    override fun getProduct(productId: String): Product? = null

    /**
     * Each additive cost string is parsed, and an unparsable one counts as 0. For example, "50"
     * and "x" sum to 50.0. A missing item or list gives 0.0.
     */
    override fun getAdditiveCost(productId: String, tariffId: String, sectionId: String): Double =
        item(productId)?.additiveList?.sumOf { it.cost.toDoubleOrNull() ?: 0.0 } ?: 0.0

    /**
     * Returns false for every key action, so rows handle none of them.
     */
    override fun onKeyPressed(cartItem: CartItem, action: AdapterKeyAction) = false

    /**
     * Item clicks are ignored.
     */
    override fun onItemClick(item: IHasId) = Unit

    /**
     * Matches by productId only. When two rows share a productId, both read the first one's data.
     */
    private fun item(productId: String) = cartList.firstOrNull { it.productId == productId }

    /**
     * The cost goes through RoundUtils.normalizeCost, then a space and the currency follow. With
     * currency "USD" the result is the normalized cost, then " USD".
     */
    private fun price(cost: String) = "${RoundUtils.normalizeCost(cost)} $currency"
}
