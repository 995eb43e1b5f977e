/*
 * Describes an address as text parts plus coordinates; every field may be null.
 */
package com.braderel.pro.data.network.response.geo

data class ReverseAddress(
    var apt: String? = null,
    var comment: Any? = null,
    var city: String? = null,
    var housing: String? = null,
    var porch: String? = null,
    var street: String? = null,
    var lon: Double? = null,
    var lat: Double? = null,
    var label: String? = null,
    var floor: String? = null,
    var house: String? = null,
    var intercom: String? = null
)
