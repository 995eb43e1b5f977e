/*
 * Maps response items to cached items; the list form maps each element in order.
 */
package com.braderel.pro.data.storage

interface EntityMapper<T, V> {
    fun responseToCached(item: T): V
    fun responseToCachedList(list: List<T>): List<V> {
        return list.map { responseToCached(it) }
    }
}
