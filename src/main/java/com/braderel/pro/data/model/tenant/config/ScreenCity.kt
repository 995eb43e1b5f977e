/*
 * Room entity for one city entry of a screen configuration, carrying a tariff name, optional
 * tariff and provider ids and a sort value. Each row belongs to a ScreenConfig through config_id
 * and is removed by cascade when that config is deleted.
 */
package com.braderel.pro.data.model.tenant.config

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    foreignKeys = [ForeignKey(entity = ScreenConfig::class, parentColumns = ["id"], childColumns = ["config_id"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("config_id")]
)
class ScreenCity {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @ColumnInfo(name = "config_id")
    var configId: Long = 0
    var cityId: String = ""
    var tariffId: String? = null
    var tariffName: String = ""
    var providerId: String? = null
    var sort: Int = 0

    constructor()
    /**
     * Sets every column except id, which stays 0 so Room assigns a generated key on insert.
     */
    constructor(
        configId: Long,
        cityId: String,
        tariffId: String?,
        tariffName: String,
        providerId: String?,
        sort: Int
    ) {
        this.configId = configId
        this.cityId = cityId
        this.tariffId = tariffId
        this.tariffName = tariffName
        this.providerId = providerId
        this.sort = sort
    }

    override fun toString(): String {
        return "ScreenCity(configId=$configId, cityId='$cityId', tariffId=$tariffId, tariffName='$tariffName', providerId=$providerId, sort=$sort)"
    }
}
