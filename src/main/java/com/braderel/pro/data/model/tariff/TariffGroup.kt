package com.braderel.pro.data.model.tariff

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.braderel.pro.data.model.base.IHasId

@Entity(tableName = "TariffGroupEntity")
class TariffGroup : IHasId {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    /**
     * Stays unset after the no-arg constructor. uniqueId and toString throw until it is
     * assigned.
     */
    lateinit var groupId: String
    var name: String = ""
    var logo: String = ""
    var description: String = ""
    var parentId: String = ""
    var childGroup: String = ""
    var sort: Int = 0

    constructor()

    /**
     * Leaves logo, description, parentId and childGroup empty.
     */
    constructor(groupId: String, name: String) {
        this.groupId = groupId
        this.name = name
    }

    constructor(groupId: String, name: String, logo: String, description: String, parentId: String) {
        this.groupId = groupId
        this.name = name
        this.logo = logo
        this.description = description
        this.parentId = parentId
    }

    override val uniqueId: String get() {
        return groupId
    }

    override fun uniqueValue(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return "TariffGroup(groupId='$groupId', name='$name', logo='$logo', description='$description'," +
                " parentId='$parentId', childGroup='$childGroup')"
    }


    companion object {

        /**
         * Группа-заглушка с идентификатором "0"
         */
        fun defaultInstance(): TariffGroup {
            // Uses groupId "0" and a name made only of spaces, leaving the other fields empty.
            return TariffGroup("0", "      ")
        }
    }
}
