/*
 * Draws one check box per CarModel, labelled with brand and model. Each toggle is written into
 * that model, and then the whole list, the same instance, is passed to the listener.
 */
package com.braderel.pro.ui.dialog.carfilter.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile

/**
 * Car models with a check box each; every toggle reports the whole list.
 */
class CarFilterAdapter(
    private val context: Context,
    private var carList: List<CarModel>,
    private var profile: Profile,
    private val listener: CarFilterListener
) : RecyclerView.Adapter<CarFilterAdapter.CarViewHolder>() {

    interface CarFilterListener {
        fun onFilterUpdated(carList: List<CarModel>)
    }

    fun setItems(carList: List<CarModel>, profile: Profile) {
        this.carList = carList
        this.profile = profile
        notifyDataSetChanged()
    }

    override fun getItemCount() = carList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CarViewHolder(LayoutInflater.from(context).inflate(R.layout.item_car_filter, parent, false))

    override fun onBindViewHolder(holder: CarViewHolder, position: Int) {
        val car = carList[position]
        // Removed before isChecked is set, so a recycled box does not fire its previous listener
        // and report a toggle the user never made.
        holder.checkBox.setOnCheckedChangeListener(null)
        // Null parts are skipped: a model with only a brand shows just the brand, with no trailing
        // space.
        holder.checkBox.text = listOfNotNull(car.brand, car.model).joinToString(" ")
        holder.checkBox.isChecked = car.checked
        holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
            car.checked = isChecked
            listener.onFilterUpdated(carList)
        }
    }

    class CarViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkBox: CheckBox = view.findViewById(R.id.cb_car)!!
    }
}
