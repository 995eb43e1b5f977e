/*
 * Shows a paged two-column grid of one provider's favorite products and lets the user add,
 * increment, decrement or remove them from the cart. onViewCreated reads the required arguments,
 * starts the presenter and builds the adapter, whose listener sends key presses to presenter cart
 * calls, confirmation dialogs or the product dialog. It then sets up the grid layout, item spacing
 * and a load-state observer. The presenter pushes paging data through showList, while adapter load
 * states drive showScreenState, which switches between the list and a fullscreen loading or
 * warning view.
 */
package com.braderel.pro.ui.shop.favorite_list

import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.paging.LoadState
import androidx.paging.PagingData
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.favorite_list.adapters.FavoriteListAdapter
import com.braderel.pro.ui.shop.favorite_list.adapters.FavoriteListLoadStateAdapter
import com.braderel.pro.ui.shop.product.ProductDialogFragment
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import kotlinx.android.synthetic.main.fragment_favorite_list.view.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import timber.log.Timber

class FavoriteListFragment : MvpAppCompatFragment(R.layout.fragment_favorite_list), FavoriteListView {
    /**
     * The presenter is built by Koin inside the moxyPresenter delegate, so Moxy owns its lifetime,
     * not this fragment instance.
     */
    val presenter by moxyPresenter { getKoin().get<FavoriteListPresenter>() }
    /**
     * Set in onViewCreated, so every adapter?. call made before then does nothing.
     */
    private var adapter: FavoriteListAdapter? = null
    /**
     * Kept so that repeated minus presses at count 1 open no second dialog while one is still
     * showing.
     */
    private var confirmationDialog: ConfirmationDialog? = null
    private var dialogProduct: ProductDialogFragment? = null
    /**
     * Holds the collection of the current paging flow, so showList can cancel it before it
     * collects a new flow.
     */
    private var listJob: Job? = null

    private var addressId: String? = null
    /**
     * Assigned in onViewCreated, which throws when the argument is missing, so later reads never
     * meet an unset value.
     */
    private lateinit var tariffId: String

    /**
     * Shared by the layout manager, the span lookup and the spacing decoration, so all three agree
     * on the column count.
     */
    private val spanCount = 2

    /**
     * The cast requires ShopRootActivity as host and fails with ClassCastException under any other
     * activity.
     */
    override fun onStart() {
        super.onStart()
        (activity as ShopRootActivity).setToolbarText(requireActivity().getString(R.string.menu_favorites))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tariff and provider ids are required and throw when absent, while the address id may
        // stay null and is passed on as is.
        addressId = arguments?.getString("address_id")
        tariffId = arguments?.getString("tariff_id")
            ?: throw IllegalArgumentException("Unknown tariff id")
        val providerId = arguments?.getString("provider_id")
            ?: throw IllegalArgumentException("Unknown provider id")
        // init runs before getPage, so the presenter has its provider id before the first page is
        // requested.
        presenter.init(providerId)
        presenter.getPage(addressId, providerId, tariffId)

        adapter = FavoriteListAdapter(object : ProviderCatalogProductViewHolder.ProductCatalogListener{
            override fun getCurrency(): String {
                return BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)
            }

            override fun getProfile(): Profile {
                return presenter.profile
            }

            override fun getProvider(): Provider {
                // The !! throws if the presenter has no shop provider when a holder asks for it.
                return presenter.getShopProvider()!!
            }

            override fun onClickProduct(product: Product, index: Int) {
                // The tariff id here comes from the presenter, not from the fragment's own
                // argument.
                val bundle = bundleOf(
                    "product_id" to product.productId,
                    "product_name" to product.name,
                    "provider_id" to product.providerId,
                    "section_id" to product.sectionId,
                    "tariff_id" to presenter.tariffId!!,
                )

                showProductDialog(product, index, bundle)
            }

            override fun onItemClick(item: IHasId) { }

            // Plus increments the count, and minus decrements it only while the count is above 1;
            // at count 1 a minus asks for confirmation, and accepting deletes the cart item.
            override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
                if(action == AdapterKeyAction.KEY_PLUS){
                    presenter.updateQuantity(product, true)
                }else if(action == AdapterKeyAction.KEY_MINUS){
                    if(product.count > 1){
                        presenter.updateQuantity(product, false)
                    }else{
                        if(confirmationDialog.isNotShowing()){
                            confirmationDialog = ConfirmationDialog(
                                getString(R.string.delete_product_from_cart),
                                object : ConfirmationDialog.ConfirmActionListener{
                                    override fun onAccept() {
                                        presenter.deleteCartItem(product)
                                        confirmationDialog?.dismiss()
                                    }

                                    override fun onReject() {
                                        confirmationDialog?.dismiss()
                                    }
                                }
                            )
                            // Not cancelable, so the dialog closes only through accept or reject,
                            // and both of them dismiss it.
                            confirmationDialog?.isCancelable = false
                            confirmationDialog?.show(requireActivity().supportFragmentManager)
                        }
                    }
                }else if(action == AdapterKeyAction.KEY_ADD){
                    // Add is allowed directly when the product matches the cart's provider and
                    // tariff: an existing cart item is incremented, otherwise a new one is
                    // inserted. Any other product asks the user to replace the cart.
                    if(presenter.isSameProvider(product.providerId!!, presenter.tariffId!!)){
                        if (presenter.getCartItem(product.productId) != null) {
                            presenter.updateQuantity(product, true)
                        } else {
                            presenter.insertCartItemFromCatalog(product)
                        }
                    }else{
                        val builder = AlertDialog.Builder(requireContext())
                        builder.setMessage(requireActivity().getString(R.string.change_provider_alert))

                        // The cart is cleared before the insert, so the new product is the only
                        // item left afterwards.
                        builder.setPositiveButton(R.string.dialog_answer_confirm){ _, _ ->
                            presenter.clearCart(presenter.tariffId!!)
                            presenter.insertCartItemFromCatalog(product)
                        }
                        builder.setNegativeButton(R.string.dialog_answer_cancel){dialog, _ ->
                            dialog.dismiss()
                        }
                        builder.create().show()
                    }
                }
            }

            override fun isAllowToAddQuantity(product: Product): Boolean {
                return presenter.isRemaindersAvailable(product)
            }

            override fun isProductInStock(product: Product): Boolean {
                return presenter.isProductInStock(product)
            }
        })

        val layoutManager = GridLayoutManager(requireView().rv_favorites.context, spanCount)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With spanCount 2, two type-103 items share a row, while any other type, or position
            // 0 before the adapter exists, fills the row.
            override fun getSpanSize(position: Int): Int {
                // View types 102 and 103 take a single column, everything else spans the whole row
                return when(adapter?.getItemViewType(position) ?: 0){
                    102, 103 -> 1
                    105 -> spanCount
                    106 -> spanCount
                    203 -> spanCount
                    300 -> spanCount
                    else -> spanCount
                }
            }
        }
        requireView().rv_favorites.layoutManager = layoutManager

        // onDraw is empty, so no divider lines are drawn; the decoration only sets item offsets.
        requireView().rv_favorites.addItemDecoration(object: DividerItemDecoration(context, RecyclerView.VERTICAL) {
            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {}

            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State)
            {
                val position = parent.getChildAdapterPosition(view)
                // Views without an adapter position, such as those being removed, keep their
                // offsets unchanged and only log a warning.
                if(position != RecyclerView.NO_POSITION){
                    // Grid products get the wider spacing on the outer edges of the row
                    if(adapter?.getItemViewType(position) == 103){
                        // With two columns the span index is 0 or 1, so a left item gets
                        // left=medium and right=small, and a right item gets left=small and
                        // right=medium.
                        val spanIndex: Int? = layoutManager.spanSizeLookup?.getSpanIndex(position,
                            spanCount)

                        val spaceSmall = resources.getDimensionPixelSize(R.dimen.space_small_xs)
                        val spaceMedium = resources.getDimensionPixelSize(R.dimen.space_medium_ml)

                        outRect.left = if(spanIndex == 0) spaceMedium else spaceSmall
                        outRect.top = spaceSmall
                        outRect.right = if(spanIndex == spanCount - 1) spaceMedium else spaceSmall
                        outRect.bottom = spaceSmall
                    }
                }else{
                    Timber.w("Product position is $position")
                }
            }
        })

        // Runs in the view's lifecycle scope, so collection stops with the view, and collectLatest
        // drops a state still being handled when a newer one arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            adapter?.loadStateFlow?.collectLatest {loadState ->
                val screenState = when (val refresh = loadState.source.refresh) {
                    is LoadState.Loading -> {
                        ScreenState.Loading
                    }
                    is LoadState.NotLoading -> {
                        ScreenState.Success()
                    }
                    is LoadState.Error -> {
                        // The Paging error is turned into a string resource id by ErrorUtils and
                        // then into text for the warning view.
                        val errorString = view.context.getString(ErrorUtils.getErrorDescription(refresh.error))
                        ScreenState.Error(errorString)
                    }
                }
                showScreenState(screenState)
            }
        }

        // The footer's retry button calls retry on this adapter, which reloads the page that
        // failed.
        requireView().rv_favorites.adapter = adapter?.withLoadStateFooter(
            FavoriteListLoadStateAdapter { adapter?.retry() }
        )
    }

    private fun showScreenState(screenState: ScreenState){
        // The list is visible only on Success, while Loading and Error hide it behind the
        // fullscreen view.
        requireView().rv_favorites.isVisible = screenState is ScreenState.Success

        if(screenState is ScreenState.Success){
            UiUtils.changeFullscreenDialogState(requireView().fullscreen_dialog, "HIDDEN")
        }else if(screenState is ScreenState.Loading){
            UiUtils.changeFullscreenDialogState(requireView().fullscreen_dialog, "LOADING")
        }else if(screenState is ScreenState.Error){
            UiUtils.changeFullscreenDialogState(requireView().fullscreen_dialog, "WARNING", message = screenState.errorMessage)
        }
    }

    override fun showList(flow: Flow<PagingData<IHasId>>) {
        listJob?.cancel()
        // This uses the fragment's lifecycleScope rather than the view's, and distinctUntilChanged
        // skips a PagingData that equals the one just collected.
        listJob = lifecycleScope.launch {
            flow.distinctUntilChanged().collectLatest {
                adapter?.submitData(it)
            }
        }
    }

    private fun showProductDialog(product: Product, index: Int, bundle: Bundle){
        // The isNotShowing guard stops a second product dialog from opening over one that is
        // already visible.
        if(dialogProduct.isNotShowing()){
            dialogProduct = ProductDialogFragment.createInstance(bundle, object : ProductDialogFragment.OnProductUpdatedListener{
                override fun returnBack(isFavorite: Boolean) {
                    // When the product is no longer a favorite, the page is requested again so the
                    // list reflects the change.
                    if(!isFavorite) {
                        presenter.getPage(addressId, presenter.providerId, tariffId)
                    }
                }

                override fun onUpdatedProduct(deleted: Boolean, count: Int) {
                    // The !! throws if the presenter has no cart for this tariff. When exactly one
                    // item remains and findCutlery returns non-null, the whole cart is cleared; in
                    // every other case the presenter gets a mutable copy of the cart.
                    val currentCart = presenter.getCartList(tariffId)!!
                    if(currentCart.size == 1){
                        val cutlery = presenter.findCutlery(tariffId)
                        if(cutlery != null){
                            presenter.clearCart(tariffId)
                        }else{
                            presenter.cartList = currentCart.toMutableList()
                        }
                    }else{
                        presenter.cartList = currentCart.toMutableList()
                    }

                    // The count is written into the same product object that the adapter shows, so
                    // redrawing that row displays the new quantity.
                    product.count = count
                    adapter?.notifyItemChanged(index)
                }

                override fun onDialogDismiss() {
                    (activity as ShopRootActivity).checkCart("")
                }
            })
            dialogProduct?.show(childFragmentManager)
        }
    }

    override fun showUpdatedProduct(product: IHasId?) {
        // The index is found by equality in the currently loaded snapshot; after the row is
        // redrawn, the activity rechecks the cart.
        val index = adapter?.snapshot()?.indexOf(product) ?: -1
        adapter?.notifyItemChanged(index)
        (activity as ShopRootActivity).checkCart("")
    }
}
