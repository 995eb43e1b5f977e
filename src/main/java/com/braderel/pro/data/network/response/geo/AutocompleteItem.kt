/*
 * One autocomplete suggestion: an address, its distance and a type label.
 */
package com.braderel.pro.data.network.response.geo

data class AutocompleteItem(
    var address: ReverseAddress? = null,
    var distance: Double? = null,
    var type: String? = null
)
