/*
 * Shows the cart screen and connects its three lists to CartPresenter. Cart rows go through
 * cartAdapter, offers through offerAdapter, and delivery types through deliveryTypeAdapter, which
 * is built only in initVars. Before initVars runs, the delivery cost and error calls do nothing.
 * The fragment and the presenter share presenter.cartList, which the fragment overwrites whenever
 * a new cart arrives, whether from local storage or from a price answer. Price requests go to
 * ShopRootActivity through checkCart. ShopRootActivity answers through showReceivedCartItems or
 * showError, which write the returned totals back into the presenter and the views.
 */
package com.braderel.pro.ui.shop.cart

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.other.DeliveryType
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.dialog.promocode.PromoCodeDialog
import com.braderel.pro.ui.main.provider.list.holder.ProductOfferViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.product.ProductDialogFragment
import com.braderel.pro.ui.shop.cart.list.CartItemViewHolder
import com.braderel.pro.ui.shop.cart.list.DeliveryTypeAdapter
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Cart destination of the shop graph: the cart items, the delivery types with their costs, the
 * product offers, the order's promo code and the cart price. The bottom button and the order
 * price live in ShopRootActivity, which this screen keeps informed through checkCart and showState.
 */
class CartFragment : MvpAppCompatFragment(R.layout.fragment_cart), CartView, CartItemViewHolder.OnCartItemClick {

    /**
     * The lambda runs only when Moxy needs a new presenter, which is then taken from Koin;
     * otherwise the existing presenter is reused.
     */
    val presenter by moxyPresenter { getKoin().get<CartPresenter>() }

    /**
     * The cart rows report clicks and plus/minus keys back to this fragment as its
     * CartItemViewHolder.OnCartItemClick.
     */
    private val cartAdapter = BaseItemsAdapter(this)
    /**
     * Null until initVars, so configDeliveryTypeAdapter, showDeliveryCost and showError change
     * nothing before then.
     */
    private var deliveryTypeAdapter: DeliveryTypeAdapter? = null
    /**
     * Kept so showReceivedCartItems can pass the promo answer back to the dialog that asked for
     * it.
     */
    private var dialogPromo: PromoCodeDialog? = null

    private val offerAdapter = BaseItemsAdapter(object : ProductOfferViewHolder.ProductCatalogListener {
        override fun onItemClick(item: IHasId) {
            // A tapped offer is added only when the cart holds no item for that product under the
            // current tariff; an offer already in the cart is ignored.
            if (item is Product && presenter.getCartItem(item.productId, presenter.tariff.tariffId) == null)
                presenter.insertCartItemFromCatalog(item)
        }

        // Adding quantity is allowed exactly when the product is in stock, the same check as
        // isProductInStock.
        override fun isAllowToAddQuantity(product: Product) = presenter.isProductInStock(product)
        override fun isProductInStock(product: Product) = presenter.isProductInStock(product)
        override fun getProvider(): Provider? = presenter.provider
        override fun getProfile(): Profile? = presenter.profile
        override fun getCurrency(): String? = presenter.currency
    })

    /**
     * Null when the host is not a ShopRootActivity or the fragment is detached, and every call
     * made through it is then skipped.
     */
    private val shopRoot get() = activity as? ShopRootActivity

    override val currency: String get() = presenter.currency

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rv_cart)!!.adapter = cartAdapter
        view.findViewById<RecyclerView>(R.id.rv_offers)!!.adapter = offerAdapter
        // As the taxi's last step: the code is kept with the order and the cart price asked again with it.
        view.findViewById<TextView>(R.id.tv_promo_code)!!.setOnClickListener {
            dialogPromo = PromoCodeDialog(PromoCodeDialog.PROMO_TYPE_ORDER_PROMO, object : PromoCodeDialog.OnPromoCodeUpdatedListener {
                override fun onPromoCodeUpdated(promoCode: String) {
                    // The code is trimmed before it is stored, so " ABC " is kept as "ABC".
                    shopRoot?.setOrderPromo(promoCode.trim())
                    shopRoot?.checkCart("")
                }
            })
            dialogPromo?.show(requireActivity().supportFragmentManager, null)
        }
        // Runs only after all three lists have their adapters, so that nothing the presenter sends
        // back is lost.
        presenter.init()
    }

    override fun initVars(typeList: List<Pair<Boolean, DeliveryType>>) {
        // typeList pairs a selected flag with each type; the click callback captures this list and
        // rebuilds every selection from it.
        deliveryTypeAdapter = DeliveryTypeAdapter(presenter.currency, typeList, object : DeliveryTypeAdapter.DeliveryTypeListener {
            override fun onItemClick(type: DeliveryType) {
                presenter.updateDeliveryType(type)
                // Marks only the tapped type as selected: with types A, B, C and B tapped, the
                // pairs become (false,A), (true,B), (false,C).
                deliveryTypeAdapter?.setItems(typeList.map { Pair(it.second == type, it.second) })
                // This is the only checkCart call here that passes a delivery string, built from
                // the tapped type.
                shopRoot?.checkCart(BusinessUtils.getDeliveryTypeString(type))
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_delivery_type)!!.adapter = deliveryTypeAdapter
        // The provider's cutlery joins a cart that has goods.
        if (presenter.cartList.isNotEmpty() && presenter.createCutlery(getString(R.string.cutlery))) presenter.cartList = presenter.getCartList(presenter.tariff.tariffId)
        // cartList is read again only when createCutlery returned true; otherwise the list set
        // before is what the adapter shows.
        cartAdapter.setItem(presenter.cartList)
        showFragmentState(presenter.cartList.isEmpty())
        presenter.checkMinOrderSum()
        presenter.checkCartPrice()
        // The cart's price with delivery, asked as the catalogue asks it for its screen.
        shopRoot?.checkCart("")
    }

    override fun configDeliveryTypeAdapter(
        isExceedsMinimumPrice: Boolean,
        minPrice: Double,
        addressIsInCity: Boolean,
        summaryCost: Double,
        buttonState: String?
    ) {
        // All four values are set before a single full redraw; with no adapter yet, only the
        // button state below is applied.
        deliveryTypeAdapter?.apply {
            this.isExceedsMinimumPrice = isExceedsMinimumPrice
            this.minCost = minPrice
            this.addressIsInCity = addressIsInCity
            this.currentCost = summaryCost
            notifyDataSetChanged()
        }
        showButtonState(buttonState)
    }

    override fun updateProductList() {
        // Reloads the cart for the current tariff and goes through showUpdatedCart, which also
        // asks ShopRootActivity for a new price.
        showUpdatedCart(presenter.getCartList(presenter.tariff.tariffId))
    }

    override fun showButtonState(buttonState: String?) {
        // A null state leaves the root's button as it is.
        buttonState?.let { shopRoot?.showState(it) }
    }

    override fun showEmptyState() {
        showFragmentState(true)
    }

    override fun showFragmentState(isEmpty: Boolean) {
        // Does nothing once the fragment's view is gone.
        val root = view ?: return
        if (isEmpty) {
            root.findViewById<View>(R.id.content)!!.hide()
            root.findViewById<View>(R.id.tv_empty)!!.show()
        } else {
            root.findViewById<View>(R.id.tv_empty)!!.hide()
            root.findViewById<View>(R.id.content)!!.show()
        }
    }

    override fun showCartPrice(priceFromDb: String?, totalPrice: String?, currency: String?) {
        // Writes the cart sum as price and currency, for example "12.5 EUR"; totalPrice is not
        // part of the text.
        view?.findViewById<TextView>(R.id.tv_summary)?.text = "$priceFromDb $currency"
    }

    override fun showDeliveryCost(cost: Double) {
        deliveryTypeAdapter?.apply {
            deliveryCost = cost
            notifyDataSetChanged()
        }
    }

    override fun showProductOfferList(offerList: List<IHasId>) {
        offerAdapter.setItem(offerList)
    }

    override fun showUpdatedCart(cartList: List<IHasId>) {
        // The presenter's copy is replaced first, so the presenter and the adapter hold the same
        // list.
        presenter.cartList = cartList
        cartAdapter.setItem(cartList)
        showFragmentState(cartList.isEmpty())
        // Each cart change asks for a new price, and the answer comes back through
        // showReceivedCartItems or showError.
        shopRoot?.checkCart("")
    }

    /**
     * Called by ShopRootActivity when the order price request ends with a warning: the delivery
     * cost is shown as unknown.
     */
    fun showError() {
        deliveryTypeAdapter?.apply {
            deliveryCost = null
            notifyDataSetChanged()
        }
    }

    /**
     * Called by ShopRootActivity with the cart as the order price request returned it.
     */
    fun showReceivedCartItems(
        cartList: List<CartItem>,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        deliveryType: String?,
        discount: String?,
        comment: String?,
        removedData: List<Triple<Boolean, String, String>>,
        promoActive: String?
    ) {
        // The returned total and cart replace the local ones, so later presenter checks work on
        // the server's values.
        presenter.summaryCost = summaryCost
        presenter.cartList = cartList
        cartAdapter.setItem(cartList)
        presenter.updateDeliveryCost(deliveryCost)
        // The summary shows the returned total rounded, which replaces whatever showCartPrice
        // wrote.
        view?.findViewById<TextView>(R.id.tv_summary)?.text =
            "${RoundUtils.roundPrice(summaryCost)} ${presenter.currency}"
        // The promo answer goes to the dialog only when one was created, it is not hidden, and the
        // answer carries a promo value.
        if (dialogPromo != null && !dialogPromo!!.isHidden && promoActive != null) dialogPromo?.showPromoResult(promoActive)
        // The price answer set the bar IDLE: the minimum order sum blocks it again.
        presenter.checkMinOrderSum()
    }

    override fun isAllowToAddQuantity(cartItem: CartItem) = presenter.isRemaindersAvailable(cartItem, true)

    override fun getCheckedAdditiveNames(productId: String, tariffId: String, sectionId: String): String? =
        presenter.getCheckedAdditiveNames(productId, tariffId, sectionId).joinToString(", ")

    override fun getProductTypeName(productId: String, typeIdArr: String): String? =
        presenter.getProductTypeName(productId, typeIdArr)

    override fun getProduct(productId: String): Product? = presenter.getProduct(productId)

    override fun getAdditiveCost(productId: String, tariffId: String, sectionId: String): Double =
        presenter.getCartItem(productId, tariffId)?.additiveCost?.toDoubleOrNull() ?: 0.0

    /**
     * Returns the presenter's answer for a quantity change, and false for any other key.
     */
    override fun onKeyPressed(cartItem: CartItem, action: AdapterKeyAction): Boolean = when (action) {
        AdapterKeyAction.KEY_PLUS -> presenter.updateQuantity(cartItem, true)
        AdapterKeyAction.KEY_MINUS ->
            if (cartItem.quantity <= 1) {
                presenter.deleteCartItem(cartItem)
                true
            } else presenter.updateQuantity(cartItem, false)
        else -> false
    }

    /**
     * A cart row opens its product card; changes made there reload the cart.
     */
    override fun onItemClick(item: IHasId) {
        if (item !is CartItem) return
        // A row whose product the presenter cannot find opens nothing.
        val product = presenter.getProduct(item.productId) ?: return
        ProductDialogFragment.createInstance(
            bundleOf(
                "product_id" to product.productId,
                "product_name" to product.name,
                "provider_id" to product.providerId,
                "section_id" to product.sectionId,
                "tariff_id" to presenter.tariff.tariffId
            ),
            object : ProductDialogFragment.OnProductUpdatedListener {
                override fun onUpdatedProduct(deleted: Boolean, count: Int) {
                    // The presenter receives the product and the count set in the card.
                    presenter.onUpdatedProduct(product, count)
                }
            }
        ).show(childFragmentManager, null)
    }
}
