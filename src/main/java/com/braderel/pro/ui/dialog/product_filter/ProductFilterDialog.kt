/*
 * Shows a full-height bottom sheet where the user toggles product properties and returns the
 * chosen ones through ProductFilterListener. The presenter delivers a flat list of type headers,
 * properties and dividers to showPropertyList. That method marks the entries matching the incoming
 * selection and gives the list to the adapter built in setupDialog. Each row click flips a
 * Property's isSelected and rebuilds selectedFilterItems from itemList; clear resets both, and
 * save passes selectedFilterItems to the listener and dismisses. onCreateDialog adds back-key
 * dismissal and, once the sheet is shown, sizes and expands it.
 */
package com.braderel.pro.ui.dialog.product_filter

import android.app.Dialog
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import kotlinx.android.synthetic.main.dialog_product_filter.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class ProductFilterDialog() : BottomSheetStyledMvpDialog(), ProductFilterView {

    /**
     * Inflated on first access with no parent; setupDialog makes it the dialog's content, and
     * every synthetic view lookup below goes through it.
     */
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_product_filter, null) as ViewGroup }

    val presenter: ProductFilterPresenter by moxyPresenter { get<ProductFilterPresenter>() }

    private var listener: ProductFilterListener? = null

    /**
     * Flat list shown by the adapter; showPropertyList replaces the instance, and clicks, clear
     * and divider drawing all read whichever list is current.
     */
    internal var itemList: MutableList<IHasId> = arrayListOf()
    /**
     * With the second constructor this is the caller's own list object, so clearing and refilling
     * it here changes that list before save is pressed.
     */
    private var selectedFilterItems: MutableList<Property> = arrayListOf()
    private var adapter: BaseItemsAdapter? = null

    /**
     * The system recreates the dialog through the no-argument constructor, which leaves listener
     * null and the selection empty.
     */
    constructor(selectedFilterItems: MutableList<Property>, listener: ProductFilterListener?) : this() {
        this.selectedFilterItems = selectedFilterItems
        this.listener = listener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        adapter = BaseItemsAdapter(itemList, object : OnItemClickListener {
            override fun onItemClick(item: IHasId) {
                if (item is Property) {
                    item.isSelected = !item.isSelected
                }
                // indexOf uses equals on the current itemList to find the row to redraw; a click
                // on a non-Property item still redraws that row and rebuilds the selection without
                // changing anything.
                adapter?.notifyItemChanged(itemList.indexOf(item))
                prepareCheckedItems()
            }
        })

        root.ll_type_list.adapter = adapter
        root.ll_type_list.addItemDecoration(object :
            DividerItemDecoration(requireActivity(), DividerItemDecoration.VERTICAL) {

            override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                val divider = ContextCompat.getDrawable(parent.context, R.drawable.divider)
                if (divider != null) {
                    val left = parent.paddingLeft + resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                    val right = parent.width - parent.paddingRight - resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                    // The range includes childCount itself; getChildAt returns null at that index,
                    // and continue skips it.
                    for (i in 0..parent.childCount) {
                        val child = parent.getChildAt(i) ?: continue

                        if (i < itemList.size) {
                            val params = child.layoutParams as RecyclerView.LayoutParams
                            // Each divider sits just below its child's bottom margin, is as tall
                            // as the drawable's intrinsic height, and is inset by space_medium_ml
                            // from both padded edges.
                            val top = child.bottom + params.bottomMargin
                            val bottom = top + divider.intrinsicHeight
                            divider.setBounds(left, top, right, bottom)
                            divider.draw(canvas)
                        }
                    }
                }
            }

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val itemPosition = parent.getChildAdapterPosition(view)
                // Views with no adapter position, such as ones being removed, get no offsets and
                // keep outRect as passed in.
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return
                }

                val itemViewType = parent.adapter?.getItemViewType(itemPosition)
                val spaceSmallMS = resources.getDimensionPixelSize(R.dimen.space_small_ms)
                val spaceSmallS = resources.getDimensionPixelSize(R.dimen.space_small_s)
                val spaceSmallL = resources.getDimensionPixelSize(R.dimen.space_small_l)
                val spaceMediumS = resources.getDimensionPixelSize(R.dimen.space_medium_s)
                val spaceMediumM = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                val spaceMediumML = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                val spaceMediumXL = resources.getDimensionPixelSize(R.dimen.space_medium_xl)

                // Horizontal insets for the type header and property rows
                when (itemViewType) {
                    110 -> {
                        outRect.left = spaceSmallL
                        outRect.right = spaceSmallL
                    }
                    111 -> {
                        outRect.left = spaceSmallL
                        outRect.right = spaceSmallL
                    }
                }
            }
        })

        root.btn_clear.setOnClickListener {
            itemList.forEach {
                if (it is Property) {
                    it.isSelected = false
                }
            }
            // Only the local state is reset; the listener hears nothing until save is pressed.
            selectedFilterItems.clear()
            adapter?.notifyDataSetChanged()
        }

        root.btn_save_product_filter.setOnClickListener {
            // Hands over the same list object that prepareCheckedItems refills, then closes the
            // sheet.
            listener?.onSelected(selectedFilterItems)
            dismiss()
        }
    }

    private fun prepareCheckedItems() {
        // Rebuilt from scratch on every click, so the selection follows itemList order: toggling
        // a2 and then a1 yields [a1, a2] when a1 comes first in the list.
        selectedFilterItems.clear()
        itemList.forEach {
            if (it is Property && it.isSelected) {
                selectedFilterItems.add(it)
            }
        }
    }


    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }
            false
        }
        dialog.setOnShowListener { dialogInterface ->
            val bottomSheet = (dialogInterface as BottomSheetDialog)
                .findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)

            bottomSheet?.run {
                val layoutParams = layoutParams
                // setupFullHeight, called just after, replaces this MATCH_PARENT height with a
                // fixed pixel height.
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                setLayoutParams(layoutParams)

                setupFullHeight(bottomSheet)

                val behavior = BottomSheetBehavior.from<View>(bottomSheet)
                // With skipCollapsed and STATE_EXPANDED the sheet opens fully, and a downward drag
                // hides it without stopping at the collapsed state.
                behavior.apply {
                    skipCollapsed = true
                    halfExpandedRatio = 0.01f
                    state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }

        return dialog
    }

    // Limits the sheet to 90% of the screen height
    private fun setupFullHeight(bottomSheet: View) {
        val metrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(metrics)
        val heightPixels = metrics.heightPixels
        // Integer division drops the remainder: 2000 px gives 2000 - 200 = 1800, and 1999 px gives
        // 1999 - 199 = 1800.
        val height = heightPixels - heightPixels / 10

        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = height
        bottomSheet.layoutParams = layoutParams
    }


    override fun showPropertyList(propertyList: List<IHasId>) {
        val activePropertyList = mutableListOf<IHasId>()
        if (selectedFilterItems.isNotEmpty()) {
            selectedFilterItems.forEach { property ->
                propertyList.forEach { propertyType ->
                    if (propertyType is Property) {
                        // Matching is by typeId and propertyId, so a selection made of other
                        // Property objects still marks the equal rows in the fresh list.
                        if (property.typeId == propertyType.typeId && property.propertyId == propertyType.propertyId) {
                            propertyType.isSelected = true
                        }
                        activePropertyList.add(propertyType)
                    } else {
                        activePropertyList.add(propertyType)
                    }
                }
            }
        } else {
            activePropertyList.addAll(propertyList)
        }

        // The adapter gets a copy of propertyList, but its Property objects are the ones marked
        // above, so their isSelected flags show in the rows.
        itemList = propertyList.toMutableList()
        adapter?.setItem(itemList)
    }

    interface ProductFilterListener {
        fun onSelected(selectedTypeList: MutableList<Property>)
    }

}
