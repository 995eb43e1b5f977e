/*
 * Holds the current city list and draws each city's name in a row; a tap hands that city to the
 * callback given at construction.
 */
package com.braderel.pro.ui.choose_city

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.City

class CityAdapter(private val onCityClick: (City) -> Unit) : RecyclerView.Adapter<CityAdapter.CityViewHolder>() {

    private var cityList: List<City> = emptyList()

    @Suppress("NotifyDataSetChanged")
    fun setItems(items: List<City>) {
        cityList = items
        // The whole list is swapped without a diff, so every visible row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemCount() = cityList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false))

    override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
        val city = cityList[position]
        holder.itemView.findViewById<TextView>(R.id.tv_city)!!.text = city.cityName
        // Set on every bind, so a recycled row always reports the city it now shows.
        holder.itemView.setOnClickListener { onCityClick(city) }
    }

    class CityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
