/*
 * Keeps the tenant screen setup as a Room row in AppConfigEntity: an optional screen config plus
 * lists of screen blocks and cities, with toString leaving out id and cityId.
 */
package com.braderel.pro.data.model.tenant

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig

@Entity(tableName = "AppConfigEntity")
class AppConfig {
    /**
     * Zero lets Room generate the key on insert.
     */
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /**
     * The city the app starts in; TenantDao.getFirstCity reads it.
     */
    @ColumnInfo(name = "city_id")
    var cityId: String = ""
    var config: ScreenConfig? = null
    var blockList: List<ScreenBlock> = emptyList()
    var cityList: List<ScreenCity> = emptyList()

    override fun toString(): String {
        return "AppConfig(config=$config, blockList=$blockList, cityList=$cityList)"
    }
}
