/*
 * Connects the delete-confirmation dialog to the catalog. Accepting removes the product from the
 * cart through the fragment's presenter, and either answer dismisses the fragment's dialog.
 */
package com.braderel.pro.ui.shop.catalog

import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog

class CatalogConfirmActionListener(private val fragment: CatalogFragment, private val product: Product): ConfirmationDialog.ConfirmActionListener {

    override fun onAccept() {
        fragment.presenter.deleteCartItem(product)
        fragment.confirmationDialog?.dismiss()
    }

    override fun onReject() {
        fragment.confirmationDialog?.dismiss()
    }
}
