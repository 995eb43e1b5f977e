/*
 * Runs a product search screen for one provider: text in the query field goes through callSearch
 * to the presenter, and results come back through showContent, showLoading, showScreenState and
 * showUpdatedProduct. Results appear in a two-column grid of product cards, with some view types
 * spanning the full row. Product counts live in presenter.contentList, the same objects the
 * adapter shows, so this activity changes counts in place and then notifies the adapter by index.
 * A bottom bar slides in whenever the presenter's cart for the current tariff has items and opens
 * the cart screen in ShopRootActivity. The presenter is built lazily from the tariff_id and
 * provider_id intent extras, so both must be present before the presenter is first used.
 */
package com.braderel.pro.ui.shop.search_items

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.search.SearchTag
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.data.storage.mappers.shop.catalog.ProductItemToProductMapper
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.base.recyclerview.PaginationScrollListener
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.product.ProductDialogFragment
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show as showView
import kotlinx.android.synthetic.main.activity_search_products.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import timber.log.Timber

class SearchProductActivity : MvpLocalizedCompatActivity(R.layout.activity_search_products), SearchProductView {

    /**
     * Both extras are required: the `!!` throws if the intent lacks tariff_id or provider_id.
     * tariffId and providerId are assigned here when the presenter is first created, and again in
     * onCreate so a retained presenter still leaves them set.
     */
    private val presenter by moxyPresenter {
        tariffId = intent?.extras?.getString("tariff_id")!!
        providerId = intent?.extras?.getString("provider_id")!!
        SearchProductPresenter(
            this,
            getKoin().scopeRegistry.rootScope.get<ProfileRepository>(),
            getKoin().scopeRegistry.rootScope.get<ShopRepository>(),
            getKoin().scopeRegistry.rootScope.get<OrderRepository>(),
            getKoin().scopeRegistry.rootScope.get<TenantRepository>(),
            getKoin().scopeRegistry.rootScope.get<PreferencesHelper>(),
            getKoin().scopeRegistry.rootScope.get<ProductItemToProductMapper>(),
            providerId!!
        )
    }

    /**
     * Public and nullable, but the product dialog bundle and getProvider force-unwrap tariffId and
     * providerId with `!!`, so clicks throw if either extra was missing.
     */
    var tariffId: String? = null
    var providerId: String? = null

    /**
     * Column count of the grid; span lookup and item offsets both compare against it, so it must
     * stay in step with the grid layout manager.
     */
    private val spanCount: Int = 2
    /**
     * Main-thread handler used only by checkCart to show or hide the bottom bar.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var contentAdapter: BaseItemsAdapter? = null
    private var layoutManagerContent: GridLayoutManager? = null
    private var confirmationDialog: ConfirmationDialog? = null
    private var dialogProduct: ProductDialogFragment? = null
    /**
     * Holds the handler and runnable of the pending debounced search, so the next callSearch can
     * cancel it before scheduling or submitting a new one.
     */
    private var handlerSearchRequest: Handler? = null
    private var runnableSearchRequest: Runnable? = null

    @SuppressLint("SetTextI18n", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tariffId = intent?.extras?.getString("tariff_id")
        providerId = intent?.extras?.getString("provider_id")
        // Vertical grid where each row holds spanCount cells.
        layoutManagerContent = GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Full-row view types return spanCount and take both columns; anything else,
                // including a null adapter, takes one column, so product cards sit two per row.
                override fun getSpanSize(position: Int): Int {
                    // These view types take the full row
                    return when(contentAdapter?.getItemViewType(position)) {
                        202,
                        116,
                        105 -> spanCount
                        else -> 1
                    }
                }
            }
        }
        // One listener object serves product cards, section headers and plain item clicks such as
        // search tags, and it reaches the presenter for every cart action.
        contentAdapter = BaseItemsAdapter(object : ProviderCatalogProductViewHolder.ProductCatalogListener,
            ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener,
            OnItemClickListener {
            override fun onClickProduct(product: Product, index: Int) {
                val bundle = bundleOf(
                    "product_id" to product.productId,
                    "product_name" to product.name,
                    "provider_id" to product.providerId,
                    "section_id" to product.sectionId,
                    "tariff_id" to tariffId!!
                )
                // Returns early unless isNotShowing reports the dialog as not showing, so a second
                // tap cannot stack another product dialog.
                if (!dialogProduct.isNotShowing()) {
                    return
                }

                UiUtils.hideKeyboard(this@SearchProductActivity, ed_query)
                dialogProduct = ProductDialogFragment.createInstance(bundle, object : ProductDialogFragment.OnProductUpdatedListener {
                    override fun onUpdatedProduct(deleted: Boolean, count: Int) {
                        // When the cart holds exactly one entry and findCutlery returns a non-null
                        // item, the whole cart for this tariff is cleared.
                        if (presenter.getCartList(presenter.tariff.tariffId).size == 1 && presenter.findCutlery(presenter.tariff.tariffId) != null) {
                            presenter.clearCart(presenter.tariff.tariffId)
                        }
                        // Updates the count of every list entry with the same productId, then
                        // redraws only that row, since the same product can appear in more than
                        // one place.
                        presenter.contentList.forEachIndexed { index, content ->
                            run {
                                if (content is Product && content.productId == product.productId) {
                                    (presenter.contentList[index] as Product).count = presenter.getProductCount(content.productId)
                                    contentAdapter?.notifyItemChanged(index)
                                }
                            }
                        }
                        // Runs last so the bottom bar reflects the cart after any clearing above.
                        checkCart()
                    }
                })

                dialogProduct?.show(supportFragmentManager)
            }

            override fun getCurrency(): String {
                return BusinessUtils.getCurrencySymbol(this@SearchProductActivity, presenter.profile.balanceCurrency)
            }

            override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
                when (action) {
                    AdapterKeyAction.KEY_PLUS -> presenter.updateQuantity(product, true)
                    AdapterKeyAction.KEY_MINUS -> {
                        // Minus on a count above 1 just decrements; at 1 or lower it asks for
                        // confirmation first, because the next step removes the item from the
                        // cart.
                        if (product.count > 1) {
                            presenter.updateQuantity(product, false)
                        } else {
                            if (!confirmationDialog.isNotShowing()) {
                                return
                            }

                            confirmationDialog = ConfirmationDialog(
                                getString(R.string.delete_product_from_cart),
                                object : ConfirmationDialog.ConfirmActionListener {
                                    override fun onAccept() {
                                        // checkCart runs only when deleteCartItem returns a
                                        // positive number; the dialog is dismissed either way.
                                        if (presenter.deleteCartItem(product) > 0) {
                                            checkCart()
                                        }
                                        confirmationDialog?.dismiss()
                                    }

                                    override fun onReject() {
                                        confirmationDialog?.dismiss()
                                    }
                                })
                            // Not cancelable, so only the accept or reject buttons close it.
                            confirmationDialog?.setCancelable(false)
                            confirmationDialog?.show(supportFragmentManager)
                        }
                    }
                    AdapterKeyAction.KEY_ADD -> {
                        presenter.insertCartItemFromCatalog(product)
                    }
                    else -> {
                    }
                }
            }

            // The adapter uses these two checks to decide whether to allow more quantity and
            // whether to show the product as in stock.
            override fun isAllowToAddQuantity(product: Product): Boolean {
                return presenter.isRemaindersAvailable(product)
            }

            override fun isProductInStock(product: Product): Boolean {
                return presenter.isProductInStock(product)
            }

            override fun getProfile(): Profile {
                return presenter.profile
            }

            override fun getProvider(): Provider {
                // Throws if the presenter has no provider for providerId.
                return presenter.getProvider(providerId!!)!!
            }

            override fun onItemClick(item: IHasId) {
                when (item) {
                    is SearchTag -> {
                        // setText fires onTextChanged right away, which schedules a debounced
                        // search; the submitted callSearch that follows cancels that pending
                        // search and sends the query at once.
                        ed_query.setText(item.text)
                        ed_query.setSelection(item.text.length)
                        callSearch(item.text, true)
                        UiUtils.hideKeyboard(this@SearchProductActivity, ed_query)
                    }
                }
            }
        })

        // No item animator, so the frequent notifyItemChanged calls on count changes redraw rows
        // without change animations.
        rv_content.itemAnimator = null
        rv_content.adapter = contentAdapter
        rv_content.layoutManager = layoutManagerContent
        // Must come after the layout manager is set, because the listener casts it;
        // GridLayoutManager extends LinearLayoutManager, so the cast works.
        rv_content.addOnScrollListener(object : PaginationScrollListener(rv_content.layoutManager as LinearLayoutManager) {
            // Paging stops once contentPage reaches totalPage, and no new page is requested while
            // the presenter reports a load in progress.
            override fun isLastPage(): Boolean = presenter.contentPage >= presenter.totalPage
            override fun isLoading(): Boolean {
                return presenter.isContentLoadingNow
            }

            override fun loadMoreItems() {
                // The page number is advanced before the request, and the presenter's lastQuery is
                // reused so the next page matches the current results.
                presenter.contentPage += 1
                presenter.searchItems(presenter.lastQuery)
            }
        })
        rv_content.addItemDecoration(object : DividerItemDecoration(this, RecyclerView.VERTICAL) {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                        state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                if (position != RecyclerView.NO_POSITION) {
                    when(contentAdapter?.getItemViewType(position)) {
                        // Grid product cards get wider outer margins on the first and last column
                        103 -> {
                            // Column of this card, from 0 to spanCount - 1. With spanCount 2,
                            // column 0 gets the wide margin on the left and column 1 gets it on
                            // the right; every other side gets the small space.
                            val thirdSpecialFrame =
                                    layoutManagerContent?.spanSizeLookup?.getSpanIndex(position, spanCount)

                            val spaceRegularRight = resources.getDimensionPixelSize(R.dimen.space_small_xs)
                            val spaceSpecialLeft = resources.getDimensionPixelSize(R.dimen.space_medium_ml)

                            val spaceLeft = if  (thirdSpecialFrame == 0) spaceSpecialLeft else spaceRegularRight
                            val spaceTop = spaceRegularRight
                            val spaceRight = if  (thirdSpecialFrame == (spanCount - 1)) spaceSpecialLeft else spaceRegularRight
                            val spaceBottom = spaceRegularRight
                            outRect.set(spaceLeft, spaceTop, spaceRight, spaceBottom)
                        }
                    }
                } else {
                    Timber.w("Product position is $position")
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                // No divider is drawn
            }
        })

        // Opens the cart screen of ShopRootActivity for this provider, with no transition
        // animation.
        action_button.setOnClickListener {
            startActivity(
                Intent(this, ShopRootActivity::class.java)
                    .putExtra("shop_screen_type", R.id.nav_cart)
                    .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                    .putExtra("shop_screen_show_provider_block", true)
                    .putExtra("provider_id", presenter.providerId)
            )
            overridePendingTransition(0, 0)
        }
        btn_back.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                onBackPressed()
            }
        })

        // Only the keyboard's search action is consumed: it hides the keyboard, drops focus and
        // submits at once; other actions return false and go on to default handling.
        ed_query.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                UiUtils.hideKeyboard(this, ed_query)
                ed_query.clearFocus()
                callSearch(v?.text?.toString() ?: "", true)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        ed_query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Every edit, including clearing the field, goes through the debounced path.
                callSearch(s.toString(), false)
                // The clear icon is shown whenever the field contains text.
                val icon = if (!s.isNullOrEmpty())
                    ContextCompat.getDrawable(this@SearchProductActivity, R.drawable.close_gray)
                else
                    null
                ed_query.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null)
            }

            override fun afterTextChanged(s: Editable?) {
            }

        })

        // Tapping the clear icon at the end of the field clears the query
        ed_query.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // Index 2 is the end drawable slot. A release within twice the icon width of the
                // field's right edge clears the text, e.g. width 1000 and icon 48 clears for x
                // >= 904.
                ed_query.compoundDrawables[2]?.let {
                    if (event.x >= (ed_query.width - it.bounds.width() * 2)) {
                        ed_query.text.clear()
                    }
                }
            }
            // Returning false lets the EditText still handle the touch, such as cursor placement
            // and focus.
            false
        }
    }

    /**
     * Cleans the query, cancels any pending typed search, resets the presenter's metadata, then
     * either searches at once (submitted) or after 1300 ms (typed). A null query does nothing.
     * Each keystroke cancels the previous pending search, so only the last one within 1300 ms is
     * sent.
     */
    private fun callSearch(query: String?, isSubmitted: Boolean) {
        if (query != null) {
            // Drops each digit that directly precedes a letter, then every '+', '<' and '>'. For
            // example, "  2kg +milk " trims to "2kg +milk", loses "2k" to become "g +milk", then
            // loses '+' to become "g milk".
            val requestToSubmit = "[\\d][\\p{L}]".toRegex()
                    .replace(query.trim(), "")
                    .replace("+", "")
                    .replace("<", "")
                    .replace(">", "")
            runnableSearchRequest?.let {
                handlerSearchRequest?.removeCallbacks(it)
            }
            presenter.resetMetaData()
            if (isSubmitted) {
                presenter.searchItems(requestToSubmit)
            } else {
                // Typed queries are debounced before the request is sent
                val runnable = runnable { presenter.searchItems(requestToSubmit) }
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed(runnable, 1300)
                handlerSearchRequest = handler
                runnableSearchRequest = runnable
            }
            // A cleaned query of zero or one character also asks the presenter for search tags,
            // alongside the search itself.
            if (requestToSubmit.length <= 1) {
                presenter.requestSearchTags()
            }
        }
    }

    override fun showLoading(isLoading: Boolean) {
        // true appends a loader row to the adapter; false calls delFooter.
        if (isLoading) contentAdapter?.addLoader() else contentAdapter?.delFooter()
    }

    /**
     * On return from other screens, the cart may have changed: the bottom bar is updated, counts
     * are refreshed from the cart, and a non-empty query is submitted again before the keyboard
     * opens.
     */
    override fun onResume() {
        super.onResume()
        checkCart()
        updateCountAfterBack()
        if (!ed_query.text.isNullOrEmpty()) {
            callSearch(ed_query.text.toString(), true)
        }
        UiUtils.showKeyboard(this, ed_query)
    }

    override fun onPause() {
        super.onPause()
        UiUtils.hideKeyboard(this, ed_query)
    }

    /**
     * Starts fading the bottom bar and sliding it down by its own height, then calls hide on it.
     */
    private fun hideContent() {
        bottom_container
                .animate()
                .alpha(0.0f)
                .translationY(bottom_container.height.toFloat())
        bottom_container.hide()
    }

    /**
     * The view is shown first so the slide-up and fade-in over 700 ms are visible.
     */
    private fun showContent() {
        bottom_container.showView()
        bottom_container
                .animate()
                .translationY(0f)
                .alpha(1f)
                .setDuration(700)
    }

    /**
     * The adapter gets a mutable copy of the list. A non-empty result sets the Success state 300
     * ms later, which hides the full-screen dialog; an empty result leaves the current screen
     * state unchanged.
     */
    override fun showContent(contentList: List<IHasId>) {
        contentAdapter?.setItem(contentList.toMutableList())
        if (contentList.isNotEmpty()) {
            Handler(Looper.getMainLooper())
                .postDelayed(
                    { showScreenState(ScreenState.Success()) },
                    300)
        }
    }

    /**
     * Loading and Error use the full-screen dialog, Error with its message in the WARNING state.
     * Warning hides the dialog and shows the message in a snackbar instead. Any other state hides
     * the dialog.
     */
    override fun showScreenState(screenState: ScreenState) {
        if (screenState is ScreenState.Loading) {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
        } else if (screenState is ScreenState.Warning) {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
            UiUtils.showSnackBar(screenState.errorMessage, this)
        } else if (screenState is ScreenState.Error) {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", screenState.errorMessage, null)
        } else {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
        }
    }

    override fun showUpdatedProduct(product: Product) {
        // indexOf matches by equality in presenter.contentList; a product not in the list gives
        // -1, and then only the cart bar is updated.
        val index = presenter.contentList.indexOf(product)
        if (index > -1) {
            contentAdapter?.notifyItemChanged(index)
        }
        checkCart()
    }

    /**
     * Non-empty cart shows the bottom bar after 700 ms; an empty cart hides it on the next
     * main-loop pass.
     */
    fun checkCart() {
        if (presenter.getCart(presenter.tariff.tariffId).isNotEmpty()) {
            handler.postDelayed({ showContent() }, 700)
        } else {
            handler.post { hideContent() }
        }
    }

    /**
     * With an empty cart every Product is set to 0. Otherwise a product with a cart item takes
     * getProductCount, and one without a cart item is set to 0. The whole list is then redrawn,
     * because any row may have changed.
     */
    private fun updateCountAfterBack() {
        val isCartEmpty = presenter.getCartList(presenter.tariff.tariffId).isEmpty()
        presenter.contentList.forEachIndexed { index, content ->
            if (isCartEmpty && content is Product) {
                content.count = 0
            } else if (content is Product) {
                val cartItem = presenter.getCartItem(content.productId)
                if (cartItem != null) {
                    (presenter.contentList[index] as Product).count = presenter.getProductCount(cartItem.productId)
                } else {
                    content.count = 0
                }
            }
        }
        contentAdapter?.notifyDataSetChanged()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow acts like the back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
