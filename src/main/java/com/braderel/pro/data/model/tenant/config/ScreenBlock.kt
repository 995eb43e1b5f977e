/*
 * Room entity for one sorted block of a screen configuration, linked through config_id to a
 * ScreenConfig row and deleted by cascade with it. The nested sealed ScreenBlockType names block
 * kinds, and only Catalog carries a view type.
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
class ScreenBlock {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    @ColumnInfo(name = "config_id")
    var configId: Long = 0

    var type: String? = null
    var sort: Int = 0

    var value: String? = null

    constructor()
    /**
     * The view argument is stored in value, not in a field of its own, and id stays 0 so Room
     * generates the key on insert.
     */
    constructor(configId: Long, type: String?, view: String?, sort: Int) {
        this.configId = configId
        this.type = type
        this.sort = sort
        this.value = view
    }

    override fun toString(): String {
        return "ScreenBlock(configId=$configId, type=$type, value=$value, sort=$sort)"
    }

    sealed class ScreenBlockType {
        data class Catalog(val viewType: String) : ScreenBlockType()
        object News : ScreenBlockType()
        object PromoSection : ScreenBlockType()
        object Promo : ScreenBlockType()
    }
}
