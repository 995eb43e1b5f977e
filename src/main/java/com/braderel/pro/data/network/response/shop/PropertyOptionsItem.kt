/*
 * Holds an option's id and name, and reading either before it is assigned throws.
 */
package com.braderel.pro.data.network.response.shop

class PropertyOptionsItem {
    lateinit var id: String
    lateinit var name: String
}
