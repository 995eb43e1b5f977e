/*
 * Room row for a car brand and model pair, optionally bound to a tariff through the tariff_id
 * column, with a checked flag stored as is_checked.
 */
package com.braderel.pro.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "CarModelEntity")
class CarModel {

    constructor()

    constructor(brand: String?, model: String?, brandId: String?, modelId: String?, tariffId: String?) {
        this.brand = brand
        this.model = model
        this.brandId = brandId
        this.modelId = modelId
        this.tariffId = tariffId
    }

    /**
     * Leaves tariffId null.
     */
    constructor(brand: String?, model: String?, brandId: String?, modelId: String?) {
        this.brand = brand
        this.model = model
        this.brandId = brandId
        this.modelId = modelId
    }

    /**
     * Zero lets Room assign the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var brand: String? = null
    var model: String? = null
    var brandId: String? = null
    var modelId: String? = null
    @ColumnInfo(name = "tariff_id")
    var tariffId: String? = null
    /**
     * Transient keeps sort out of the stored columns, so a freshly loaded row reads 0 until it is
     * set.
     */
    @Transient
    var sort: Int = 0

    @ColumnInfo(name = "is_checked")
    var checked: Boolean = false

    override fun toString(): String {
        return "CarModel(id=$id, brand=$brand, model=$model, brandId=$brandId, modelId=$modelId, checked=$checked, tariffId=$tariffId)"
    }

}
