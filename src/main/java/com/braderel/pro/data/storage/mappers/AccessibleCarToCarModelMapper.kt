/*
 * Maps an accessible-car response to a CarModel; missing names become empty strings, but the ids
 * go through toString on a nullable chain, so a missing brand or model gives the id text "null".
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.network.response.cars.AccessibleCars
import com.braderel.pro.data.storage.EntityMapper

class AccessibleCarToCarModelMapper: EntityMapper<AccessibleCars, CarModel> {
    override fun responseToCached(item: AccessibleCars): CarModel {
        return CarModel(
            brand = item.brand?.name ?: "",
            model = item.model?.name ?: "",
            brandId = item.brand?.id.toString(),
            modelId = item.model?.id.toString()
        )
    }
}
