/*
 * Sets item spacing in a grid list from each item's view type and span column. The when block sets
 * side margins, and a final step then sets bottom margins, giving most types the block bottom
 * margin. The bottom gap for type 107 depends on where its item sits in the presenter's news list.
 */
package com.braderel.pro.ui.main.provider

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R

class MainProviderItemDecoration(
    private val layoutManager: GridLayoutManager,
    private val spanCount: Int,
    private val activity: MainProviderActivity
): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)

        // Views without an adapter position get no offsets.
        if (position != RecyclerView.NO_POSITION) {
            val itemViewType = parent.adapter?.getItemViewType(position)
            // The column is the item's span index in its row, from 0 to spanCount - 1.
            val column = layoutManager.spanSizeLookup?.getSpanIndex(position, spanCount)

            val space2xs = activity.resources.getDimensionPixelSize(R.dimen.space_small_xs)
            val spaceS = activity.resources.getDimensionPixelSize(R.dimen.space_small_m)
            val spaceXl = activity.resources.getDimensionPixelSize(R.dimen.space_medium_ml)
            val bottomOffset = activity.resources.getDimensionPixelSize(R.dimen.provider_screen_block_bottom_margin)

            when (itemViewType) {
                106 -> {
                    outRect.apply {
                        left = spaceXl
                        right = spaceXl
                        bottom = spaceS
                    }
                }

                115 -> {
                    outRect.apply {
                        left = spaceXl
                        right = spaceXl
                    }
                }

                105 -> {
                    outRect.apply {
                        left = spaceXl
                        right = spaceXl
                    }
                }

                109 -> {
                    outRect.apply {
                        left = spaceXl
                        right = spaceXl
                    }
                }

                107 -> {
                    val filteredList = activity.presenter.contentForShow()
                    if (position < filteredList.size) {

                        // indexOf matches items by equals and returns the first match, or -1 when
                        // the item is absent.
                        val indexInOriginalList = activity.presenter.newsList.indexOf(filteredList[position])

                        // Every news item except the last one in newsList gets the small gap. With
                        // five news items, indices 0 to 3 get spaceS, while index 4, or an item
                        // that is not found, gets bottomOffset.
                        if (indexInOriginalList > -1 && indexInOriginalList < activity.presenter.newsList.size - 1) {
                            outRect.bottom = spaceS
                        } else {
                            outRect.bottom = bottomOffset
                        }
                    } else {
                        outRect.bottom = bottomOffset
                    }
                }

                103 -> {
                    // Column 0 gets the wide margin on the left, and any other column value,
                    // including null, is treated as the right-hand item.
                    if (column == 0) {
                        // Первый элемент в строке - отступ слева, интервал справа
                        outRect.apply {
                            left = spaceXl
                            right = space2xs
                        }
                    } else {
                        // Второй элемент в строке - отступ справа, интервал слева
                        outRect.apply {
                            left = space2xs
                            right = spaceXl
                        }
                    }
                }

                102 -> {

                    // With spanCount 3, column 0 gets only a left spaceXl, column 1 gets space2xs
                    // on both sides and column 2 gets only a right spaceXl. A null column takes
                    // the middle case.
                    if (column != 0) {
                        if (column != spanCount - 1) {
                            outRect.apply {
                                left = space2xs
                                right = space2xs
                            }
                        } else {
                            outRect.right = spaceXl
                        }
                    } else {
                        outRect.left = spaceXl
                    }
                }
            }

            // Every type outside this list gets the block bottom margin here, including 103, 105,
            // 109, 115 and unknown types. Types 106 and 107 keep the bottom set above, 102 gets
            // space2xs and 300 gets no bottom from this method.
            if (!listOf(
                    106,
                    300,
                    107,
                    102
                ).contains(itemViewType)) {
                outRect.bottom = bottomOffset
            } else {
                if (itemViewType == 102) {
                    outRect.bottom = space2xs
                }
            }
        }
    }
}
