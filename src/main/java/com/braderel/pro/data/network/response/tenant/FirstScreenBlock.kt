/*
 * One first-screen block: nullable type and view strings plus badge_id.
 */
package com.braderel.pro.data.network.response.tenant

import com.google.gson.annotations.SerializedName

class FirstScreenBlock(
    val type: String? = null,
    val view: String? = null,
    @SerializedName("badge_id") val badgeId: String? = null
)
