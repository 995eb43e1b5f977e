package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Car
import com.braderel.pro.data.network.response.CarsItem
import com.braderel.pro.data.storage.EntityMapper

class CarItemToCarMapper: EntityMapper<CarsItem, Car> {
    /**
     * Missing coordinates map to 0.0, and an empty or missing degree maps to bearing 0. isFree is
     * true only when carIsFree is exactly 1.
     */
    override fun responseToCached(item: CarsItem): Car {
        return Car(
            lat = item.carLat?.toDouble() ?: 0.0,
            lon = item.carLon?.toDouble() ?: 0.0,
            bearing = if (item.degree.isNullOrEmpty()) 0f else item.degree?.toFloat() ?: 0f,
            number = item.carNumber ?: "",
            carClass = item.carClass ?: "",
            isFree = item.carIsFree == 1
        )
    }
}
