/*
 * Describes one extra option of a tariff as a Room row in TariffOptionEntity, holding a selected
 * count, a price string and flags for nesting and required display. Child options in optionList
 * are held only in memory, while childrenIds is a stored column. Equality and hashing look only at
 * optionId and tariffId.
 */
package com.braderel.pro.data.model.tariff

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId

/**
 * Extra options for tariffs
 *
 */
@Entity(tableName = "TariffOptionEntity")
data class TariffOption @JvmOverloads constructor(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val optionId: String,
    var parentId: String? = null,
    val price: String = "0.00",
    var maxItemCount: Int = 1,            // How much items you can select
    val logo: String = "",
    val name: String = "",
    @ColumnInfo(name = "tariff_id")
    val tariffId: Int,
    @ColumnInfo(name = "mandatory")
    var required: Boolean = false) : IHasId {
    // Internal
    @ColumnInfo(name = "selected_count")
    var count: Int = 0

    /**
     * Ignored by Room, so after a row is loaded this list is the empty default until code fills
     * it.
     */
    @Ignore
    var optionList: List<TariffOption> = emptyList()

    var sort: Int = 0

    var nesting: Boolean = false

    var showRequired: Boolean = false

    @ColumnInfo(name = "read_access")
    var readAccess: Boolean = true

    @ColumnInfo(name = "children_ids")
    var childrenIds: String = ""

    @ColumnInfo(name = "is_generated")
    var isGenerated: Boolean = false


    override val uniqueId: String
        get() = optionId

    override fun toString(): String {
        return "TariffOption(optionIdSecondary=$optionId, selectedCount=$count, name=$name)"
    }

    /**
     * Two options are equal when optionId and tariffId match, even if row id, count or name
     * differ, so a loaded row equals an unsaved copy; hashCode mixes the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as TariffOption
        if (optionId != other.optionId) return false
        if (tariffId != other.tariffId) return false
        return true
    }

    override fun hashCode(): Int {
        var result = optionId.hashCode()
        result = 31 * result + tariffId
        return result
    }


}
