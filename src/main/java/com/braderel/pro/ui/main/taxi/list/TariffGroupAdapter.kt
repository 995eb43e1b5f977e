/*
 * Lists tariff groups as checkable rows and reports taps to a GroupSelectedListener. Each row is
 * held as a pair of a checked flag and its TariffGroup. setItems swaps the whole list and redraws
 * all rows, and rows whose groupId is "0" get no click handler.
 */
package com.braderel.pro.ui.main.taxi.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView

import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.tariff.TariffGroup

class TariffGroupAdapter : RecyclerView.Adapter<TariffGroupAdapter.ViewHolder> {

    /**
     * first is the row's checked state and second is the group; the list is stored as given, not
     * copied.
     */
    private var groupList = listOf<Pair<Boolean, TariffGroup>>()
    private var listener: GroupSelectedListener? = null

    constructor()

    constructor(tariffList: List<Pair<Boolean, TariffGroup>>, listener: GroupSelectedListener) {
        groupList = tariffList
        this.listener = listener
    }

    fun setItems(tariffList: List<Pair<Boolean, TariffGroup>>) {
        groupList = tariffList
        // There is no per-item change information, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            val tariffGroup = groupList[position].second

            itemView.findViewById<CheckedTextView>(R.id.tv_group_name).isChecked =
                groupList[position].first

            itemView.findViewById<CheckedTextView>(R.id.tv_group_name).text =
                tariffGroup.name

            // Every bind sets or clears the click handler, so a recycled row never keeps the
            // handler of another group. The position passed is the one captured at this bind.
            when (tariffGroup.groupId) {
                "0" -> {
                    itemView.setOnClickListener(null)
                }
                else -> {
                    itemView.setOnClickListener {
                        listener?.onGroupSelected(
                            tariffGroup,
                            position
                        )
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_tariff_group,
                parent,
                false
            )
        )
    }

    override fun getItemCount(): Int = groupList.size

    interface GroupSelectedListener {
        fun onGroupSelected(
            tariffGroup: TariffGroup,
            position: Int
        )
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
