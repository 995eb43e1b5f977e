/*
 * Maps list items to integer view types and builds the RecyclerView holder for each type, and also
 * holds a few small shared row models and holders (title, loader footer, content placeholder,
 * divider). getItemType turns an IHasId item into one of the companion constants, and
 * createViewHolder turns that constant back into a holder around a freshly inflated layout. The
 * two methods must agree: a type returned by one with no branch in the other makes
 * createViewHolder throw. Some rows are marked full span, which only takes effect when the parent
 * list uses a StaggeredGridLayoutManager. The only state is the constants, so both methods can be
 * called from any adapter.
 */
package com.braderel.pro.ui.base.recyclerview

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.StoryItem
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.model.boat.TimetableItem
import com.braderel.pro.data.model.order.OrderChatItem
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.data.model.shop.search.FakeSearchButton
import com.braderel.pro.data.model.shop.search.SearchTag
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.boats.list.TimetableViewHolder
import com.braderel.pro.ui.dialog.boats_package.filter.list.BoatViewHolder
import com.braderel.pro.ui.dialog.chat.list.ChatLayoutViewHolder
import com.braderel.pro.ui.dialog.product_filter.list.ProductPropertyTypeViewHolder
import com.braderel.pro.ui.dialog.product_filter.list.ProductPropertyViewHolder
import com.braderel.pro.ui.dialog.product_filter.list.PropertyViewHolder
import com.braderel.pro.ui.dialog.provider_addresses_polygon.list.ProviderAddressViewHolder
import com.braderel.pro.ui.dialog.wishes.list.AdditionalWishesViewHolder
import com.braderel.pro.ui.dialog.wishes.list.HeadingWishesViewHolder
import com.braderel.pro.ui.dialog.wishes.list.WishesViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProductOfferViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProductSectionTitleViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderBannerViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionSmallViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderNewsViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderPromoSectionLargeViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderSpecializationViewHolder
import com.braderel.pro.ui.main.provider.list.holder.SearchFakeViewHolder
import com.braderel.pro.ui.main.provider.list.holder.StoryViewHolder
import com.braderel.pro.ui.main.taxi.list.AddressViewHolder
import com.braderel.pro.ui.main.taxi.list.ChooseDestinationButton
import com.braderel.pro.ui.main.taxi.list.ChooseDestinationViewHolder
import com.braderel.pro.ui.main.taxi.list.TariffViewHolder
import com.braderel.pro.ui.shop.cart.list.CartItemViewHolder
import com.braderel.pro.ui.shop.checkout.list.PaymentMiniViewHolder
import com.braderel.pro.ui.shop.product.list.ProductAdditiveViewHolder
import com.braderel.pro.ui.shop.search_items.list.SearchTagViewHolder
import com.braderel.pro.util.ui.DebouncingClickListener

/**
 * The class itself holds no fields. All the work is in its companion object, and the nested
 * classes are generic row models and holders that any list built through this factory can use.
 */
class ViewHolderFactory {
    companion object {
        /**
         * Each constant is a view type id that getItemType returns and createViewHolder switches
         * on. Values must stay distinct: with a duplicate, the first matching branch of a when
         * would take both types.
         */
        const val VHOLDER_SECTION_SMALL = 101
        const val VHOLDER_SECTION_LARGE = 102
        const val VHOLDER_PRODUCT = 103
        const val VHOLDER_PRODUCT_PROPERTY = 104
        const val VHOLDER_PRODUCT_SECTION_TITLE = 105
        const val VHOLDER_TITLE = 106
        const val VHOLDER_NEWS = 107
        const val VHOLDER_SPECIALIZATION = 108
        const val VHOLDER_PROVIDER = 109
        const val VHOLDER_FILTER_TITLE = 110
        const val VHOLDER_FILTER_PROPERTY = 111
        const val VHOLDER_BOAT = 112
        const val VHOLDER_BOAT_TIMETABLE = 113
        const val VHOLDER_CART_LIST = 114
        const val VHOLDER_FAKE_SEARCH = 115
        const val VHOLDER_SEARCH_TAGS = 116
        const val VHOLDER_CHAT = 117
        const val VHOLDER_PAYMENT = 118
        const val VHOLDER_TARIFF = 119
        const val VHOLDER_PROVIDER_ADDRESS = 120
        const val VHOLDER_PRODUCT_OFFER = 121
        const val VHOLDER_STORY_ITEM = 122
        const val VHOLDER_SECTION_PROMO = 123
        const val VHOLDER_PROMO_BANNER = 126
        const val VHOLDER_PRODUCT_ADDITIVE = 127
        const val VHOLDER_ADDRESS = 128
        const val VHOLDER_CHOOSE_DESTINATION = 129
        const val VHOLDER_WISHES = 130
        const val VHOLDER_ADDITATIONAL_WISHES = 131
        const val VHOLDER_WISHES_HEADING = 132
        /**
         * Values in the 200 range are for non-content rows (loader footer, placeholder, divider),
         * kept apart from the 100-range content types.
         */
        const val FOOTER_LOADER = 202
        const val VHOLDER_PLUG_CONTENT = 203
        const val DIVIDER = 204

        /**
         * Type for a row that hosts its own nested RecyclerView, the only type that uses the
         * viewPool argument of createViewHolder.
         */
        const val INNER_RECYCLER_VIEW = 300


        /**
         * Every layout is inflated with attachToRoot false, so the RecyclerView attaches the view
         * itself. The container only supplies layout params, and viewPool is used only for
         * INNER_RECYCLER_VIEW. Any viewType without a branch throws IllegalArgumentException.
         */
        fun createViewHolder(
            viewType: Int,
            layoutInflater: LayoutInflater,
            container: ViewGroup?,
            viewPool: RecyclerView.RecycledViewPool?
        ): BaseViewHolder<*> = when (viewType) {

            INNER_RECYCLER_VIEW -> {
                val view =
                    layoutInflater.inflate(R.layout.item_inner_recycler_view, container, false)
                // The !! throws if item_inner_recycler_view has no view with id recycler_view.
                val innerRecycler = view.findViewById<RecyclerView>(R.id.recycler_view)
                // Gives the nested list the pool passed in by the caller, so inner lists that
                // receive the same pool can reuse each other's recycled holders instead of
                // inflating new ones.
                innerRecycler!!.setRecycledViewPool(viewPool)
                InnerRecyclerViewHolder(view)
            }
            VHOLDER_SECTION_SMALL -> {
                ProviderCatalogSectionSmallViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_catalog_category_name,
                        container,
                        false
                    )
                )
            }
            VHOLDER_SECTION_LARGE -> {
                ProviderCatalogSectionLargeViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_provider_section,
                        container,
                        false
                    )
                )
            }

            VHOLDER_PRODUCT -> {
                ProviderCatalogProductViewHolder(
                    layoutInflater.inflate(R.layout.item_product, container, false)
                )
            }
            VHOLDER_PRODUCT_PROPERTY -> {
                ProductPropertyViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_product_filter_tag,
                        container,
                        false
                    )
                )
            }
            VHOLDER_PRODUCT_SECTION_TITLE -> {
                ProductSectionTitleViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_product_category_title,
                        container,
                        false
                    )
                )
            }
            // Section title rows are bound by FullSpanViewHolder from a FullSpanTitle model.
            VHOLDER_TITLE -> {
                FullSpanViewHolder(layoutInflater.inflate(R.layout.item_view_holder_title, container, false))
            }
            VHOLDER_NEWS -> {
                ProviderNewsViewHolder(layoutInflater.inflate(R.layout.item_provider_news, container, false))
            }
            VHOLDER_SPECIALIZATION -> {
                ProviderSpecializationViewHolder(layoutInflater.inflate(R.layout.item_shop_specialization, container, false))
            }
            VHOLDER_PROVIDER -> {
                // When the container is a RecyclerView, the inflater builds the params through its
                // layout manager. Under a StaggeredGridLayoutManager the safe cast succeeds and
                // the row spans every column. Under any other manager, or with a null container,
                // the cast yields null and nothing is set.
                val itemView = layoutInflater.inflate(R.layout.item_provider_large, container, false)
                (itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                ProviderItemViewHolder(itemView)
            }
            VHOLDER_FILTER_TITLE -> {
                // Same full-span rule as the provider row: filter titles take the whole width only
                // under a staggered grid.
                val itemView = layoutInflater.inflate(R.layout.item_filter_holder_title, container, false)
                (itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                ProductPropertyTypeViewHolder(itemView)
            }
            VHOLDER_FILTER_PROPERTY -> {
                // Filter property rows are forced full span in the same way.
                val itemView = layoutInflater.inflate(R.layout.item_filter_property, container, false)
                (itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                PropertyViewHolder(itemView)
            }
            VHOLDER_BOAT -> {
                BoatViewHolder(layoutInflater.inflate(R.layout.item_boat_filter, container, false))
            }
            VHOLDER_BOAT_TIMETABLE -> {
                TimetableViewHolder(layoutInflater.inflate(R.layout.item_timetable_interval, container, false))
            }
            VHOLDER_CART_LIST -> {
                CartItemViewHolder(layoutInflater.inflate(R.layout.item_cart_list, container, false))
            }
            VHOLDER_FAKE_SEARCH -> {
                SearchFakeViewHolder(layoutInflater.inflate(R.layout.item_fake_search, container, false))
            }
            VHOLDER_SEARCH_TAGS -> {
                SearchTagViewHolder(layoutInflater.inflate(R.layout.item_search_tag, container, false))
            }
            VHOLDER_CHAT -> {
                ChatLayoutViewHolder(layoutInflater.inflate(R.layout.item_chat, container, false))
            }
            VHOLDER_PAYMENT -> {
                PaymentMiniViewHolder(layoutInflater.inflate(R.layout.item_payment_icon, container, false))
            }
            VHOLDER_TARIFF -> {
                TariffViewHolder(layoutInflater.inflate(R.layout.item_tariff_root, container, false))
            }
            VHOLDER_PROVIDER_ADDRESS -> {
                ProviderAddressViewHolder(layoutInflater.inflate(R.layout.item_provider_address_delivery, container, false))
            }
            VHOLDER_PRODUCT_OFFER -> {
                ProductOfferViewHolder(layoutInflater.inflate(R.layout.item_product_offer, container, false))
            }
            VHOLDER_STORY_ITEM -> {
                StoryViewHolder(layoutInflater.inflate(R.layout.item_story, container, false))
            }
            VHOLDER_SECTION_PROMO -> {
                ProviderPromoSectionLargeViewHolder(
                    layoutInflater.inflate(
                        R.layout.item_promo_section,
                        container,
                        false
                    )
                )
            }
            VHOLDER_PROMO_BANNER -> {
                ProviderBannerViewHolder(layoutInflater.inflate(R.layout.item_provider_banner, container, false))
            }
            VHOLDER_PRODUCT_ADDITIVE -> {
                ProductAdditiveViewHolder(layoutInflater.inflate(R.layout.item_product_additive, container, false))
            }
            VHOLDER_ADDRESS -> {
                AddressViewHolder(layoutInflater.inflate(R.layout.item_address_autocomplete, container, false))
            }
            VHOLDER_CHOOSE_DESTINATION -> {
                ChooseDestinationViewHolder(layoutInflater.inflate(R.layout.item_choose_destination_button, container, false))
            }
            VHOLDER_WISHES -> {
                WishesViewHolder(layoutInflater.inflate(R.layout.item_tariff_option, container, false))
            }
            VHOLDER_ADDITATIONAL_WISHES -> {
                AdditionalWishesViewHolder(layoutInflater.inflate(R.layout.item_nested_additional_options, container, false))
            }
            VHOLDER_WISHES_HEADING -> {
                HeadingWishesViewHolder(layoutInflater.inflate(R.layout.item_heading_wishes, container, false))
            }
            //plug
            VHOLDER_PLUG_CONTENT -> {
                // The placeholder row spans the full width under a staggered grid, using the same
                // cast-and-set pattern.
                val itemView = layoutInflater.inflate(R.layout.item_content_plug, container, false)
                (itemView.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = true
                ContentPlugViewHolder(itemView)
            }
            FOOTER_LOADER -> {
                LoaderViewHolder(layoutInflater.inflate(R.layout.item_footer_progress, container, false))
            }
            DIVIDER -> {
                DividerViewHolder(layoutInflater.inflate(R.layout.item_divider, container, false))
            }


            else -> {
                // Reached for any int with no branch above, for example a view type taken from
                // another factory.
                throw IllegalArgumentException("Unknown view type")
            }
        }

        /**
         * The branches are is-checks tried from top to bottom, and the first match wins. If one
         * model class extends another listed here, the earlier branch decides its type. An item
         * matching no branch throws, and that includes a TariffOption that falls through its inner
         * when.
         */
        fun getItemType(item: IHasId): Int =
            when (item) {
                is Address->VHOLDER_ADDRESS
                is Additive-> VHOLDER_PRODUCT_ADDITIVE
                is Boat -> VHOLDER_BOAT
                is CartItem -> VHOLDER_CART_LIST
                is CategoryTitle -> VHOLDER_PRODUCT_SECTION_TITLE
                is ChooseDestinationButton->VHOLDER_CHOOSE_DESTINATION
                is ContentPlug -> VHOLDER_PLUG_CONTENT
                is FakeSearchButton -> VHOLDER_FAKE_SEARCH
                is Footer -> FOOTER_LOADER
                is FullSpanTitle -> VHOLDER_TITLE
                is Divider -> DIVIDER
                is PaymentType->VHOLDER_PAYMENT
                is Product -> {
                    // The check is an exact string match: only "offer" selects the offer layout,
                    // and any other productViewType value falls back to the regular product card.
                    if ((item).productViewType == "offer") {
                        VHOLDER_PRODUCT_OFFER
                    } else {
                        VHOLDER_PRODUCT
                    }
                }
                is ProductProperty -> VHOLDER_PRODUCT_PROPERTY
                is News -> {
                    // Only "promo" yields the banner layout. "news", "fake_news" and every other
                    // type string all map to the same news row.
                    when (item.type) {
                        "promo" -> VHOLDER_PROMO_BANNER
                        "news", "fake_news" -> VHOLDER_NEWS
                        else -> VHOLDER_NEWS
                    }
                }
                is OrderChatItem-> VHOLDER_CHAT
                is Provider -> VHOLDER_PROVIDER
                is ProviderAddress -> VHOLDER_PROVIDER_ADDRESS
                is PropertyType -> VHOLDER_FILTER_TITLE
                is Property -> VHOLDER_FILTER_PROPERTY
                is RecyclerViewInnerItemList->INNER_RECYCLER_VIEW
                is SearchTag -> VHOLDER_SEARCH_TAGS
                is Section -> {
                    // The promo check comes first, then mini, and any other Section type,
                    // including unknown ones, gets the large section layout.
                    if (item.type == Section.SECTION_TYPE_PROMO) {
                        VHOLDER_SECTION_PROMO
                    } else if (item.type == Section.SECTION_TYPE_MINI) {
                        VHOLDER_SECTION_SMALL
                    } else {
                        VHOLDER_SECTION_LARGE
                    }
                }
                is Specialization -> VHOLDER_SPECIALIZATION
                is StoryItem-> VHOLDER_STORY_ITEM
                is Tariff -> VHOLDER_TARIFF
                is TimetableItem -> VHOLDER_BOAT_TIMETABLE
                is TariffOption->{
                    // The branches are tried in order. For example, nesting=false with a null or
                    // empty parentId gives VHOLDER_WISHES. Any non-empty parentId such as "7"
                    // gives VHOLDER_ADDITATIONAL_WISHES whatever nesting is. nesting=true with no
                    // parentId gives VHOLDER_WISHES_HEADING.
                    when{
                        item.nesting.not() && item.parentId.isNullOrEmpty() ->{
                            VHOLDER_WISHES
                        }
                        !item.parentId.isNullOrEmpty() -> {
                            VHOLDER_ADDITATIONAL_WISHES
                        }
                        item.nesting -> {
                            VHOLDER_WISHES_HEADING
                        }
                        else->throw IllegalArgumentException("Can't find view type for $item")

                    }
                }
                else -> throw IllegalArgumentException("Can't find view type for $item")
            }


    }

    /**
     * Binds a FullSpanTitle into a title text plus an optional action button. bind casts its data,
     * so passing any other IHasId throws ClassCastException.
     */
    class FullSpanViewHolder(itemView: View) : BaseViewHolder<IHasId>(itemView) {
        /**
         * The adapter's listener is ignored here. The only click handling is the title's own
         * action, set up in bind.
         */
        override fun bindClickListener(listener: OnItemClickListener?) {
        }

        override fun bind(data: IHasId) {
            with(itemView) {
                data as FullSpanTitle
               // The size maps to a dimension: SPAN_TITLE_SMALL (2) gives font_size_small,
               // SPAN_TITLE_MEDIUM (1) gives font_size_huge, and SPAN_TITLE_BIG (0) or any other
               // int gives font_size_huge3.
               val textSize = when(data.size) {
                    FullSpanTitle.SPAN_TITLE_SMALL -> {
                        context.resources.getDimension(R.dimen.font_size_small)
                    }
                    FullSpanTitle.SPAN_TITLE_MEDIUM -> {
                        context.resources.getDimension(R.dimen.font_size_huge)
                    }
                    FullSpanTitle.SPAN_TITLE_BIG -> {
                        context.resources.getDimension(R.dimen.font_size_huge3)
                    }
                    else -> context.resources.getDimension(R.dimen.font_size_huge3)
                }
                findViewById<TextView>(R.id.tv_title)!!.text = data.text
                // getDimension already returns pixels, so the size is applied as COMPLEX_UNIT_PX.
                // Passing it as sp would scale it a second time.
                findViewById<TextView>(R.id.tv_title)!!.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
                // GONE rather than INVISIBLE, so a title without an action leaves no empty space
                // for the button.
                findViewById<Button>(R.id.btn_action)!!.visibility = if(data.action!=null) View.VISIBLE else View.GONE
                // A new listener is set on every bind, so a recycled holder runs the current
                // item's action and not the one it showed before. The safe call means a click does
                // nothing when action is null.
                findViewById<Button>(R.id.btn_action)!!.setOnClickListener(object : DebouncingClickListener(400){
                    override fun doClick(v: View) {
                        data.action?.invoke()
                    }

                })
            }
        }

    }

    /**
     * Row model for FullSpanViewHolder. uniqueId is the prefix followed by the text, so text
     * "Shops" gives "FULL_SPAN_TITLEShops", and two titles with the same text share an id.
     * uniqueValue hashes text joined with the action's string form, e.g. "Shopsnull" when there is
     * no action, so size never affects it.
     */
    data class FullSpanTitle(
        var text: String,
        var size : Int = SPAN_TITLE_BIG,
        val action: (()->Unit)? = null
    ) : IHasId {
        companion object{
            /**
             * Smaller numbers mean larger text: 0 is the biggest, and it is also the default size.
             */
            const val   SPAN_TITLE_SMALL = 2
            const val SPAN_TITLE_MEDIUM = 1
            const val SPAN_TITLE_BIG = 0
            const val FULL_SPAN_TITLE_ID = "FULL_SPAN_TITLE"
        }
        override val uniqueId: String
            get() = FULL_SPAN_TITLE_ID + text

        override fun uniqueValue(): Int {
            return (text + action).hashCode()
        }
    }

    /**
     * The id defaults to "loader". A list needs distinct footerId values if it is to hold more
     * than one footer with different ids.
     */
    data class Footer(val footerId: String = "loader") : IHasId {
        override val uniqueId: String
            get() = footerId

    }
    /**
     * Holder for the loader footer. The layout is static, so binding and click wiring are left
     * empty.
     */
    class LoaderViewHolder(itemView: View) : BaseViewHolder<Any>(itemView) {
        override fun bind(data: IHasId) {

        }

        override fun bindClickListener(listener: OnItemClickListener?) {

        }
    }

    /**
     * uniqueId is the same "content_plug" for every instance, so every placeholder carries one
     * identity. uniqueValue depends on text alone, so changing only resourceId leaves it
     * unchanged. The id string is declared in the class body, so it is not part of equals,
     * hashCode or copy.
     */
    data class ContentPlug(val text: String, val resourceId: Int) : IHasId {
        private val VHOLDER_PLUG_CONTENT = "content_plug"
        override val uniqueId: String
            get() = VHOLDER_PLUG_CONTENT

        override fun uniqueValue(): Int {
            return text.hashCode()
        }

    }

    /**
     * Shows a ContentPlug's text with its drawable. bind casts the data and throws for any other
     * item type.
     */
    class ContentPlugViewHolder(itemView: View) : BaseViewHolder<ContentPlug>(itemView) {
        override fun bind(data: IHasId) {
            with(itemView) {
                data as ContentPlug
                findViewById<TextView>(R.id.tv_text)!!.text = data.text
                // The resource is set as the top compound drawable, above the text. A zero for a
                // side means no drawable there, so resourceId 0 shows text only.
                findViewById<TextView>(R.id.tv_text)!!.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    data.resourceId,
                    0,
                    0
                )
            }
        }

        override fun bindClickListener(listener: OnItemClickListener?) {

        }

    }

    /**
     * Sets the divider's height from its type. bind casts the data to Divider and throws for
     * anything else.
     */
    class DividerViewHolder(itemView: View) : BaseViewHolder<Divider>(itemView) {
        override fun bind(data: IHasId) {
            with(itemView) {
                data as Divider
                // divider types: 1 small, 2 medium, 3 big
                val dividerSize = when (data.dividerType) {
                    1 -> context.resources.getDimensionPixelOffset(R.dimen.divider_small)
                    2 -> context.resources.getDimensionPixelOffset(R.dimen.divider_medium)
                    3 -> context.resources.getDimensionPixelOffset(R.dimen.divider_big)
                    else -> 0
                }
                // The cast to RecyclerView.LayoutParams requires the divider FrameLayout to be the
                // row's root, a direct child of the RecyclerView. Otherwise it throws
                // ClassCastException.
                with(findViewById<FrameLayout>(R.id.divider)!!.layoutParams as RecyclerView.LayoutParams) {
                    height = dividerSize
                    // The params are assigned back because setLayoutParams requests a new layout.
                    // Changing height on the existing object alone would not re-measure the row.
                    findViewById<FrameLayout>(R.id.divider)!!.layoutParams = this
                }
            }
        }

        override fun bindClickListener(listener: OnItemClickListener?) {

        }

    }

    /**
     * Every Divider has the same uniqueId, "content_divider", declared in the body so it stays
     * outside equals. uniqueValue hashes the type as a string, e.g. dividerType 2 gives
     * "2".hashCode(), which is 50.
     */
    data class Divider(val dividerType: Int) : IHasId {
        private val DIVIDER_ID = "content_divider"
        override val uniqueId: String
            get() = DIVIDER_ID

        override fun uniqueValue(): Int {
            return dividerType.toString().hashCode()
        }

    }


}
