/*
 * Drives the product detail dialog. It loads a product, or builds the cutlery item locally,
 * restores any matching cart entry, and keeps one working CartItem in step as the user picks
 * variants, additives and quantity. init must run first. It fills the profile and the lateinit
 * ids, then either calls handleProduct directly or calls requestProduct, which fetches the item on
 * IO, caches it with its images, types, additives and remainders, and hands it to handleProduct on
 * UI. Each user action changes cartItem, quantity and additiveCost, then pushes recomputed costs
 * and the stock-dependent button state to the view. saveItem stores the working item and logs
 * analytics.
 */
package com.braderel.pro.ui.shop.product

import android.content.Context

import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.storage.mappers.shop.catalog.ProviderItemResultToProductMapper
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.toInt

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import moxy.MvpPresenter
import moxy.presenterScope

import timber.log.Timber

/**
 * Repository and network work runs on IO and view updates run on UI. IO defaults to
 * Dispatchers.Default.
 */
class ProductDialogPresenter(
    val context: Context,
    private val profileRepository: ProfileRepository,
    private val shopRepository: ShopRepository,
    private val orderRepository: OrderRepository,
    private val providerItemResultToProductMapper: ProviderItemResultToProductMapper,
    private val IO: CoroutineDispatcher = Dispatchers.Default,
    private val UI: CoroutineDispatcher = Dispatchers.Main,
) : MvpPresenter<ProductDialogView>() {

    /**
     * Assigned in handleProduct (or in init for cutlery). Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var product: Product
    lateinit var profile: Profile
    private var provider: Provider? = null
    /**
     * Positions in this list are the indices that onSelectedItemType receives and that
     * showCartItem is given.
     */
    private var variantList = listOf<ProductType>()
    /**
     * Selection is held on these Additive instances through isSelected, and additiveCost is
     * rebuilt from it.
     */
    var additiveList = listOf<Additive>()
    lateinit var providerId: String
    var quantity = 1
    /**
     * Comes from the temporary order. While it is null, every stock check treats the product as
     * available.
     */
    private var providerAddressId: String? = null
    var currency: String? = null

    /**
     * Sum of the selected additive costs for one unit. getItemCost multiplies it by quantity.
     */
    var additiveCost: Double = 0.0
    /**
     * The item the dialog edits. It is either a row returned by the cart queries or a freshly
     * built CartItem.
     */
    private lateinit var cartItem: CartItem

    var isProductInFavorites: Boolean = false

    lateinit var productId: String
    lateinit var tariffId: String
    lateinit var sectionId: String

    /**
     * Must be called before any other method. Profile, currency and providerAddressId are read
     * before the ids are checked, so a null id throws IllegalArgumentException after those reads.
     */
    fun init(productId: String?, providerId: String?, sectionId: String?, tariffId: String?) {
        profile = profileRepository.getProfile()
        currency = BusinessUtils.getCurrencySymbol(context, profile.balanceCurrency)
        providerAddressId = orderRepository.getTempOrder()?.providerAddressId

        this.productId = productId ?: throw IllegalArgumentException("Unknown product id")
        this.providerId = providerId ?: throw IllegalArgumentException("Unknown provider id")
        this.sectionId = sectionId ?: throw IllegalArgumentException("Unknown section id")
        this.tariffId = tariffId ?: throw IllegalArgumentException("Unknown tariff id")


        provider = shopRepository.getProvider(providerId)

        // Cutlery is never fetched or cached. It is built here, priced with the provider's cutlery
        // cost, and passed straight to handleProduct.
        if (productId == "cutlery") {
            product = Product().apply {
                this.productId = productId
                this.providerId = providerId
                this.sectionId = sectionId
                name = context.getString(R.string.cutlery)
                price = this@ProductDialogPresenter.provider?.cutleryCost
            }

            handleProduct(product)
        } else {
            requestProduct()
        }
    }

    private fun requestProduct() {
        // Fetching and caching run on IO. handleProduct updates the view, so it is called after
        // switching to UI.
        presenterScope.launch(IO){
            val productRequest = shopRepository.getItem(profile, productId)
            if (productRequest is RequestResult.Success) {
                val product = productRequest.data.result
                // The product counts as a favorite only when the server flag is exactly 1 and the
                // profile is authorized.
                isProductInFavorites = product.isFavorite == 1 && profile.authorized

                val productCached = providerItemResultToProductMapper.responseToCached(product)

                productCached.providerId = providerId
                productCached.sectionId = sectionId

                val imagesList = mutableListOf<ProductPhoto>()
                // Stored images are deleted before the new ones are written, so the cache holds
                // only this response's images, with sort keeping the server order.
                shopRepository.deleteProductImages(productCached)
                product.images.forEachIndexed { index, image ->
                    ProductPhoto(productId, sectionId, image).let {
                        it.sort = index
                        imagesList.add(it)
                        shopRepository.upsertProductImage(productCached, it)
                    }
                }

                if (imagesList.isNotEmpty()) {
                    // The first image in server order becomes the cached main photo.
                    productCached.photo = imagesList[0].url
                }

                val remaindersList = mutableListOf<ProductRemainders>()

                // For each variant, the type row is stored, its remainders are collected, and
                // every additive is stamped with that variant's typeId and upserted. With N
                // variants, each additive is written N times and ends holding the last variant's
                // typeId.
                productCached.typesList.forEach { productType ->
                    shopRepository.upsertProductType(productType)

                    productType.remaindersList.forEach {
                        remaindersList.add(it)
                    }


                    productCached.additiveList.forEach { productAdditive ->
                        productAdditive.productId = productId
                        productAdditive.sectionId = sectionId
                        productAdditive.typeId = productType.typeId
                        shopRepository.upsertProductAdditive(productAdditive)
                    }
                }

                remaindersList.forEach {
                    shopRepository.upsertProductRemainders(it)
                }

                // The product row is written after its types, additives and remainders.
                shopRepository.upsertProduct(productCached)

                withContext(UI){
                    // A null favorite flag maps to 2, the same value sent on error and on any
                    // other result.
                    viewState.setImageFavorite(product.isFavorite ?: 2)
                    handleProduct(productCached)
                }
            } else if (productRequest is RequestResult.Error) {
                withContext(UI){
                    val errorMessages =
                        context.getString(ErrorUtils.getErrorDescription(productRequest.throwable))
                    viewState.showError(errorMessages)
                    viewState.setImageFavorite(2)
                }

            } else {
                // Any other result only resets the favorite icon, and handleProduct is not called.
                withContext(UI){
                    viewState.setImageFavorite(2)
                }
            }
        }
    }


    /**
     * Sends the current isProductInFavorites value. If the request does not succeed, or the user
     * is not authorized, the flag is inverted again, the icon is refreshed and a message is shown.
     */
    fun setProductIsFavoriteRequest() {
        if (profile.authorized) {
            presenterScope.launch(IO) {
                val response =
                    shopRepository.setProductIsFavoriteFavorite(profile, isProductInFavorites, productId)
                if (response !is RequestResult.Success) {
                    withContext(UI){
                        isProductInFavorites = !isProductInFavorites
                        viewState.setImageFavorite(isProductInFavorites.toInt())
                        viewState.showSnackbar(
                            context.getString(R.string.error_add_product_to_favorites)
                        )
                    }
                }
            }

        } else {
            isProductInFavorites = !isProductInFavorites
            viewState.setImageFavorite(isProductInFavorites.toInt())
            viewState.showSnackbar(
                context.getString(R.string.error_auth_required)
            )
        }
    }


    /**
     * Binds the product and chooses the working cartItem. If any cart row exists for this product
     * and tariff, its quantity, additive cost and additive selection are restored. For
     * single-selection products the first variant with its own cart row is then selected through
     * onSelectedItemType, which can replace those values again. With no cart row, a new item is
     * built. The method ends by refreshing every view field.
     */
    fun handleProduct(product: Product) {
        this.product = product
        variantList = product.typesList
        additiveList = product.additiveList

        val cartItem = findCartElement(product.productId, tariffId)
        var selectedTypeIndex = 0

        if (cartItem != null) {
            this.cartItem = cartItem
            quantity = this.cartItem.quantity
            additiveCost = this.cartItem.additiveCost.toDouble()

            if (this.cartItem.additiveIds.isNotEmpty()) {
                val cartItemAdditives =
                    CollectionHelper.convertStringToList(this.cartItem.additiveIds).toMutableList()

                cartItemAdditives.forEach { additiveId ->
                    shopRepository.getProductAdditive(this.cartItem.productId, this.cartItem.sectionId, additiveId) ?: return@forEach
                    additiveList.first {
                        it.additiveId == additiveId
                    }
                        .isSelected =
                        true
                }
            } else {
                additiveList.forEach { additive ->
                    additive.isSelected = false
                    additive.typeId = ""
                }
            }

            if (!product.isMultiSelectionProduct()) {
                // Example: with variants A, B and C and only B in the cart, index 1 is selected
                // and showCartItem gets 1. If no variant matches, index 0 is sent and cartItem
                // keeps the row found above.
                for ((index, _) in variantList.withIndex()) {
                    val productCartItem = shopRepository.getCartItem(product.productId, tariffId, variantList[index].typeId)
                    if (productCartItem != null) {
                        this.cartItem = productCartItem
                        // The stored row's typeId must name a stored type, or the !! throws.
                        val type = shopRepository.getProductType(this.cartItem.typeId)!!
                        this.cartItem.priceWithDiscount =
                            RoundUtils.formatPrice(type.costWithDiscount?.toDoubleOrNull(),true)
                        onSelectedItemType(index)
                        selectedTypeIndex = index
                        break
                    }
                }
            }
        } else {
            this.cartItem = CartItem().apply {
                additiveIds = ""
                additiveCost = "0.00"
                productName = product.name
                productId = product.productId
                providerId = product.providerId
                // Cutlery gets the largest possible sort value, and every other product gets 0.
                sort = if (product.productId == "cutlery") Int.MAX_VALUE else 0
                tariffId = this@ProductDialogPresenter.tariffId
                quantity = this@ProductDialogPresenter.quantity
                sectionId = this@ProductDialogPresenter.sectionId

                // A multi-selection product with several variants starts with no type and zero
                // price. Cutlery has no variants and is stored as ShopRepository.createCutlery
                // stores it. Otherwise the first variant is preselected.
                if (product.isMultiSelectionProduct() && variantList.size > 1) {
                    typeId = ""
                    price = "0.00"
                    priceWithDiscount = null
                } else if (product.productId == "cutlery") {
                    typeId = "0"
                    price = product.price ?: "0.0"
                    priceWithDiscount = null
                } else {
                    typeId = variantList[0].typeId
                    typeName = variantList[0].name
                    // A single-choice product starts on the first variant, priced from the
                    // repository's type cost.
                    price = RoundUtils.formatPrice(getTypeCost(variantList[0]))
                    priceWithDiscount = RoundUtils.formatPrice(variantList[0].costWithDiscount?.toDoubleOrNull(),true)
                }
            }

            // A new item starts with no additives selected.
            this.additiveList.forEach {
                it.isSelected = false
            }
        }

        updateButton()
        viewState.showQuantity(quantity)
        viewState.showProduct(
            product,
            provider?.imageFormat?.let { it } ?: "rectangle",
            this.cartItem,
            currency ?: profile.balanceCurrency
        )
        // The last argument is true only when cartItem has a nonzero id.
        viewState.showCartItem(this.cartItem, selectedTypeIndex, this.cartItem.id != 0L)
        viewState.showAdditives(additiveList)
        viewState.setCheckListener(this.product)
        viewState.changeQuantityState(isMinusButtonEnabled(), isPlusButtonEnabled())
        viewState.showCost(getItemCost(), getItemCostNoDiscount(getTypeList(this.cartItem.typeId)))
    }

    /**
     * Handles a multi-type selection. The chosen types are joined into comma lists: types t1 and
     * t2 named Small and Large give typeId "t1,t2" and typeName "Small, Large". An existing cart
     * row for the product and tariff is reused and keeps its own typeName. Otherwise a new item
     * carries over the current quantity and price. typeId and price are then overwritten, with the
     * price being the sum of the chosen types' costs.
     */
    fun calculateAndDisplayItemData(typeList: List<ProductType>): CartItem {
        var typeIds = ""
        var typeNames = ""
        typeList.forEachIndexed { index, type ->
            typeIds += type.typeId
            typeNames += type.name
            if (index < typeList.size - 1) {
                typeIds += ","
                typeNames += ", "
            }
            type.cost.toDouble()
        }

        // Reads the previous cartItem, so handleProduct must have run first.
        this.cartItem =
            findCartElement(product.productId, tariffId) ?: CartItem(
                product.productId,
                typeIds,
                product.name,
                typeNames,
                listOf(),
                cartItem.quantity,
                cartItem.price,
                product.providerId
            )

        // quantity follows the chosen item, which may be a stored cart row.
        quantity = cartItem.quantity

        this.cartItem.typeId = typeIds
        this.cartItem.tariffId = tariffId
        this.cartItem.quantity = quantity
        this.cartItem.sectionId = sectionId
        this.cartItem.additiveCost = additiveCost.toString()
        this.cartItem.price = getTypeCost(typeList).toString()

        additiveList.forEach { }

        updateButton()
        viewState.showQuantity(quantity)
        viewState.showAdditives(additiveList)
        viewState.changeQuantityState(
            isMinusButtonEnabled(),
            isPlusButtonEnabled()
        )
        viewState.showCost(getItemCost(), getItemCostNoDiscount(getTypeList(cartItem.typeId)))
        return cartItem
    }

    fun getProductImages(product: Product) : List<ProductPhoto> {
        return shopRepository.getProductImages(product)
    }

    /**
     * Switches to the variant at index. If the cart holds a row for that exact variant, the row
     * becomes cartItem, and its quantity, additive selection and additiveCost are restored from
     * the repository. Otherwise a new item with quantity 1 and no additives is built. In both
     * cases every additive's typeId is cleared afterwards.
     */
    fun onSelectedItemType(index: Int) {
        var selectedVariant = variantList[index]
        viewState.showProductComposition(product, selectedVariant)

        // The variant's productId must be non-null, or the !! throws.
        val selectedCartItem = findCartElement(selectedVariant.productId!!, tariffId, selectedVariant.typeId)
        if (selectedCartItem != null) {
            selectedCartItem.typeId = selectedVariant.typeId
            selectedCartItem.typeName = selectedVariant.name
            quantity = selectedCartItem.quantity
            additiveCost = getAdditiveCost(selectedCartItem.productId, CollectionHelper.convertStringToList(selectedCartItem.additiveIds))

            additiveList.forEach {
                it.isSelected = false
                it.typeId = ""
            }

            if (selectedCartItem.additiveIds.isNotEmpty()) {
                CollectionHelper.convertStringToList(selectedCartItem.additiveIds).toMutableList().forEach { additiveId ->
                    shopRepository.getProductAdditive(this.cartItem.productId, this.cartItem.sectionId, additiveId) ?: return@forEach
                    additiveList
                        .first { it.additiveId == additiveId }
                        .isSelected = true
                }
            }

            // The price is recomputed from the stored type costs, not copied from the row.
            selectedCartItem.price = getTypeCost(selectedCartItem.typeId).toString()
            cartItem = selectedCartItem
        } else {
            quantity = 1
            additiveCost = 0.0

            additiveList.forEach {
                it.isSelected = false
                it.typeId = ""
            }

            cartItem = CartItem().apply {
                additiveIds = ""
                price = getTypeCost(variantList[index]).toString()
                productId = product.productId
                providerId = product.providerId
                productName = product.name
                typeId = selectedVariant.typeId
                typeName = selectedVariant.name
                tariffId = this@ProductDialogPresenter.tariffId
                quantity = this@ProductDialogPresenter.quantity
                sectionId = this@ProductDialogPresenter.sectionId
                additiveCost = this@ProductDialogPresenter.additiveCost.toString()
            }
        }


        additiveList.forEach {
            it.typeId = ""
        }

            updateButton()
            viewState.showQuantity(quantity)
            viewState.showAdditives(additiveList)
            viewState.showCartItem(cartItem, index, cartItem.id != 0L)
            viewState.changeQuantityState(isMinusButtonEnabled(), isPlusButtonEnabled())
            viewState.showCost(getItemCost(), getItemCostNoDiscount(getTypeList(cartItem.typeId)))
    }

    /**
     * Throws NullPointerException when the type is not stored.
     */
    fun getType(typeId: String) = shopRepository.getProductType(typeId)!!

    /**
     * Adds up the repository cost of each type in the list.
     */
    private fun getTypeCost(typeList: List<ProductType>): Double {
        var costSum = 0.0
        typeList.forEach {
            costSum += getTypeCost(it)
        }
        return costSum
    }

    /**
     * Parses the comma list and skips ids with no stored type. For example, "t1,t9" with t9
     * unknown sums only t1.
     */
    private fun getTypeCost(typeIds: String): Double {
        var costSum = 0.0
        CollectionHelper.convertStringToList(typeIds)
            .forEach { typeId ->
                costSum += getTypeCost(shopRepository.getProductType(typeId) ?: return@forEach)
            }
        return costSum
    }

    /**
     * Keeps ids whose stock is positive or unknown, then drops ids with no stored type.
     */
    fun getTypeListWithRemainders(typeIds: String) = CollectionHelper.convertStringToList(typeIds).filter { isProductTypeOnStock(productId, it)}.mapNotNull { shopRepository.getProductType(it) }

    private fun getTypeList(typeIds: String) =
        CollectionHelper.convertStringToList(typeIds).mapNotNull { shopRepository.getProductType(it) }.toList()

    private fun getTypeCost(type: ProductType): Double = shopRepository.getTypeCost(type)

    /**
     * Toggles one additive and rebuilds additiveCost from all selected additives. For example,
     * selected costs 1.50 and 0.50 give 2.0 per unit. additiveIds becomes an empty string when
     * nothing is selected, and otherwise the ids joined by CollectionHelper.
     */
    fun onAdditiveChecked(additive: Additive) {
        additiveCost = 0.0

        additive.isSelected = !additive.isSelected
        additiveList.filter { it.isSelected }.forEach {
            additiveCost += it.cost.toDouble()
        }

        cartItem.additiveIds = if (additiveList.filter { it.isSelected }
                .map { it.additiveId }.isEmpty()) ""
        else CollectionHelper.convertListToString(additiveList.filter { it.isSelected }
            .map { it.additiveId }, false)

        // Reprices the type part so the total reflects current type costs.
        cartItem.price = RoundUtils.formatPrice(getTypeCost(cartItem.typeId))
        cartItem.additiveCost = additiveCost.toString()
        viewState.showCost(getItemCost(), getItemCostNoDiscount(getTypeList(cartItem.typeId)))
        updateButton()

        viewState.showAdditives(additiveList)
    }

    /**
     * Sets the main button from stock and cart state. Out of stock gives the absent text,
     * disabled. An in-stock item whose quantity and additive ids equal its cart row gives already
     * added, disabled. A differing cart row gives save, and a new item gives add to cart.
     * Multi-selection products also need the number of chosen types within countMin..countMax; for
     * example, countMin 1, countMax 3 and "t1,t2" give 2, so the button is enabled.
     */
    private fun updateButton() {
        val existingCartItem = shopRepository.getCartItem(productId, tariffId, cartItem.typeId)
        val isThisProductExistInCart = existingCartItem != null

        val mainButtonEnabled =
            CollectionHelper.convertStringToList(cartItem.typeId).size >= product.countMin && CollectionHelper.convertStringToList(cartItem.typeId).size <= product.countMax

        val isOnStock = isProductTypeOnStock()

        // Out of stock counts as already present, which forces the button off.
        val isSameProductExists =
            if (isOnStock) {
                if (isThisProductExistInCart) {
                    cartItem.quantity == existingCartItem?.quantity &&
                            cartItem.additiveIds == existingCartItem?.additiveIds
                } else false
            } else true

        val buttonText = if (isSameProductExists) {
            R.string.already_added
        } else {
            if (isThisProductExistInCart) {
                R.string.button_save
            } else {
                R.string.add_to_cart
            }
        }

        val enabled = if (isSameProductExists) {
            false
        } else {
            if (isOnStock) {
                if(product.isMultiSelectionProduct()) mainButtonEnabled else true
            } else false
        }

        viewState.showControlButton(enabled, if (isOnStock) buttonText else R.string.absent)

    }

    private fun getItemCost(): Double {
        return (cartItem.price.toDouble() + additiveCost) * quantity
    }

    /**
     * Returns null when no type has a discount price. Otherwise it returns the total from base
     * costs: costs 8 and 4 with one discounted, additives 1 and quantity 2 give 26.0.
     */
    private fun getItemCostNoDiscount(productTypeList: List<ProductType>): Double? {
        var isDiscount = false
        var cost = 0.0

        productTypeList.forEach {
            if (it.costWithDiscount != null) isDiscount = true
            cost += it.cost.toDouble()
        }

        return if (isDiscount) {
            (cost + additiveCost) * quantity
        } else {
            null
        }
    }

    /**
     * Ids with no stored additive add nothing.
     */
    private fun getAdditiveCost(productId: String, checkedIds: List<String>): Double {
        var price = 0.0
        if (checkedIds.isNotEmpty()) {
            checkedIds.forEach {
                val additive = shopRepository.getProductAdditive(productId, sectionId, it) ?: return@forEach
                price += additive.cost.toDouble()
            }
        }

        return price
    }

    /**
     * A positive value updates both quantity fields and reprices. Zero deletes the working
     * cartItem when the product has any cart row for this tariff, logs remove_from_cart and leaves
     * quantity unchanged. updateButton runs afterwards in every case.
     */
    fun changeQuantity(quantity: Int) {
        if (quantity > 0) {
            this.quantity = quantity
            cartItem.quantity = quantity
        }

        if (quantity == 0) {

            if (findCartElement(productId, tariffId) != null) {
                val itemData: MutableMap<String, String> = mutableMapOf()
                itemData["name"] = shopRepository.getProduct(productId)?.name ?: "empty"
                itemData["price"] = ((cartItem.price.toDouble() + cartItem.additiveCost.toDouble()) * cartItem.quantity).toString()
                AnalyticsHelper.pushEvent(context, "remove_from_cart", itemData)
                deleteCartItem(cartItem)
            }
        } else {
            // Cutlery takes the product price, because it has no stored types to sum.
            if (cartItem.productId == "cutlery") {
                cartItem.price = product.price ?: "0.0"
            } else {
                cartItem.price = getTypeCost(cartItem.typeId).toString()
                // A discount price is passed only when exactly one type is selected, since
                // singleOrNull yields null for several.
                cartItem.priceWithDiscount =
                    RoundUtils.formatPrice(getTypeList(cartItem.typeId).singleOrNull()?.costWithDiscount?.toDoubleOrNull(),true)
            }
            cartItem.quantity = quantity
            viewState.changeQuantityState(isMinusButtonEnabled(), isPlusButtonEnabled())

            viewState.showCost(
                getItemCost(),
                getItemCostNoDiscount(if (productId == "cutlery") listOf() else getTypeList(cartItem.typeId))
            )
            viewState.showQuantity(quantity)
        }

        updateButton()
    }

    /**
     * Compares the working quantity with the stored remainder for the working type at the current
     * address; quantity 3 with count 2 gives false. With no address or no remainder record it
     * returns true, and it logs only when the address is missing.
     */
    private fun isProductTypeOnStock(): Boolean {
        return providerAddressId?.let {
            shopRepository.getProductRemainders(
                cartItem.productId, it, cartItem.typeId
            )?.let {
                cartItem.quantity <= it.count
            }
        } ?: if (providerAddressId == null) {
            Timber.e("Provider address id is null")
            true
        } else {
            true
        }
    }


    /**
     * In stock means a positive remainder count. A missing address or record also counts as in
     * stock.
     */
    private fun isProductTypeOnStock(productId: String, typeId: String): Boolean {
        return providerAddressId?.let {
            shopRepository.getProductRemainders(
                productId, it, typeId
            )?.let {
                it.count > 0
            }
        } ?: true
    }

    /**
     * Same check as for the working item, but for any given type.
     */
    fun isRemaindersAvailable(cartItem: CartItem, typeId: String): Boolean {
        return providerAddressId?.let {
            shopRepository.getProductRemainders(
                cartItem.productId, it, typeId
            )?.let {
                cartItem.quantity <= it.count
            }
        } ?: true
    }

    /**
     * Enabled while the quantity is above 1, or at any quantity when a cart row exists for the
     * working type.
     */
    private fun isMinusButtonEnabled(): Boolean {
        return shopRepository.getCartItem(productId, tariffId, cartItem.typeId) != null || cartItem.quantity > 1
    }

    /**
     * Disabled only once the quantity reaches the stored count; count 5 with quantity 5 disables
     * it.
     */
    private fun isPlusButtonEnabled(): Boolean {
        return providerAddressId?.let {
            shopRepository.getProductRemainders(
                cartItem.productId, it, cartItem.typeId
            )?.let {
                cartItem.quantity < it.count
            } ?: true
        } ?: true
    }

    /**
     * True when the tariff's cart is empty or its first item has this provider. Only the first
     * item is compared.
     */
    fun isSameProvider(providerId: String, tariffId: String): Boolean =
        shopRepository.getCartList(tariffId).isEmpty() || shopRepository.getCartList(tariffId)[0].providerId == providerId

    private fun findCartElement(
        productId: String,
        tariffId: String,
        typeId: String
    ): CartItem? = shopRepository.getCartItem(productId, tariffId, typeId)

    private fun findCartElement(productId: String, tariffId: String): CartItem? =
        shopRepository.getCartItem(productId, tariffId)

    /**
     * Launched unconfined, so the work starts on the calling thread. The product count is set
     * after upsertCartItem returns.
     */
    private fun upsertCartItem(cartItem: CartItem) {
        presenterScope.launch(Dispatchers.Unconfined) {
            shopRepository.upsertCartItem(cartItem).also {
                shopRepository.setProductCount(productId, providerId, cartItem.quantity)
            }
        }
    }

    private fun deleteCartItem(cartItem: CartItem) {
        shopRepository.deleteCartItem(cartItem.id)
    }


    /**
     * Stores the working item and logs edit_product or add_to_cart with the line total, computed
     * as (price + additiveCost) * quantity. For an add, the name joins the product and type names.
     * For an edit, cutlery omits the type. The view then gets the product's cart count for the
     * item's tariff.
     */
    fun saveItem(isEditItem: Boolean) {
        upsertCartItem(cartItem)

        val itemData: MutableMap<String, String> = mutableMapOf()
        if (isEditItem) {
            itemData["name"] = cartItem.productName?: ""
            if (cartItem.productId != "cutlery")
                itemData["type"] = cartItem.typeName?: ""
            itemData["quantity"] = cartItem.quantity.toString()
            itemData["price"] =
                ((cartItem.price.toDouble() + cartItem.additiveCost.toDouble()) * cartItem.quantity).toString()

            AnalyticsHelper.pushEvent(context, "edit_product", itemData)
        } else {
            itemData["name"] = cartItem.productName + ", " + cartItem.typeName
            itemData["quantity"] = quantity.toString()
            itemData["price"] =
                ((cartItem.price.toDouble() + cartItem.additiveCost.toDouble()) * cartItem.quantity).toString()

            AnalyticsHelper.pushEvent(context, "add_to_cart", itemData)
        }


        viewState.onUpdatedProduct(
            false,
            true,
            true,
            shopRepository.getCartItemCount(cartItem.productId, cartItem.tariffId!!)
        )
    }

    /**
     * Only deletes the stored cart list. cartItem and the view are left unchanged.
     */
    fun clearCartList() {
        shopRepository.deleteCartList()
    }
}
