/*
 * Names the four nested layout choices: linear or grid, each horizontal or vertical.
 */
package com.braderel.pro.ui.base.recyclerview

enum class InnerRecyclerViewOrientation {
    LINEAR_HORIZONTAL,
    LINEAR_VERTICAL,

    GRID_HORIZONTAL,
    GRID_VERTICAL;

}
