/*
 * Binds a list of Country objects into RecyclerView rows and reports a tapped row through
 * CountrySelectedListener. The whole list can be swapped at once with setItems.
 */
package com.braderel.pro.ui.other.country.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Country

/**
 * Lists countries by their name in the chosen language with their phone mask; a tap reports the
 * country to the listener.
 */
class CountryAdapter(
    private val context: Context,
    private var countryList: List<Country>,
    private val isRussianLanguage: Boolean,
    private val listener: CountrySelectedListener
) : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {

    interface CountrySelectedListener {
        fun onCountrySelected(country: Country)
    }

    @Suppress("NotifyDataSetChanged")
    fun setItems(items: List<Country>) {
        countryList = items
        // Every row is redrawn, since the old and new lists are not compared; an empty list simply
        // leaves no rows.
        notifyDataSetChanged()
    }

    /**
     * The count always follows the current list, so it changes as soon as setItems replaces it.
     */
    override fun getItemCount() = countryList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CountryViewHolder(LayoutInflater.from(context).inflate(R.layout.item_country, parent, false))

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        holder.bind(countryList[position])
    }

    inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(country: Country) {
            // The !! makes a layout without tv_name or tv_phone fail here. A country with a null
            // mask shows an empty phone field rather than the word null.
            itemView.findViewById<TextView>(R.id.tv_name)!!.text = country.getName(isRussianLanguage)
            itemView.findViewById<TextView>(R.id.tv_phone)!!.text = country.mask ?: ""
            // The listener is set again on each bind, so a recycled row reports the country it
            // currently shows, not the one it showed before.
            itemView.setOnClickListener { listener.onCountrySelected(country) }
        }
    }
}
