/*
 * Shows a provider's product catalog as a two-column grid under a list of section chips, and keeps
 * the two in step. Arguments read in onCreate go to the presenter, which fills sectionList and
 * productList and calls back through the CatalogView methods. The fragment reads those lists
 * directly when it binds, scrolls and syncs counts. Scrolling the grid switches the chip list
 * between a wrapping flex layout at the top and a single horizontal row once the grid has moved
 * past it, and each snap updates the checked chip. Clicking a chip scrolls the grid to that
 * section's title, with the snap and layout listeners detached until the scroll goes idle. Cart
 * changes from the quantity keys, the confirmation dialog and the product dialog go through the
 * presenter and are copied back into product counts.
 */
package com.braderel.pro.ui.shop.catalog

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.JustifyContent
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.FlexboxLayoutManagerWrapper
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.catalog.list.SectionAdapter
import com.braderel.pro.ui.shop.product.ProductDialogFragment
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.SnapOnScrollListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class CatalogFragment : MvpAppCompatFragment(R.layout.fragment_shop_catalog), CatalogView {

    /**
     * The presenter comes from Koin inside Moxy's delegate. It is public so
     * CatalogConfirmActionListener can delete cart items through it.
     */
    val presenter by moxyPresenter { getKoin().get<CatalogPresenter>() }

    /**
     * This is a required argument: onCreate throws IllegalArgumentException when "provider_id" is
     * missing.
     */
    private var providerId: String = ""
    /**
     * Set first thing in onViewCreated. The scroll listeners, both item decorations and
     * setLinearLayoutManager all read it, so none of them may run before that.
     */
    lateinit var root: View
    /**
     * The two chip-list layouts are built once in onViewCreated and swapped by
     * setLinearLayoutManager: a horizontal row while the grid is scrolled down, and a wrapping
     * flex layout at the top.
     */
    private var layoutManagerLinear: LinearLayoutManager? = null
    private var layoutManagerFlex: FlexboxLayoutManagerWrapper? = null
    /**
     * Sum of dy since the grid was last at its top. It goes back to 0 only when the chips return
     * to the flex layout, so the offset check restarts from the top edge.
     */
    private var mScrolled = 0
    /**
     * Stops the chip layout from switching more than once per touch scroll. It is cleared whenever
     * the scroll state moves to anything other than dragging.
     */
    private var isManagerChangedInThisScrollSession = false
    /**
     * Last state reported by onScrollStateChanged. onScrolled uses it to tell an active scroll
     * from a layout pass while idle.
     */
    private var savedScrollState = 0

    /**
     * How far the grid must move before the chips collapse into a row. It is recomputed whenever
     * mScrolled is 0.
     */
    private var topOffset = 0
    /**
     * A single scroller serves both the product grid and, through scrollSection, the chip row. Its
     * targetPosition is set just before every start.
     */
    private var smoothProductScroller: CatalogSmoothScroller? = null
    /**
     * False while a chip-triggered smooth scroll runs. Further chip clicks are ignored until
     * onScrollListenerOnSection sees the idle state.
     */
    private var isClickableSection = true

    /**
     * Chooses the chip to check from the snapped grid position, by looking at the item just before
     * it in productList.
     */
    private val onScrollSnapListener = SnapOnScrollListener(
        PagerSnapHelper(),
        0,
        isPagerSnappedInCenter = true,
        onChangeListener = object : SnapOnScrollListener.OnChangeListener {
            override fun onSnapped(position: Int) {
                // skip positions outside the product list
                if (position in 1 until presenter.productList.size) {
                    // Only a Product row from another section changes the selection; title rows
                    // and rows of the current section leave it alone. Example: a snap at position
                    // 5 where item 4 is a Product of section "b" while "a" is selected unchecks
                    // "a", selects "b", scrolls the chips to "b" and checks it.
                    if (presenter.sectionList.size > 1 && presenter.productList[position - 1]
                            .let { it is Product && it.sectionId != presenter.selectedCategoryId }
                    ) {

                        // first throws if no section has selectedCategoryId, so a selection must
                        // exist before any snap.
                        presenter.sectionList.first { it.sectionId == presenter.selectedCategoryId }
                            .run {
                                isChecked = false
                                sectionAdapter?.updateItem(this)
                            }

                        presenter.selectedCategoryId =
                            (presenter.productList[position - 1] as Product).sectionId

                        scrollSection(presenter.sectionList.indexOfFirst { it.sectionId == presenter.selectedCategoryId })
                        presenter.sectionList.firstOrNull { it.sectionId == presenter.selectedCategoryId }
                            ?.run {
                                isChecked = true
                                sectionAdapter?.updateItem(this)
                            }
                    }
                }
            }
        }
    )

    /**
     * Installed alone while a chip click drives the grid. At idle, clearOnScrollListeners removes
     * it as well, the snap and layout listeners are added back, and chip clicks are allowed again.
     */
    private val onScrollListenerOnSection = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                root.findViewById<RecyclerView>(R.id.rv_products)!!.apply {
                    clearOnScrollListeners()
                    isClickableSection = true
                    addOnScrollListener(onScrollSnapListener)
                    addOnScrollListener(onScrollListener)
                }
            }
        }
    }

    private val onScrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    // At the very top of the grid during an active scroll, the chips go back to
                    // the flex layout once per session and mScrolled restarts from 0.
                    if (!root.findViewById<RecyclerView>(R.id.rv_products)!!.canScrollVertically(-1)) {
                        if (!isManagerChangedInThisScrollSession) {
                            if (savedScrollState != RecyclerView.SCROLL_STATE_IDLE) {
                                setLinearLayoutManager(false)

                                isManagerChangedInThisScrollSession = true
                                mScrolled = 0

                            }
                        }
                        if (recyclerView.scrollState != RecyclerView.SCROLL_STATE_IDLE) {
                            root.findViewById<View>(R.id.view_shadow)!!.hide()
                        }
                    } else {
                        // topOffset is fixed at the start of each downward count: the chip list's
                        // measured height when there are fewer than 10 sections, otherwise
                        // 48.getDp().
                        if (mScrolled == 0) {
                            topOffset =
                                if (presenter.sectionList.size < 10) {
                                    root.findViewById<RecyclerView>(R.id.rv_category)!!.measuredHeight
                                } else 48.getDp()
                        }
                        mScrolled += dy
                        // Example: with topOffset 300, three events of dy 120 give mScrolled 120,
                        // 240 and 360. The third passes 300, so the chips switch to the row and
                        // the shadow appears. mScrolled is not reset here, so the switch cannot
                        // repeat until the grid returns to the top.
                        if (mScrolled > topOffset) {
                            if (!isManagerChangedInThisScrollSession) {
                                setLinearLayoutManager(true)

                                root.findViewById<View>(R.id.view_shadow)!!.show()
                                isManagerChangedInThisScrollSession = true
                            }
                        }
                    }
                } catch (ex: Exception) {
                    // An exception from the view lookups is printed and that scroll event is
                    // dropped.
                    ex.printStackTrace()
                }

            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Once a drag turns into settling or idle, the next drag may switch the layout
                // again.
                if (newState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    isManagerChangedInThisScrollSession = false
                }
                savedScrollState = newState

                // When scrolling stops at the top, the flex layout is forced even if onScrolled
                // never switched it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (!root.findViewById<RecyclerView>(R.id.rv_products)!!.canScrollVertically(-1)) {
                        setLinearLayoutManager(false)
                        isManagerChangedInThisScrollSession = false
                    }

                }
            }
        }

    /**
     * Column count of the grid. CatalogItemDecoration also reads it to find the last column.
     */
    val spanCount = 2

    /**
     * Kept so a later minus press can check isNotShowing, and public so
     * CatalogConfirmActionListener can dismiss it.
     */
    var confirmationDialog: ConfirmationDialog? = null
    private var catalogAdapter: BaseItemsAdapter? = null
    private var sectionAdapter: SectionAdapter? = null
    /**
     * Kept so a second product dialog cannot open while one is showing.
     */
    private var dialogProduct: ProductDialogFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val badgeId = arguments?.getString("badge_id")
        val sectionId = arguments?.getString("section_id")
        // badgeName falls back to a single space and viewType to "items"; sectionId and badgeId
        // may stay null.
        val badgeName = arguments?.getString("badge_name")?:" "
        val viewType = arguments?.getString("view_type")?: "items"
        providerId = arguments?.getString("provider_id") ?: throw IllegalArgumentException("Unknown provider id")
        arguments?.getString("shop_screen_title")?.let {
            if (it.isNotEmpty()) setToolbarText(it)
        }
        smoothProductScroller = CatalogSmoothScroller(context)

        // Adapters are built before presenter.init, so the presenter's first callbacks have
        // something to fill. They outlive the view and are attached again in onViewCreated.
        configAdapters()
        presenter.init(providerId,sectionId,badgeId,badgeName,viewType)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        layoutManagerLinear = LinearLayoutManager(
            requireActivity(), RecyclerView.HORIZONTAL, false
        )
        layoutManagerFlex = FlexboxLayoutManagerWrapper(requireContext()).apply {
            justifyContent = JustifyContent.FLEX_START
        }
        layoutManagerFlex?.flexWrap = FlexWrap.WRAP
        // The chip list starts in the flex layout, which matches a grid at its top.
        setLinearLayoutManager(false)
        root.findViewById<RecyclerView>(R.id.rv_category)!!.run {
            adapter = sectionAdapter
            setHasFixedSize(true)
            addItemDecoration(
                object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State
                    ) {
                        // Resources and the current layout manager are read on every call, so the
                        // offsets follow setLinearLayoutManager swaps: vertical gaps are added
                        // only in the flex layout.
                        val smallMarginXS =
                            root.context.resources.getDimensionPixelSize(R.dimen.space_small_msx)
                        val smallMarginS =
                            root.context.resources.getDimensionPixelSize(R.dimen.space_small_s)
                        val layoutManager = root.findViewById<RecyclerView>(R.id.rv_category)!!.layoutManager

                        parent.getChildAdapterPosition(view).also { index ->
                            if (index != RecyclerView.NO_POSITION) {
                                if (layoutManager !is LinearLayoutManager) {
                                    outRect.top = smallMarginS
                                    outRect.bottom = smallMarginS
                                }

                                // Example with three sections: index 0 gets left 0 and right 0,
                                // index 1 gets left XS and right 0, and index 2 gets left XS and
                                // right XS.
                                outRect.left = if (index == 0) 0 else smallMarginXS
                                outRect.right =
                                    if (index == presenter.sectionList.size - 1) smallMarginXS else 0
                            }
                        }
                    }
                }
            )
        }
        val targetLayoutManager =
            GridLayoutManager(root.context, spanCount, RecyclerView.VERTICAL, false)
        targetLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // these view types fill the whole row, the rest take a single span
                return when (catalogAdapter?.getItemViewType(position) ?: 0) {
                    // Type 0, used when no adapter is set, falls to a single span; a full-width
                    // type takes both of the spanCount columns.
                    102, 103 -> 1
                    105, 106, 203, 300 -> spanCount
                    else -> 1
                }
            }
        }
        // Lets the scrollbar size be estimated from span positions, because rows mix full-width
        // and single-column cells.
        targetLayoutManager.isUsingSpansToEstimateScrollbarDimensions = true


        root.findViewById<RecyclerView>(R.id.rv_products)!!.apply {
            // Keeps up to 20 off-screen product views that can be reused without rebinding when
            // scrolling back.
            setItemViewCacheSize(20)
            addOnScrollListener(onScrollListener)
            addOnScrollListener(onScrollSnapListener)
            adapter = catalogAdapter
            layoutManager = targetLayoutManager
            // context!! requires the fragment to be attached. The decoration reads spanCount and
            // root from this fragment.
            addItemDecoration(CatalogItemDecoration(targetLayoutManager, this@CatalogFragment, this@CatalogFragment.context!!))
        }


        var show = true
        // Here the chips are hidden only in provider main mode with at most one section;
        // showSectionList applies its own rule later.
        if ((requireActivity() as ShopRootActivity).isProviderMainMode() && presenter.sectionList.size <= 1) {
            show = false
        }

        root.findViewById<RecyclerView>(R.id.rv_category)!!.visibility = if (show) View.VISIBLE else View.GONE

    }

    override fun onDestroyView() {
        // The adapters are created in onCreate and outlive the view, so detaching them releases
        // the old RecyclerViews along with the destroyed view.
        root.findViewById<RecyclerView>(R.id.rv_category)?.adapter = null
        root.findViewById<RecyclerView>(R.id.rv_products)?.adapter = null
        super.onDestroyView()
    }

    override fun pushFirebaseEvent(itemId: String, argument: Map<String, String>) {
        AnalyticsHelper.pushEvent(requireActivity(), itemId, argument)
    }

    /**
     * Swaps rv_category between the two stored managers and rebinds every chip so the decoration
     * recomputes its margins. It needs onViewCreated to have run.
     */
    fun setLinearLayoutManager(linear: Boolean) {
        root.findViewById<RecyclerView>(R.id.rv_category)!!.layoutManager =
            if (linear) layoutManagerLinear else layoutManagerFlex
        sectionAdapter?.notifyDataSetChanged()
    }

    fun shouldShowFilterButton() = presenter.propertyList.isNotEmpty()

    fun applyFilter(selectedTypeList: MutableList<Property>) {
        presenter.prepareFilteredProductList(selectedTypeList)
    }

    /**
     * MvpView
     */
    override fun showFilterButton(filterExist: Boolean) {
        (activity as? ShopRootActivity)?.showFilterButton(filterExist)
    }

    /**
     * Chips are hidden in provider main mode or when there is at most one section, and the adapter
     * is filled only when they are visible.
     */
    override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
        var show = true
        if ((requireActivity() as ShopRootActivity).isProviderMainMode() || sectionList.size <= 1) show = false

        root.findViewById<RecyclerView>(R.id.rv_category)!!.visibility = if (show) View.VISIBLE else View.GONE

        if (show) {
            sectionAdapter?.setItems(sectionList)
        }

        // Products are shown only when both products and sections exist, and the first section
        // becomes selected; any other case shows the empty-list error state.
        if (products.isNotEmpty() && (presenter.selectedCategoryId == null || sectionList.isNotEmpty()) && sectionList.isNotEmpty()) {
            presenter.selectedCategoryId = sectionList[0].sectionId
            catalogAdapter?.setItem(products)
            root.findViewById<RecyclerView>(R.id.rv_products)!!.show()
        } else showScreenState(ScreenState.Error(getString(R.string.empty_list)))
    }

    override fun showUpdatedProduct(product: Product) {
        // The row is found by equality within productList, and then the activity refreshes its
        // cart state.
        catalogAdapter?.notifyItemChanged(presenter.productList.indexOf(product))
        (activity as? ShopRootActivity)?.checkCart("")
    }

    override fun showProviderId(providerId: String) {
        (activity as? ShopRootActivity)?.updateAppBarState(providerId)
    }

    override fun setToolbarText(text: String) {
        (activity as? ShopRootActivity)?.setToolbarText(text.trim())
    }

    /**
     * Private
     */
    private fun configAdapters(){
        // A chip click acts only when there is more than one section, the chip is not already
        // selected, and no chip-driven scroll is running.
        sectionAdapter = SectionAdapter(requireContext(),presenter.sectionList,onItemClick = { section: Section ->
            if (presenter.sectionList.size > 1 && section.sectionId != presenter.selectedCategoryId && isClickableSection) {
                root.findViewById<RecyclerView>(R.id.rv_category)!!.layoutManager?.let { man ->
                    if (man is LinearLayoutManager) {
                        // Centres the clicked chip in the row. With a 1080 px list and a 200 px
                        // chip, the offset is 540 − 100 = 440. If the chip's view is not laid out,
                        // the row does not scroll.
                        val currentPosition = presenter.sectionList.indexOf(section)

                        val targetView = man.findViewByPosition(currentPosition)
                        targetView?.also {
                           val childPosition = requireView().findViewById<RecyclerView>(R.id.rv_category)!!.getChildAdapterPosition(it)
                           val paddingCenter = requireView().findViewById<RecyclerView>(R.id.rv_category)!!.width / 2 - it.width / 2
                           man.also { lm ->
                                lm.isSmoothScrollbarEnabled = true
                                lm.scrollToPositionWithOffset(childPosition, paddingCenter)
                            }
                        }
                        // The shadow is hidden only when the first chip is clicked.
                        requireView().findViewById<View>(R.id.view_shadow)!!.visibility = if (currentPosition == 0) View.GONE else View.VISIBLE
                    }
                }

                // The section's title row is found by equality with a new CategoryTitle of the
                // same id and name; indexOf gives -1 when there is none.
                val titleItem = presenter.productList.indexOf(
                    CategoryTitle(
                        section.sectionId,
                        section.name
                    )
                )
                // The chips collapse into the row unless the title sits at position 0 or 1.
                setLinearLayoutManager(titleItem > 1)
                // The normal listeners are removed so the snap listener cannot change the
                // selection during the programmatic scroll; onScrollListenerOnSection restores
                // them at idle.
                root.findViewById<RecyclerView>(R.id.rv_products)!!.apply {
                    clearOnScrollListeners()
                    addOnScrollListener(onScrollListenerOnSection)
                }
                isClickableSection = false
                // The scroller's SNAP_TO_START puts the title row at the top of the grid.
                smoothProductScroller?.targetPosition = titleItem
                root.findViewById<RecyclerView>(R.id.rv_products)!!.layoutManager?.startSmoothScroll(
                    smoothProductScroller
                )
                if (presenter.selectedCategoryId != section.sectionId) {
                    // The previously selected chip is unchecked before the new id is stored and
                    // its chip is checked.
                    sectionAdapter?.makeNoSelected(presenter.sectionList.indexOfFirst { it.sectionId == presenter.selectedCategoryId })
                    presenter.selectedCategoryId = section.sectionId
                    section.isChecked = true
                    sectionAdapter?.updateItem(section)
                }
            }
        })

        // Forwards product cell actions to the presenter and opens the product and confirmation
        // dialogs.
        catalogAdapter = BaseItemsAdapter(object : ProviderCatalogProductViewHolder.ProductCatalogListener {
                override fun onClickProduct(product: Product, position: Int) {
                    Bundle().apply {
                        putString("product_id", product.productId)
                        putString("product_name", product.name)
                        putString("provider_id", product.providerId)
                        putString("section_id", product.sectionId)
                        // tariff_id comes from the presenter's current tariff, not from the
                        // product.
                        putString("tariff_id", presenter.tariff.tariffId)
                        showProductDialog(product,this)
                    }
                }

                override fun getCurrency(): String =
                    BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)

                override fun getProfile(): Profile = presenter.profile
                // Requires shopProvider to be loaded, because of the !! operator.
                override fun getProvider(): Provider = presenter.shopProvider!!

                override fun onItemClick(item: IHasId) {}

                override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
                    if (action == AdapterKeyAction.KEY_PLUS) {
                        presenter.updateQuantity(product, true)
                    } else if (action == AdapterKeyAction.KEY_MINUS) {

                        // At count 1, minus asks for confirmation instead of going to zero. The
                        // dialog cannot be cancelled, so only its buttons close it, and accepting
                        // deletes the cart item.
                        if (product.count > 1) {
                            presenter.updateQuantity(product, false)
                        } else if (confirmationDialog.isNotShowing()) {
                            confirmationDialog = ConfirmationDialog(
                                getString(R.string.delete_product_from_cart),
                                CatalogConfirmActionListener(this@CatalogFragment,product)
                            )
                            confirmationDialog?.setCancelable(false)
                            confirmationDialog?.show(requireActivity().supportFragmentManager)
                        }
                    } else if (action == AdapterKeyAction.KEY_ADD) {

                        // If isSameProvider passes for the order's tariff, an existing cart item
                        // is incremented or a new one is inserted. Otherwise the user must confirm
                        // clearing that tariff's cart before the insert.
                        if (presenter.isSameProvider(product.providerId!!, presenter.order.tariffId)) {
                            presenter.getCartItem(product.productId)?.let {
                                presenter.updateQuantity(product, true)
                            } ?: presenter.insertCartItemFromCatalog(product)
                        } else {
                            AlertDialog.Builder(requireContext())
                                .apply {
                                    setMessage(requireActivity().getString(R.string.change_provider_alert))
                                    setPositiveButton(R.string.dialog_answer_confirm) { _, _ ->
                                        presenter.clearCart(presenter.order.tariffId)
                                        presenter.insertCartItemFromCatalog(product)
                                    }
                                    setNegativeButton(R.string.dialog_answer_cancel) { dialog, _ -> dialog.dismiss() }
                                }.create().show()
                        }
                    }
                }

                override fun isAllowToAddQuantity(product: Product) = presenter.isRemaindersAvailable(product)
                override fun isProductInStock(product: Product) = presenter.isProductInStock(product)
            }
        )
    }

    private fun showProductDialog(product: Product, bundle: Bundle) {
        // Opens only when no product dialog is showing, so repeated taps do not stack dialogs.
        if (dialogProduct.isNotShowing()) {
            dialogProduct = ProductDialogFragment.createInstance(
                bundle, object : ProductDialogFragment.OnProductUpdatedListener {
                    override fun onUpdatedProduct(deleted: Boolean, count: Int) {
                        val cartList = presenter.getCartList(presenter.tariff.tariffId)
                        // After a change in the dialog, if the cart has a single entry and
                        // findCutlery returns one for the tariff, the cart is cleared. Otherwise
                        // the presenter's cartList is replaced by a mutable copy.
                        if (cartList.size == 1 && presenter.findCutlery(presenter.tariff.tariffId) != null) {
                            presenter.clearCart(presenter.tariff.tariffId)
                        } else {
                            presenter.cartList = cartList.toMutableList()
                        }
                        // Only rows of the edited product get their count reread from the cart and
                        // rebound; submitList then passes the whole list to the adapter.
                        presenter.productList.forEachIndexed { index, item ->
                            if (item is Product) {
                                if (item.productId == product.productId) {
                                    (presenter.productList[index] as Product).count =
                                        presenter.getProductCount(item.productId)
                                    catalogAdapter?.notifyItemChanged(index)
                                }
                            }
                        }
                        catalogAdapter?.submitList(presenter.productList)
                    }

                    override fun onDialogDismiss() {
                        (activity as ShopRootActivity).checkCart("")
                    }
                })
            dialogProduct?.show(childFragmentManager)
        }
    }

    /**
     * Every return to the screen refreshes the activity's cart, clears isCartScreenWasStarted, and
     * lets the presenter check the toolbar title again.
     */
    override fun onResume() {
        super.onResume()
        (activity as ShopRootActivity).apply {
            checkCart("")
            updateCountAfterBack()
            if (isCartScreenWasStarted) {
                isCartScreenWasStarted = false
            }
        }
        presenter.checkToolbarText()
    }

    /**
     * Sets every Product's count from the current tariff's cart: all counts become 0 when the cart
     * is empty, otherwise each takes the cart count or 0 if absent. All rows are then rebound.
     */
    private fun updateCountAfterBack() {
        // sync product counts with the current cart
        var zeroChecked = presenter.getCartList(presenter.tariff.tariffId).isEmpty()

        presenter.productList.forEachIndexed { index, item ->
            if (zeroChecked && item is Product) {
                item.count = 0
            } else {
                if (item is Product) {
                    presenter.getCartItem(item.productId)?.let { cI ->
                        (presenter.productList[index] as Product).count =
                            presenter.getProductCount(cI.productId)
                    } ?: kotlin.run { item.count = 0 }
                }
            }
        }
        catalogAdapter?.notifyDataSetChanged()
    }

    override fun showScreenState(screenState: ScreenState) {
        // Does nothing when the host is not a ShopRootActivity.
        val activity = activity as? ShopRootActivity ?: return

        val fullscreenDialog = root.findViewById<View>(R.id.fullscreen_dialog)
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(activity, null)
                UiUtils.changeFullscreenDialogState(fullscreenDialog, "LOADING")
            }
            is ScreenState.Warning -> {
                UiUtils.showSnackBar(screenState.errorMessage, activity)
                UiUtils.changeFullscreenDialogState(fullscreenDialog, "HIDDEN")
            }
            is ScreenState.Error -> {
                // On Error, the shadow, chips and grid are hidden so only the full-screen warning
                // with its message and action button is left.
                root.findViewById<View>(R.id.view_shadow)!!.hide()
                root.findViewById<RecyclerView>(R.id.rv_category)!!.hide()
                root.findViewById<RecyclerView>(R.id.rv_products)!!.hide()
                UiUtils.changeFullscreenDialogState(
                    fullscreenDialog,
                    "WARNING",
                    message = screenState.errorMessage,
                    btnActionRes = screenState.resource
                )
            }
            else -> {
                UiUtils.changeFullscreenDialogState(fullscreenDialog, "HIDDEN")
            }
        }
    }

    /**
     * Scrolls the chip row to a section index with the shared scroller; nothing moves while the
     * chips use the flex layout.
     */
    private fun scrollSection(indexOf: Int) {
        root.findViewById<RecyclerView>(R.id.rv_category)!!.layoutManager?.let { man ->
            if (man is LinearLayoutManager) {
                smoothProductScroller?.targetPosition = indexOf
                man.startSmoothScroll(smoothProductScroller)
            }
        }
    }
}
