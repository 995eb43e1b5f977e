/*
 * Turns one row of an outer list into a nested list. bind casts the row to
 * RecyclerViewInnerItemList, builds a new BaseItemsAdapter with this holder as its callback, picks
 * a layout manager from the row's orientation code and attaches the view pool stored by
 * bindViewPool. A single item decoration, added on the first bind, sets spacing per view type and
 * position. Every callback from the nested holders is passed unchanged to the outer
 * FullItemListener, so bindClickListener must run before any nested item calls back.
 */
package com.braderel.pro.ui.base.recyclerview

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melmetor.mistoryview.data.entity.MiUserStoryModel
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.main.provider.data.FullItemListener
import com.braderel.pro.ui.main.provider.list.holder.ProductOfferViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.braderel.pro.ui.main.provider.list.holder.StoryViewHolder

/**
 * One object serves as the listener for each of these nested holder types, so a single nested
 * adapter can host any mix of them.
 */
class InnerRecyclerViewHolder(itemView: View) : BaseViewHolder <IHasId> (itemView), FullItemListener,
    ProviderCatalogProductViewHolder.ProductCatalogListener, ProductOfferViewHolder.ProductCatalogListener,
    ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener, StoryViewHolder.StoryViewListener,
    ProviderItemViewHolder.ProviderItemListener {

    /**
     * Stays null until bindViewPool is called; bind passes whatever is stored here to the nested
     * list.
     */
    private var viewPool: RecyclerView.RecycledViewPool? = null
    lateinit var listener: FullItemListener
    /**
     * Replaced on every bind. The spacing decoration and refreshListAction both read this
     * property, so they always act on the newest adapter.
     */
    lateinit var adapter: BaseItemsAdapter
    private var layoutManager: LinearLayoutManager? = null

    override fun bind(data: IHasId) {

        val view = itemView
        // Smart cast: any other IHasId fails here with a ClassCastException.
        data as RecyclerViewInnerItemList

        adapter = BaseItemsAdapter(this)

        // Picks by the companion codes. For example, code 3 gives a one-span horizontal grid, and
        // an unknown code such as 0 falls back to a vertical list.
        layoutManager = when (data.orientation) {
            RecyclerViewInnerItemList.linearHorizontal -> LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            RecyclerViewInnerItemList.linearVertical -> LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
            RecyclerViewInnerItemList.gridHorizontal -> GridLayoutManager(view.context, 1, GridLayoutManager.HORIZONTAL, false)
            RecyclerViewInnerItemList.gridVertical -> GridLayoutManager(view.context, 1)
            else -> LinearLayoutManager(view.context, LinearLayoutManager.VERTICAL, false)
        }

        view.findViewById<RecyclerView>(R.id.recycler_view)!!.adapter = adapter
        // Lets RecyclerView prefetch up to 20 nested items when this row is about to scroll into
        // view.
        layoutManager?.initialPrefetchItemCount = 20
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.layoutManager = layoutManager
        view.findViewById<RecyclerView>(R.id.recycler_view)!!.setRecycledViewPool(viewPool)
        adapter.setItem(data.itemList)

        // Holders are reused across rows, so this check keeps decorations from piling up; the one
        // added on the first bind stays for every later bind.
        if (view.findViewById<RecyclerView>(R.id.recycler_view)!!.itemDecorationCount == 0) {
            view.findViewById<RecyclerView>(R.id.recycler_view)!!.addItemDecoration(object : DividerItemDecoration(
                this.itemView.context, RecyclerView.VERTICAL
            ) {
                // space decoration: top is always 0,
                // all other gaps inside the list are set by offsets per view type
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Views with no known adapter position, such as ones being removed, get no
                    // custom offsets.
                    val position = parent.getChildAdapterPosition(view)
                    if (position != RecyclerView.NO_POSITION) {
                        val context = this@InnerRecyclerViewHolder.itemView.context
                        // The view type comes from the attached adapter, while the last-position
                        // checks below read this holder's adapter list; bind sets both to the same
                        // adapter.
                        val viewType = parent.adapter?.getItemViewType(position)

                        val smallXS = context.resources.getDimensionPixelSize(R.dimen.space_small_xs)
                        val smallM = context.resources.getDimensionPixelSize(R.dimen.space_small_m)
                        val mediumM = context.resources.getDimensionPixelSize(R.dimen.space_medium_m)
                        val mediumML = context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                        val bottomMargin = context.resources.getDimensionPixelSize(R.dimen.provider_screen_block_bottom_margin)

                        outRect.top = 0

                        // Only the listed view types get side or bottom offsets; for any other
                        // type, only top is set here.
                        when (viewType) {
                            106 -> {
                                outRect.left = mediumML
                                outRect.right = mediumML
                            }
                            // Edge items get the wider gap. With three items, position 0 gets left
                            // mediumML and right smallM, position 1 gets right smallM, and
                            // position 2 gets right mediumML; all three get bottomMargin. A
                            // single-item list takes the first branch, so its right gap is smallM.
                            101,
                            103,
                            123 -> {
                                outRect.bottom = bottomMargin
                                if (position == 0) {
                                    outRect.left = mediumML
                                    outRect.right = smallM
                                }
                                else if (position == adapter.itemList.size - 1) {
                                    outRect.right = mediumML
                                }
                                else {
                                    outRect.right = smallM
                                }
                            }
                            // Same horizontal spacing as the case above, with the bottom margin
                            // set last.
                            122 -> {
                                if (position == 0) {
                                    outRect.left = mediumML
                                    outRect.right = smallM
                                }
                                else if (position == adapter.itemList.size - 1) {
                                    outRect.right = mediumML
                                }
                                else {
                                    outRect.right = smallM
                                }
                                outRect.bottom = bottomMargin
                            }
                            // Gaps are split around each item: inner edges use smallXS on both
                            // sides, so neighbours sit two smallXS apart, while the first and last
                            // items get mediumML on their outer side. A single item gets mediumML
                            // on both sides.
                            126 -> {
                                if (position == 0) outRect.left = mediumML else outRect.left = smallXS
                                if (position == adapter.itemList.size - 1) outRect.right = mediumML else outRect.right = smallXS
                                outRect.bottom = bottomMargin
                            }

                            // Equal mediumML side insets whatever the position, plus a smallXS
                            // bottom gap.
                            107 -> {
                                outRect.bottom = smallXS
                                outRect.left = mediumML
                                outRect.right = mediumML
                            }
                            109 -> {
                                outRect.left = mediumM
                                outRect.right = mediumM
                            }
                        }

                    }
                }

                // no divider is drawn, only the offsets are applied
                override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {}
            })
        }
    }

    /**
     * The cast throws if the outer listener is not a FullItemListener. This must run before any
     * nested callback, since listener is lateinit.
     */
    override fun bindClickListener(listener: OnItemClickListener?) {
        this.listener = listener as FullItemListener
    }

    /**
     * Must run before bind for the pool to take effect, because bind reads it when it sets up the
     * nested list.
     */
    override fun bindViewPool(viewPool: RecyclerView.RecycledViewPool) {
        this.viewPool = viewPool
    }

    /**
     * The position is in the nested list, not the outer one. This needs a prior bind, since
     * adapter is lateinit.
     */
    fun refreshListAction(position: Int) {
        adapter.notifyItemChanged(position)
    }

    /**
     * This and every listener method below forward to the outer listener, with arguments and
     * results unchanged.
     */
    override fun onItemClick(item: IHasId) {
        this.listener.onItemClick(item)
    }

    override fun getProfile(): Profile {
        return listener.profile
    }

    override fun getProvider(): Provider = listener.provider

    override fun onClickProduct(product: Product, position: Int) {
        listener.onClickProduct(product, position)
    }

    override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
        listener.onKeyPressed(product, action)
    }

    override fun isAllowToAddQuantity(product: Product): Boolean {
        return listener.isAllowToAddQuantity(product)
    }

    override fun isProductInStock(product: Product): Boolean {
        return listener.isProductInStock(product)
    }

    override fun getNearestAddress(provider: Provider): ProviderAddress? {
        return listener.getNearestAddress(provider)
    }

    override fun getCurrency(): String = listener.currency

    override fun getActivity(): AppCompatActivity {
        return listener.activity
    }

    override fun getLauncher(): ActivityResultLauncher<Intent> {
        return listener.launcher
    }

    override fun getStory(): ArrayList<MiUserStoryModel> {
        return listener.story
    }

}
