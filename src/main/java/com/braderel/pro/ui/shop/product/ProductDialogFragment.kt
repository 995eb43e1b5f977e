/*
 * Shows one shop product in a bottom-sheet dialog: name, image carousel, badges, variants,
 * additives, nutrition values, quantity and a cart button. It is a Moxy MVP view. When the dialog
 * is shown, its listener reads the ids from the arguments and calls presenter.init, and the
 * presenter drives the ProductDialogView overrides below. User actions such as choosing a variant,
 * ticking a checkbox, plus or minus, favorite and add-to-cart are sent to the presenter. Results
 * go back to the host through OnProductUpdatedListener. The product id "cutlery" gives a reduced
 * sheet with no full height, images, badges or favorite button. showProduct rebuilds variantList
 * and variantMultiList on every call, and setCheckListener builds its CheckBoxGroup from that map.
 */
package com.braderel.pro.ui.shop.product

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.product.list.ImageCarouselAdapter
import com.braderel.pro.ui.shop.product.list.ProductAdditiveViewHolder
import com.braderel.pro.ui.view.CheckBoxGroup
import com.braderel.pro.ui.view.CustomRadioGroup
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.toInt
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hasVisibleChild
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show

import me.relex.circleindicator.CircleIndicator

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

class ProductDialogFragment :
    BottomSheetStyledMvpDialog(),
    ProductDialogView {
    /**
     * Inflated on first access with no parent; setupDialog makes it the dialog's content, and
     * every view lookup in this class goes through it.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_shop_product, null) as ViewGroup
    }

    /**
     * Koin supplies the presenter, and Moxy keeps it and attaches this fragment as its view.
     */
    val presenter: ProductDialogPresenter by moxyPresenter { getKoin().get() }

    /**
     * Set only by showCutlery and showCartItem. The checkbox callback built in setCheckListener
     * reads it, so one of those two must run before a checkbox changes, or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var cartItem: CartItem
    private var adapter: BaseItemsAdapter? = null
    private var additiveAdapter: BaseItemsAdapter? = null
    private var productImageAdapter: ImageCarouselAdapter? = null
    private var checkBoxGroup: CheckBoxGroup<ProductType>? = null
    /**
     * Assigned by createInstance, not read from the arguments; every call on it is null-safe, so a
     * missing listener only drops notifications.
     */
    var listener: OnProductUpdatedListener? = null
    /**
     * Kept so the minus button can check whether a delete confirmation is already open before
     * creating another.
     */
    private var confirmationDialog: ConfirmationDialog? = null
    /**
     * The product's types, in order. A radio row's position and the number in a checkbox's
     * "checkbox_<index>" tag both index into this list.
     */
    private var variantList: List<ProductType> = emptyList()
    // In the card's order: CheckBoxGroup reports the checked sizes in this map's order, which
    // becomes the cart row's typeId and its name.
    private var variantMultiList = LinkedHashMap<CheckBox, ProductType>()

    /**
     * Replaces the default content with root, so the layout is ready before onCreateDialog's show
     * listener looks up views in it.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
    }

    /**
     * All setup runs in the show listener. A missing "product_id" argument throws
     * IllegalArgumentException at that point, and the name from the arguments is shown while the
     * shimmer placeholders run until showProduct or showError stops them.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnShowListener { dialogInterface ->
            val productId = arguments?.getString("product_id") ?: throw IllegalArgumentException("Unknown product id")
            root.findViewById<TextView>(R.id.tv_name)!!.text = arguments?.getString("product_name", "")
            root.findViewById<ShimmerFrameLayout>(R.id.shimmer)!!.startShimmer()
            root.findViewById<ShimmerFrameLayout>(R.id.shimmer_content)!!.startShimmer()
            // Only the product id is required. Provider, section and tariff ids are passed as they
            // are, null when absent.
            arguments?.let { presenter.init(productId, it.getString("provider_id"), it.getString("section_id"), it.getString("tariff_id")) }
            val sheetDialog = dialogInterface as BottomSheetDialog
            val layout = sheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            if (layout != null) {
                val bottomSheet: View = layout
                val behavior = BottomSheetBehavior.from(bottomSheet)
                // Only non-cutlery products get the fixed tall sheet; cutlery keeps the height its
                // content gives it.
                if (productId != "cutlery") setupFullHeight(bottomSheet)
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        // A hidden non-cutlery sheet is dismissed without calling onDialogDismiss
                        // here. A collapsed sheet reports first and then dismisses. In both cases
                        // onDismiss still notifies the listener.
                        if (productId != "cutlery" && newState == BottomSheetBehavior.STATE_HIDDEN) dismiss()
                        if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                            listener?.onDialogDismiss()
                            dismiss()
                        }
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                })
                // With skipCollapsed set, dragging the expanded sheet down leads to the hidden
                // state rather than stopping at collapsed.
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Only the key release is handled. Returning true consumes it, so the dialog's own back
        // handling does not run for that event. All other keys fall through with false.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                listener?.onDialogDismiss()
                dismiss()
                true
            } else {
                false
            }
        }

        return dialog
    }

    /**
     * Rebuilds the whole content from a loaded product. The radio rows, checkboxes and
     * variantMultiList are cleared first, so a repeat call does not duplicate them. The parameter
     * cartItem shadows the field, and the code and click lambdas below use the parameter.
     */
    override fun showProduct(product: Product, imageFormat: String, cartItem: CartItem, currency: String) {
        variantList = product.typesList
        root.findViewById<CustomRadioGroup>(R.id.radiogroup_variants)!!.removeAllViews()
        root.findViewById<LinearLayout>(R.id.layout_type_list_multi)!!.removeAllViews()
        variantMultiList.clear()
        root.findViewById<CardView>(R.id.root)!!.visibility = if (product.productId != "cutlery") View.VISIBLE else View.GONE
        root.findViewById<TextView>(R.id.tv_cutlery)!!.visibility = if (product.productId == "cutlery") View.VISIBLE else View.GONE

        // The composition block starts with the first type's values. Picking another radio variant
        // goes through presenter.onSelectedItemType, and showProductComposition is a view method
        // the presenter can call again.
        if (variantList.isNotEmpty()) showProductComposition(product, variantList[0])

        var measure = getString(BusinessUtils.getProductDescriptionMeasureTextRes(product.typeDescriptionMeasure))
        val productName = SpannableString(product.name)
        val color = root.context.getColorFromAttr(R.attr.content_stroke)
        productName.setSpan(
            ForegroundColorSpan(color),
            productName.length,
            productName.length,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE,
        )

        root.findViewById<TextView>(R.id.tv_name)!!.text = productName
        // Single choice when countMin and countMax are both 1. Multiple choice needs countMax
        // above 1 and more than one type. Any other combination, such as countMax 3 with one type,
        // shows neither selector.
        if (product.countMin == 1 && product.countMax == 1) { // Выбор одного типа товара
            val layout = root.findViewById<LinearLayout>(R.id.layout_type_single)
            layout.show()

            // One radio row per type. A tap anywhere on the row clicks its radio button. Example:
            // name "Large", description "30" and a measure string "cm" give "Large (30cm) ". An
            // empty description gives just "Large ".
            if (variantList.size > 1) {
                variantList.forEach { type ->
                    val variantView = View.inflate(context, R.layout.item_product_type_selector, null)
                    variantView.setOnClickListener { variantView.findViewById<RadioButton>(R.id.radio)!!.performClick() }
                    measure = getString(BusinessUtils.getProductDescriptionMeasureTextRes(type.descriptionMeasure))
                    val description = "(${type.description}$measure)"
                    val name = if (type.description.isNotEmpty()) "${type.name} $description " else "${type.name} "

                    variantView.findViewById<TextView>(R.id.tv_name)!!.text = name
                    val cost = SpannableString("${RoundUtils.roundPrice(type.cost.toDouble())} $currency")
                    // Any non-null costWithDiscount other than the exact string "0" counts as a
                    // discount: the regular cost is struck through and the discounted cost is
                    // shown beside it. "0.0" therefore still shows a discount line.
                    if (type.costWithDiscount != null && type.costWithDiscount != "0") {
                        cost.setSpan(StrikethroughSpan(), 0, cost.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    }
                    variantView.findViewById<TextView>(R.id.tv_cost)!!.text = cost
                    variantView.findViewById<TextView>(R.id.tv_cost_discount)!!.run { visibility = if (type.costWithDiscount != null && type.costWithDiscount != "0") View.VISIBLE else View.GONE }
                    if (type.costWithDiscount != null && type.costWithDiscount != "0") {
                        variantView.findViewById<TextView>(R.id.tv_cost_discount)!!.text = "${RoundUtils.roundPrice((type.costWithDiscount ?: "0.0").toDouble())} $currency"
                    }

                    root.findViewById<CustomRadioGroup>(R.id.radiogroup_variants)!!.addView(variantView)
                }
            } else if (variantList.size == 1) {
                root.findViewById<TextView>(R.id.tv_single_variant)!!.show()
                val type = variantList[0]
                val measureSuffix = getString(BusinessUtils.getProductDescriptionMeasureTextRes(type.descriptionMeasure))
                root.findViewById<TextView>(R.id.tv_single_variant)!!.text = "${type.description}$measureSuffix"
            }

            // Overrides the show() above: the single-choice layout stays visible only when there
            // are at least two radio rows.
            root.findViewById<LinearLayout>(R.id.layout_type_single)!!.run { visibility = if (variantList.size > 1) View.VISIBLE else View.GONE }
        } else if (product.countMax > 1 && variantList.size > 1) { // Выбор нескольких типов товара
            val layout = root.findViewById<LinearLayout>(R.id.layout_type_multi)
            layout.show()

            // The most that can be ticked is countMax capped by the number of types. For example,
            // countMax 5 with 3 types gives 3.
            val count = if (product.countMax > variantList.size) variantList.size else product.countMax
            var description = ""
            // Equal min and max use the plural form with count. Otherwise the range text takes
            // countMin and count when count is above 1, and the plural for 1 when it is not.
            if (product.countMax == product.countMin) {
                description = requireActivity().resources.getQuantityString(R.plurals.select_several_product_type, count, product.countMin, count)
            } else {
                if (count > 1) description = requireActivity().resources.getString(R.string.select_several_types, product.countMin, count) else description = requireActivity().resources.getQuantityString(R.plurals.select_several_product_type, 1, 1)
            }
            root.findViewById<TextView>(R.id.tv_choose_description)!!.text = description

            // The cart row's typeId holds the ticked type ids as a string; the converted list
            // decides which boxes start checked.
            val list = CollectionHelper.convertStringToList(cartItem.typeId)
            variantList.forEachIndexed { index, type ->
                val needDisable = !(!list.contains(type.typeId) && list.size >= product.countMax)
                // A type also needs remainders per the presenter. For a new cart row (id 0) the
                // countMax limit above is not applied here.
                val isEnable = presenter.isRemaindersAvailable(cartItem, type.typeId) && (cartItem.id == 0L || needDisable)
                val checkbox = generateCheckBox(
                    index = index,
                    type = type,
                    isChecked = list.contains(type.typeId),
                    isEnabled = isEnable,
                )

                val layoutCheckBox = root.findViewById<LinearLayout>(R.id.layout_type_list_multi)
                layoutCheckBox.addView(checkbox)
                // The checkbox goes into the layout and the map in variantList order, and its tag
                // carries the same index.
                variantMultiList[checkbox] = type
            }
        }

        val analyticsParams = mutableMapOf<String, String>()
        analyticsParams["name"] = product.name
        // Price is sent only when typeCost is present; the event is pushed on every showProduct
        // call.
        product.typeCost?.let { analyticsParams["price"] = it }
        AnalyticsHelper.pushEvent(requireActivity(), "view_item", analyticsParams)

        (root.findViewById<TextView>(R.id.tv_wishes)!!.parent as View).run { visibility = if (presenter.additiveList.isNotEmpty()) View.VISIBLE else View.GONE }
        // The adapter gets a new list holding the same Additive objects, so showAdditives'
        // notifyDataSetChanged redraws changes made to those objects. Clicks are sent to
        // presenter.onAdditiveChecked.
        additiveAdapter = BaseItemsAdapter(
            presenter.additiveList.toMutableList(),
            object : ProductAdditiveViewHolder.ProductAdditiveListener {
                override val currency: String
                    get() = currency

                // Gives the same answer for every item: true when at least one additive has a
                // non-empty image.
                override fun shouldShowPhoto(): Boolean {
                    return presenter.additiveList.any { it.image.isNotEmpty() }
                }

                override fun onItemClick(item: IHasId) {
                    presenter.onAdditiveChecked(item as Additive)
                }
            },
        )
        root.findViewById<RecyclerView>(R.id.rv_additives)!!.adapter = additiveAdapter
        // showProduct can run more than once on the same RecyclerView, and each added decoration
        // would add its offsets again, so it is added only when none exists.
        if (root.findViewById<RecyclerView>(R.id.rv_additives)!!.itemDecorationCount == 0) {
            root.findViewById<RecyclerView>(R.id.rv_additives)!!.addItemDecoration(
                object : RecyclerView.ItemDecoration() {
                    override fun getItemOffsets(
                        outRect: Rect,
                        view: View,
                        parent: RecyclerView,
                        state: RecyclerView.State,
                    ) {
                        val itemPosition = parent.getChildAdapterPosition(view)
                        if (itemPosition == RecyclerView.NO_POSITION) return
                        val layoutManager = root.findViewById<RecyclerView>(R.id.rv_additives)!!.layoutManager as GridLayoutManager
                        val viewType = parent.adapter?.getItemViewType(itemPosition)
                        // Span index within a row, with 3 spans per row. Column 0 gets the wide
                        // offset on its left, column 2 on its right, and any other column the
                        // small offset on both sides. Every item, additive or not, gets the small
                        // bottom offset.
                        val positionInRow = layoutManager.spanSizeLookup?.getSpanIndex(itemPosition, 3)

                        val offset = resources.getDimensionPixelSize(R.dimen.space_small_xs)
                        val rowOffset = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                        // Horizontal offsets apply only to additive items
                        if (viewType != null && viewType == 127) {
                            when (positionInRow) {
                                0 -> outRect.left = rowOffset
                                2 -> outRect.right = rowOffset
                                else -> {
                                    outRect.right = offset
                                    outRect.left = offset
                                }
                            }
                        }
                        outRect.bottom = offset
                    }
                },
            )
        }

        // Properties, image carousel, badges and the discount label exist only for non-cutlery
        // products. For cutlery, the content block is never shown here.
        if (product.productId != "cutlery") {
            val images = presenter.getProductImages(product)
            val isRectangleImage = imageFormat == "rectangle"

            adapter = BaseItemsAdapter(product.propertyList.toMutableList(), null)

            // Property chips flow left to right and wrap onto new lines instead of using a fixed
            // grid.
            val layoutManager = FlexboxLayoutManager(requireContext())
            layoutManager.justifyContent = JustifyContent.FLEX_START
            layoutManager.flexWrap = FlexWrap.WRAP

            root.findViewById<RecyclerView>(R.id.rv_properties)!!.layoutManager = layoutManager
            root.findViewById<RecyclerView>(R.id.rv_properties)!!.adapter = adapter

            val imageUrls = images.map { it.url }.toMutableList()
            // With no image URLs, the carousel still gets one entry, so the pager is never empty.
            if (imageUrls.isEmpty()) imageUrls.add("")
            productImageAdapter = ImageCarouselAdapter(
                requireActivity(),
                imageUrls.map { Uri.parse(it) },
                isRectangleImage,
            )
            root.findViewById<ViewPager>(R.id.image_pager)!!.adapter = productImageAdapter

            // For the "rectangle" format, the pager's height in its FrameLayout params is divided
            // by two.
            if (isRectangleImage) {
                root.findViewById<ViewPager>(R.id.image_pager)!!.run {
                    layoutParams = (layoutParams as FrameLayout.LayoutParams).apply {
                        height /= 2
                    }
                }
            }

            // The page indicator and 30dp of bottom padding on the pager appear only when there is
            // more than one real image; the empty-URL fallback never counts.
            if (images.size > 1) {
                root.findViewById<CircleIndicator>(R.id.indicator)!!.show()
                root.findViewById<ViewPager>(R.id.image_pager)!!.also {
                    val padding = getDp(30)
                    it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, padding)
                }
                root.findViewById<CircleIndicator>(R.id.indicator)!!.setViewPager(root.findViewById<ViewPager>(R.id.image_pager))
            }

            // A null badge name is checked as "". A name listed in BADGE_DEFAULT_ARRAY gets a
            // drawable icon; any other badge gets a text label on a tinted background.
            val isDefaultBadge = BusinessConstants.BADGE_DEFAULT_ARRAY.contains(product.badgeInfo?.badgeName ?: "")
            root.findViewById<ImageView>(R.id.iv_badge)!!.visibility = if (product.badgeInfo != null && isDefaultBadge) View.VISIBLE else View.GONE
            root.findViewById<TextView>(R.id.tv_badge_name)!!.visibility = if (product.badgeInfo != null && !isDefaultBadge) View.VISIBLE else View.GONE

            product.badgeInfo?.let { badge ->
                if (isDefaultBadge) {
                    root.findViewById<ImageView>(R.id.iv_badge)!!.setImageDrawable(context?.getDrawableCompat(BusinessUtils.getProductBadgeDrawable(badge.badgeName ?: "")))
                } else {
                    root.findViewById<TextView>(R.id.tv_badge_name)!!.text = BusinessUtils.getProductBadgeDescription(root.context, product)
                    val shape = AppCompatResources.getDrawable(root.context, R.drawable.bg_badge)
                    shape?.let {
                        val wrappedShape = DrawableCompat.wrap(it)
                        // The color is black when badge.color is null or malformed. Color.parseColor throws
                        // IllegalArgumentException on a string it cannot parse.
                        DrawableCompat.setTint(wrappedShape, runCatching { Color.parseColor(badge.color ?: "#000000") }.getOrDefault(Color.BLACK))
                        root.findViewById<TextView>(R.id.tv_badge_name)!!.background = wrappedShape
                    }
                }
            }

            // The discount label follows typeDiscountShowValue: hidden when it is null, otherwise
            // showing that text as is.
            root.findViewById<TextView>(R.id.tv_badge_discount)!!.visibility = if (product.typeDiscountShowValue != null) View.VISIBLE else View.GONE
            if (product.typeDiscountShowValue != null) {
                root.findViewById<TextView>(R.id.tv_badge_discount)!!.text = product.typeDiscountShowValue
            }

            root.findViewById<LinearLayout>(R.id.content)!!.show()
        }

        // An empty description hides the view. This method never shows it again, so a later
        // product with a description keeps it hidden.
        if (product.description.isEmpty()) {
            root.findViewById<TextView>(R.id.tv_description)!!.hide()
        } else {
            root.findViewById<TextView>(R.id.tv_description)!!.text = product.description
        }

        // Loading is over: the shimmer stops, and the skeleton and progress views give way to the
        // real bottom bar.
        root.findViewById<ShimmerFrameLayout>(R.id.shimmer)!!.stopShimmer()
        root.findViewById<ShimmerFrameLayout>(R.id.shimmer_content)!!.stopShimmer()
        root.findViewById<View>(R.id.bottom_skeleton)!!.hide()
        root.findViewById<View>(R.id.bottom_content)!!.show()
        root.findViewById<LinearLayout>(R.id.skeleton)!!.hide()
        root.findViewById<FrameLayout>(R.id.frame_progress)!!.hide()
        root.findViewById<ImageView>(R.id.iv_favorite)!!.run { visibility = if (product.productId != "cutlery") View.VISIBLE else View.GONE }
        // The favorite flag is flipped and the icon redrawn at once, before the presenter request
        // is sent. The 400 ms debounce keeps a double tap from toggling twice.
        root.findViewById<ImageView>(R.id.iv_favorite)!!.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(view: View) {
                presenter.isProductInFavorites = !presenter.isProductInFavorites
                setImageFavorite(presenter.isProductInFavorites.toInt())
                presenter.setProductIsFavoriteRequest()
            }
        })
        // The plus button is not capped here; changeQuantityState enables or disables it.
        root.findViewById<ImageButton>(R.id.btn_plus)!!.setOnClickListener {
            presenter.changeQuantity(presenter.quantity + 1)
        }
        // At quantity 1 the minus button asks for confirmation instead of going to 0. Accepting
        // sets the presenter's quantity one lower, reports deleted with presenter.quantity - 1
        // read after that change, and closes the sheet.
        root.findViewById<ImageButton>(R.id.btn_minus)!!.setOnClickListener {
            if (presenter.quantity == 1) {
                if (confirmationDialog.isNotShowing()) {
                    confirmationDialog = ConfirmationDialog(
                        getString(R.string.delete_product_from_cart),
                        object : ConfirmationDialog.ConfirmActionListener {
                            override fun onAccept() {
                                confirmationDialog?.dismiss()
                                presenter.changeQuantity(presenter.quantity - 1)
                                listener?.onUpdatedProduct(true, presenter.quantity - 1)
                                listener?.onDialogDismiss()
                                dismiss()
                            }

                            override fun onReject() {
                                confirmationDialog?.dismiss()
                            }
                        },
                    ).also { it.show(requireActivity().supportFragmentManager) }
                }
            } else {
                presenter.changeQuantity(presenter.quantity - 1)
            }
        }
        // An existing cart row (id not 0) is updated. A product from the same provider and tariff
        // is added. Otherwise the user is asked to clear the cart first. providerId!! throws if
        // the product has none and the first check fails.
        root.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.setOnClickListener {
            if (cartItem.id != 0L) { // Обновляем продукт в корзине
                presenter.saveItem(true)
            } else if (presenter.isSameProvider(product.providerId!!, presenter.tariffId)) {
                presenter.saveItem(false)
            } else { // Предлагаем сбросить корзину, если добавляемый товар из другого магазина
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(requireActivity().getString(R.string.change_provider_alert))

                // After confirmation the cart is cleared and the activity's cart state is
                // refreshed before the new item is saved. The cast requires the host activity to
                // be ShopRootActivity.
                builder.setPositiveButton(R.string.dialog_answer_confirm) { _, _ ->
                    presenter.clearCartList()
                    (activity as ShopRootActivity).checkCart("")
                    presenter.saveItem(false)
                }
                builder.setNegativeButton(R.string.dialog_answer_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                builder.create().show()
            }
        }
    }

    /**
     * Each nutrition field shows its value, a newline, then its label. The label is coloured by a
     * span that starts just after the newline. Example: a kcal value normalized to "250" puts the
     * span from index 4 to the end. A null value is written as "0", but its view is hidden.
     */
    override fun showProductComposition(product: Product, productType: ProductType) {
        val color = requireActivity().getColorFromAttr(R.attr.content_stroke)

        // Energy is hidden when null or empty; the other four values are hidden only when null.
        root.findViewById<TextView>(R.id.tv_energy)!!.run { visibility = if (!productType.energyValue.isNullOrEmpty()) View.VISIBLE else View.GONE }
        root.findViewById<TextView>(R.id.tv_energy)!!.text = productType.energyValue

        root.findViewById<TextView>(R.id.tv_kcal)!!.run { visibility = if (productType.kcal != null) View.VISIBLE else View.GONE }
        var smallText = RoundUtils.normalizeCost(productType.kcal ?: "0")
        var text = SpannableString("$smallText\n${getString(R.string.product_composition_kcal)}")
        text.setSpan(ForegroundColorSpan(color), smallText.length + 1, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        root.findViewById<TextView>(R.id.tv_kcal)!!.text = text

        root.findViewById<TextView>(R.id.tv_proteins)!!.run { visibility = if (productType.proteins != null) View.VISIBLE else View.GONE }
        smallText = RoundUtils.normalizeCost(productType.proteins ?: "0")
        text = SpannableString("$smallText\n${getString(R.string.product_composition_proteins)}")
        text.setSpan(ForegroundColorSpan(color), smallText.length + 1, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        root.findViewById<TextView>(R.id.tv_proteins)!!.text = text

        root.findViewById<TextView>(R.id.tv_fats)!!.run { visibility = if (productType.fat != null) View.VISIBLE else View.GONE }
        smallText = RoundUtils.normalizeCost(productType.fat ?: "0")
        text = SpannableString(
            "${RoundUtils.normalizeCost(smallText)}\n${getString(R.string.product_composition_fats)}",
        )
        text.setSpan(ForegroundColorSpan(color), smallText.length + 1, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        root.findViewById<TextView>(R.id.tv_fats)!!.text = text

        root.findViewById<TextView>(R.id.tv_carbohydrates)!!.run { visibility = if (productType.carbohydrates != null) View.VISIBLE else View.GONE }
        smallText = RoundUtils.normalizeCost(productType.carbohydrates ?: "0")
        text = SpannableString("${RoundUtils.normalizeCost(smallText)}\n${getString(R.string.product_composition_carbohydrates)}")
        text.setSpan(ForegroundColorSpan(color), smallText.length + 1, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        root.findViewById<TextView>(R.id.tv_carbohydrates)!!.text = text

        // The whole composition block is shown only if at least one value view inside
        // layout_product_composition_values is visible.
        root.findViewById<LinearLayout>(R.id.layout_product_composition)!!.also {
            it.visibility = if (root.findViewById<LinearLayout>(R.id.layout_product_composition_values)!!.hasVisibleChild()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Ends loading with the error text. It hides the quantity and sum and turns the add-to-cart
     * button into a close button. The new click listener replaces the cart action, so the button
     * only dismisses.
     */
    override fun showError(text: String) {
        root.findViewById<ShimmerFrameLayout>(R.id.shimmer)!!.stopShimmer()
        root.findViewById<ShimmerFrameLayout>(R.id.shimmer_content)!!.stopShimmer()
        root.findViewById<View>(R.id.bottom_skeleton)!!.hide()
        root.findViewById<LinearLayout>(R.id.skeleton)!!.hide()
        root.findViewById<ProgressBar>(R.id.progress)!!.hide()
        root.findViewById<TextView>(R.id.tv_error)!!.text = text
        root.findViewById<View>(R.id.bottom_content)!!.show()
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<View>(R.id.view_count)!!.hide()
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatTextView>(R.id.tv_sum_title)!!.hide()
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatTextView>(R.id.tv_sum)!!.hide()
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.text = getString(R.string.dialog_answer_close)
        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(view: View) {
                dismiss()
            }
        })
    }

    override fun showSnackbar(text: String) {
        UiUtils.showSnackBar(text, root, requireActivity())
    }

    /**
     * Links both selectors to the presenter. For radios, a null or -1 position is ignored. The
     * CheckBoxGroup is built from variantMultiList, so showProduct must have filled that map
     * first.
     */
    override fun setCheckListener(product: Product) {
        root.findViewById<CustomRadioGroup>(R.id.radiogroup_variants)!!.setOnCheckListener(
            object : CustomRadioGroup.OnCheckListener {
                override fun onChecked(v: Checkable, position: Int?) {
                    if (position != null && position != -1) {
                        presenter.onSelectedItemType(position)
                    }
                }
            },
        )

        checkBoxGroup = CheckBoxGroup(variantMultiList) { checkedValues ->
            if (checkBoxGroup?.checkedCount ?: 0 >= product.countMax) { // Блокируем невыбранные чекбоксы, если выбрано макс. значение
                // Every child of layout_type_list_multi is cast to CheckBox, so that layout must
                // hold only the boxes added by showProduct.
                for (i in 0 until root.findViewById<LinearLayout>(R.id.layout_type_list_multi)!!.childCount) {
                    (root.findViewById<LinearLayout>(R.id.layout_type_list_multi)!!.getChildAt(i) as CheckBox).run {
                        isEnabled = isChecked
                    }
                }
            } else { // Разблокируем чекбоксы с доступными остатками, если не выбрано максимальное значение
                for (i in 0 until root.findViewById<LinearLayout>(R.id.layout_type_list_multi)!!.childCount) {
                    val checkBox = (root.findViewById<LinearLayout>(R.id.layout_type_list_multi)!!.getChildAt(i) as CheckBox)
                    if (checkBox.tag != null) {
                        checkBox.tag?.let { tag ->
                            val checkBoxVariant = variantList[tag.toString().split("checkbox_")[1].toInt()]
                            checkBox.isEnabled = presenter.isRemaindersAvailable(cartItem, checkBoxVariant.typeId)
                        }
                    } else {
                        checkBox.isEnabled = true
                    }
                }
            }
            // The presenter gets the checked types in map order and recalculates from them.
            presenter.calculateAndDisplayItemData(checkedValues)
        }
    }

    /**
     * Builds one themed checkbox whose label holds the type name and price. It falls back to "RUB"
     * when the presenter has no currency. It stores the index as a "checkbox_<index>" tag, which
     * setCheckListener parses.
     */
    private fun generateCheckBox(index: Int, type: ProductType, isChecked: Boolean, isEnabled: Boolean): CheckBox {
        val checkboxView = CheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle)).apply {
            val currency = presenter.currency ?: "RUB"
            val measure = getString(BusinessUtils.getProductDescriptionMeasureTextRes(type.descriptionMeasure))
            val description = "(${type.description}$measure)"
            val name = if (type.description.isNotEmpty()) "${type.name} $description " else "${type.name} "

            val price = RoundUtils.roundPrice(type.cost.toDouble())
            val priceDiscount = type.costWithDiscount

            // With a discount, the label is "name discount currency price currency", and the old
            // price part is struck through and set smaller. Example: name "Cola " with prices
            // rounded to "90" and "100" and "RUB" gives "Cola  90 RUB 100 RUB". "Cola  90 RUB" has
            // 12 characters, so the spans start at 13, on "100".
            val checkBoxText = if (priceDiscount != null && priceDiscount != "0") {
                val discount = RoundUtils.roundPrice(priceDiscount.toDoubleOrNull())
                SpannableString("$name $discount $currency $price $currency").apply {
                    val lastSymbCost = "$name $discount $currency".length + 1
                    setSpan(StrikethroughSpan(), lastSymbCost, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    val fontSizeOld = requireActivity().resources.getDimensionPixelSize(R.dimen.font_size_small)
                    setSpan(AbsoluteSizeSpan(fontSizeOld), lastSymbCost, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    // The name, with its trailing space, gets the text colour; everything from one
                    // character after it gets the stroke colour.
                    setSpan(ForegroundColorSpan(requireActivity().getColorFromAttr(R.attr.content_text)), 0, name.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    setSpan(ForegroundColorSpan(requireActivity().getColorFromAttr(R.attr.content_stroke)), name.length + 1, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            } else {
                // Without a discount the label is "name price currency". The first span covers the
                // name and the price, and the second colour span overlaps it from the price
                // onward.
                SpannableString("$name $price $currency").apply {
                    val lastSymbCost = name.length + 1 + price.length
                    setSpan(ForegroundColorSpan(requireActivity().getColorFromAttr(R.attr.content_text)), 0, lastSymbCost, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                    setSpan(ForegroundColorSpan(requireActivity().getColorFromAttr(R.attr.content_stroke)), name.length + 1, this.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }
            }

            text = checkBoxText
            this.isChecked = isChecked
            this.isEnabled = isEnabled
            tag = "checkbox_$index"
        }
        return checkboxView
    }

    /**
     * Only stores the cart item; the view itself is not changed.
     */
    override fun showCutlery(cartItem: CartItem) {
        this.cartItem = cartItem
    }

    /**
     * The argument is not used; the adapter redraws the additive objects it already holds.
     */
    override fun showAdditives(additiveList: List<Additive>) {
        additiveAdapter?.notifyDataSetChanged()
    }

    /**
     * Stores the cart row. For multi-selection products, the checkboxes are set only when the row
     * has type ids and isSaved is true, using the presenter's list of types that still have
     * remainders. Otherwise, with at least two radio rows, the row at typeIndex is checked, so
     * typeIndex must be a valid row position.
     */
    override fun showCartItem(cartItem: CartItem, typeIndex: Int, isSaved: Boolean) {
        this.cartItem = cartItem
        if (presenter.product.isMultiSelectionProduct()) {
            if (cartItem.typeId.isNotEmpty() && isSaved) checkBoxGroup?.setValues(presenter.getTypeListWithRemainders(cartItem.typeId))
        } else if (variantList.size > 1) {
            root.findViewById<CustomRadioGroup>(R.id.radiogroup_variants)!!.getChildAt(typeIndex).findViewById<RadioButton>(R.id.radio)!!.isChecked = true
        }
    }

    /**
     * A null isMinusEnabled leaves the minus button as it is; plus is always updated.
     */
    override fun changeQuantityState(isMinusEnabled: Boolean?, isPlusEnabled: Boolean) {
        if (isMinusEnabled != null) root.findViewById<ImageButton>(R.id.btn_minus)!!.isEnabled = isMinusEnabled
        root.findViewById<ImageButton>(R.id.btn_plus)!!.isEnabled = isPlusEnabled
    }

    override fun showQuantity(quantity: Int) {
        root.findViewById<TextView>(R.id.tv_count)!!.text = quantity.toString()
    }

    /**
     * Uses the currency symbol from the profile's balance currency. When priceNoDiscount is given,
     * the text is "old new" with the old price struck through, grey and medium size. Example: cost
     * 90, priceNoDiscount 100 and symbol X give "100 X 90 X", with the first five characters
     * styled.
     */
    override fun showCost(cost: Double, priceNoDiscount: Double?) {
        val currency = BusinessUtils.getCurrencySymbol(requireContext(), presenter.profile.balanceCurrency)
        val price = "${RoundUtils.roundPrice(cost)} $currency"
        val priceDiscount = priceNoDiscount?.let { "${RoundUtils.roundPrice(it)} $currency" }

        val sum = (priceDiscount ?: "") + (priceNoDiscount?.let { " $price" } ?: price)
        val text = SpannableString(sum).apply {
            priceDiscount?.let { priceDiscount ->
                setSpan(ForegroundColorSpan(requireActivity().getColorFromAttr(R.attr.content_stroke)), 0, priceDiscount.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                val fontMedium = requireActivity().resources.getDimensionPixelSize(R.dimen.font_size_medium)
                setSpan(AbsoluteSizeSpan(fontMedium), 0, priceDiscount.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                setSpan(StrikethroughSpan(), 0, priceDiscount.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }
        }

        root.findViewById<View>(R.id.bottom_content)!!.findViewById<AppCompatTextView>(R.id.tv_sum)!!.text = text
    }

    /**
     * Dismisses first when asked, then reports onDialogDismiss if the cost needs refreshing, and
     * always forwards isDeleted and count.
     */
    override fun onUpdatedProduct(isDeleted: Boolean, withDismiss: Boolean, refreshCostRequired: Boolean, count: Int) {
        if (withDismiss) dismiss()
        if (refreshCostRequired) listener?.onDialogDismiss()
        listener?.onUpdatedProduct(isDeleted, count)
    }

    override fun showControlButton(enable: Boolean, @StringRes resource: Int) {
        root.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.isEnabled = enable
        root.findViewById<AppCompatButton>(R.id.btn_add_to_cart)!!.text = requireActivity().getString(resource)
    }

    /**
     * Runs on every dismissal, so the host always learns the final favorite state. It also
     * receives onDialogDismiss again after paths that already sent it.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        listener?.onDialogDismiss()
        listener?.returnBack(presenter.isProductInFavorites)
    }

    /**
     * The sheet height is the screen height minus heightPixels / HEIGHT_PERCENT_OFFSET_TOP, in
     * whole pixels. Example: 2000 px gives 2000 - 200 = 1800 px.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val parentHeight = displayMetrics.heightPixels - displayMetrics.heightPixels / HEIGHT_PERCENT_OFFSET_TOP
        val layoutParams = bottomSheet.layoutParams

        layoutParams.height = parentHeight
        bottomSheet.layoutParams = layoutParams
    }

    /**
     * A response of 1 selects the accent icon; any other value selects the plain one. The favorite
     * click passes isProductInFavorites through toInt.
     */
    override fun setImageFavorite(response: Int) {
        val image = if (response == 1) R.drawable.favorite_circle_accent else R.drawable.favorite_circle
        root.findViewById<ImageView>(R.id.iv_favorite)!!.setImageDrawable(requireActivity().getDrawableCompat(image))
    }

    /**
     * Hosts must implement onUpdatedProduct; onDialogDismiss and returnBack default to doing
     * nothing.
     */
    interface OnProductUpdatedListener {
        fun onDialogDismiss() {}
        fun onUpdatedProduct(deleted: Boolean, count: Int)
        fun returnBack(isFavorite: Boolean) {}
    }

    companion object {
        /**
         * Used as a divisor, not a percentage: a value of 10 removes one tenth of the screen
         * height.
         */
        const val HEIGHT_PERCENT_OFFSET_TOP = 10

        /**
         * The bundle must hold "product_id". "product_name", "provider_id", "section_id" and
         * "tariff_id" are optional. The listener is assigned directly and is not put in the
         * bundle.
         */
        fun createInstance(
            bundle: Bundle?,
            listener: OnProductUpdatedListener,
        ): ProductDialogFragment {
            val instance = ProductDialogFragment()
            instance.arguments = bundle
            instance.listener = listener
            return instance
        }
    }
}
