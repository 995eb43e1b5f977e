/*
 * Shows catalog sections as checkable names and forwards taps to a callback. The list is copied in
 * on construction or by setItems, which redraws everything, while updateItem and makeNoSelected
 * change one row and redraw only that position. Each bind colors the name by isChecked and rebinds
 * the click to the current section.
 */
package com.braderel.pro.ui.shop.catalog.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.ui.getColorFromAttr
import kotlinx.android.synthetic.main.item_catalog_category_name.view.*

class SectionAdapter () : RecyclerView.Adapter<SectionAdapter.SectionViewHolder>() {
	private var sectionList = mutableListOf<Section>()
	private lateinit var onItemClick: (Section) -> Unit
	private var primaryColor = 0
	private var secondaryColor = 0

	constructor(
		context: Context,
		sectionList: List<Section>,
		onItemClick: (Section) -> Unit
	) : this() {
		this.sectionList = sectionList.toMutableList()
		this.onItemClick = onItemClick
		primaryColor = context.getColorFromAttr(R.attr.accent_text)
		secondaryColor = context.getColorFromAttr(R.attr.content_stroke)
	}

	fun updateItem(section: Section) {
		// Matches by sectionId, not position: for ids [3, 7, 9] and an incoming id 7 the index is
		// 1, so row 1 is replaced and redrawn; an unknown id leaves the list unchanged and is only
		// reported.
		val index = sectionList.indexOfFirst { it.sectionId == section.sectionId }
		if(index != -1) {
			sectionList[index] = section
			notifyItemChanged(index)
		} else {
			//Ошибка в индексе
			val errorMsg = "update section unknown index"
			ErrorUtils.reportException(message = errorMsg)
		}
	}

	fun makeNoSelected(position: Int) {
		// Position must be inside the list; the Section object itself is changed, and
		// toMutableList copies only the list, so the caller's Section sees the change too.
		sectionList[position].isChecked = false
		notifyItemChanged(position)
	}

	fun setItems(sectionList: List<Section>) {
		this.sectionList = sectionList.toMutableList()
		notifyDataSetChanged()
	}

	fun getItems():List<Section> {
		return sectionList
	}

	override fun getItemCount() = sectionList.size

	override fun onBindViewHolder(holder: SectionViewHolder, position: Int) {
		holder.bind(sectionList[position])
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionViewHolder {
		val v =
			LayoutInflater.from(parent.context).inflate(R.layout.item_catalog_category_name, parent, false)
		return SectionViewHolder(v)
	}

	inner class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		fun bind(section: Section) = with(itemView) {
			tv_category_name.setTextColor(if (section.isChecked) primaryColor else secondaryColor)
			tv_category_name.text = section.name
			tv_category_name.isChecked = section.isChecked
			setOnClickListener {
				this@SectionAdapter.onItemClick(section)
			}
		}
	}
}
