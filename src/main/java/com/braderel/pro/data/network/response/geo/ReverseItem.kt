/*
 * Address match like AutocompleteItem, but all three values are required and non-null.
 */
package com.braderel.pro.data.network.response.geo

data class ReverseItem(
    var address: ReverseAddress,
    var distance: Double,
    var type: String
)
