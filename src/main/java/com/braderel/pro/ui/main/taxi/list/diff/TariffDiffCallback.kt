/*
 * Compares the old and new tariff lists for DiffUtil, matching rows by the pair of tariff type and
 * tariff id.
 */
package com.braderel.pro.ui.main.taxi.list.diff

import androidx.recyclerview.widget.DiffUtil

import com.braderel.pro.data.model.tariff.Tariff

class TariffDiffCallback(private val oldList: List<Tariff>, private val newList: List<Tariff>) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    /**
     * Both type and id must match, so two tariffs with the same id but different types are treated
     * as separate items.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = oldList[oldItemPosition].tariffType == newList[newItemPosition].tariffType && oldList[oldItemPosition].tariffId == newList[newItemPosition].tariffId

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]

        if (old.predvPrice == new.predvPrice) {
            old.isSelected
            new.isSelected
        }
        // Contents are always reported as changed, so every item gets rebound
        return false
    }
}
