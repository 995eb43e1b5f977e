/*
 * Callback for a click on any list item that carries an id.
 */
package com.braderel.pro.ui.base.recyclerview

import com.braderel.pro.data.model.base.IHasId

interface OnItemClickListener {
    fun onItemClick(item: IHasId)
}
