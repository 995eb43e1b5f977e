/*
 * Lets models expose a string uniqueId; uniqueValue returns 0 unless overridden.
 */
package com.braderel.pro.data.model.base

interface IHasId {

    val uniqueId: String

    @Deprecated(message = "Value always 0")
    fun uniqueValue(): Int = 0
}
