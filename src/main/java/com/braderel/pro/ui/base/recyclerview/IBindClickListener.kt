/*
 * Contract for handing a listener of type T to a holder.
 */
package com.braderel.pro.ui.base.recyclerview

interface IBindClickListener<T> {
    fun bindClickListener(listener: T)
}
