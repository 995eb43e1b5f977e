/*
 * Shows a bottom sheet where the user edits an order comment plus the apartment and porch of the
 * first address, then passes the results back through a listener. The presenter comes from the
 * root Koin scope. On first attach it loads the temporary order and calls showOrder, which fills
 * the comment field from the order and the apartment and porch fields from addressList[0]. When
 * the sheet appears, the shared comment layout is reduced to those three inputs. Save writes the
 * fields into addressList[0], gives the trimmed comment and the list to the listener, and
 * dismisses.
 */
package com.braderel.pro.ui.dialog.order_comment

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.order_comment.list.OrderCommentAdapter
import com.braderel.pro.util.ui.getDp
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import android.os.Bundle

class OrderCommentDialog() : BottomSheetStyledMvpDialog(), OrderCommentView {

    /**
     * Inflated once on first access and reused, so setupDialog, showOrder and saveAndClose all
     * work on the same view tree.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_order_comment, null) as ViewGroup
    }

    val presenter: OrderCommentPresenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get()
    }

    /**
     * Must hold at least one address by the time showOrder or save runs, since both read element
     * 0.
     */
    var addressList: List<Address> = listOf()
    var listener: OnCommentUpdatedListener? = null
    var adapter: OrderCommentAdapter? = null

    /**
     * The no-argument primary constructor leaves the listener null and the list empty, so this one
     * supplies both.
     */
    constructor(addressList: List<Address>, listener: OnCommentUpdatedListener) : this() {
        this.listener = listener
        this.addressList = addressList
    }


    override fun setupDialog(dialog: Dialog, style: Int) {

        dialog.setContentView(root)

        // Visibility is adjusted only once the dialog is shown, after its content view is
        // attached.
        dialog.setOnShowListener {
            setUpDialogComponentsVisibility(root)
        }

        root.findViewById<CardView>(R.id.btn_save_addresses).setOnClickListener {
            saveAndClose()
        }
    }

    private fun saveAndClose() {
        // Changes the caller's Address object in place, so the listener gets the same list with
        // apartment and porch set from the field text, which is not trimmed, unlike the comment.
        addressList[0].apt = root.findViewById<AppCompatEditText>(R.id.ed_apt).text.toString()
        addressList[0].porch = root.findViewById<AppCompatEditText>(R.id.ed_porch).text.toString()
        val comment: String = root.findViewById<View>(R.id.item_comment)
            .findViewById<AppCompatEditText>(R.id.ed_comment).text.toString().trim()
        // With no listener the comment is dropped, but the address changes made above remain, and
        // the sheet still closes.
        listener?.onOrderClarificationDone(comment, addressList)
        dismiss()
    }

    override fun showOrder(order: Order) {

        root.findViewById<View>(R.id.item_comment)
            .findViewById<AppCompatEditText>(R.id.ed_comment).setText(order.comment)
        val existingAddress = addressList[0]
        root.findViewById<AppCompatEditText>(R.id.ed_apt).setText(existingAddress.apt)
        root.findViewById<AppCompatEditText>(R.id.ed_porch).setText(existingAddress.porch)
    }

    interface OnCommentUpdatedListener {
        fun onOrderClarificationDone(comment: String, addressList: List<Address>)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val result = super.onCreateDialog(savedInstanceState)
        // Dismiss on release of the back key
        result.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                // True marks the event as consumed; key-down events and other keys return false
                // and fall through to the dialog's own handling.
                true
            } else false
        }
        return result
    }

    /**
     * The comment item layout also has phone, intercom, point icon and address views. This hides
     * those, shows comment, apartment and porch, and pads the item by getDp(16) on every side.
     */
    private fun setUpDialogComponentsVisibility(root: View) {

        val layoutComment: View = root.findViewById(R.id.item_comment)
        layoutComment.setPadding(getDp(16), getDp(16), getDp(16), getDp(16))
        val inputLayoutPhone: TextInputLayout = layoutComment.findViewById(R.id.ly_phone)
        inputLayoutPhone.visibility = View.GONE

        val inputLayoutComment: TextInputLayout = layoutComment.findViewById(R.id.ly_comment)
        inputLayoutComment.visibility = View.VISIBLE

        val inputLayoutIntercom: TextInputLayout = layoutComment.findViewById(R.id.ly_intercom)
        inputLayoutIntercom.visibility = View.GONE

        val inputLayoutApt: TextInputLayout = layoutComment.findViewById(R.id.ly_apt)
        inputLayoutApt.visibility = View.VISIBLE

        val inputLayoutPorch: TextInputLayout = layoutComment.findViewById(R.id.ly_porch)
        inputLayoutPorch.visibility = View.VISIBLE

        val ivPoint: ImageView = layoutComment.findViewById(R.id.iv_point)
        ivPoint.visibility = View.GONE

        val tvAddress: TextView = layoutComment.findViewById(R.id.tv_address)
        tvAddress.visibility = View.GONE
    }
}
