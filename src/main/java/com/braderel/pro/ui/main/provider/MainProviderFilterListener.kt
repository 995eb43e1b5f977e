/*
 * Receives the properties chosen in the filter dialog, saves them on the presenter and asks it to
 * rebuild the filtered product list.
 */
package com.braderel.pro.ui.main.provider

import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.ui.dialog.product_filter.ProductFilterDialog

class MainProviderFilterListener(
    private val activity: MainProviderActivity
): ProductFilterDialog.ProductFilterListener {

    override fun onSelected(selectedTypeList: MutableList<Property>) {
        // Stores a copy, so later changes to the dialog's list do not alter the presenter's
        // selection.
        activity.presenter.selectedFilterItems = selectedTypeList.toMutableList()
        activity.presenter.prepareFilteredProductList(
            selectedTypeList = selectedTypeList,
        )
    }
}
