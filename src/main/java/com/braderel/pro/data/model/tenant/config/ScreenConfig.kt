/*
 * Room entity for a screen configuration that ScreenBlock and ScreenCity rows point to. screenType
 * is indexed and defaults to "map".
 */
package com.braderel.pro.data.model.tenant.config

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(indices = [Index("screenType")])
class ScreenConfig {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var screenType: String = "map"

    constructor()

    constructor(screenType: String) {
        this.screenType = screenType
    }

    override fun toString(): String {
        return "ScreenConfig(screenType='$screenType')"
    }
}
