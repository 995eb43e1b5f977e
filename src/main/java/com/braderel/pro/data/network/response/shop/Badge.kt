/*
 * Maps the JSON keys badge_id, bg_color and name onto renamed, mutable properties of a badge.
 */
package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

data class Badge(

    @SerializedName("badge_id")
    var badgeId: String? = null,

    @SerializedName("bg_color")
    var color: String? = null,

    @SerializedName("name")
    var badgeName: String? = null
)
