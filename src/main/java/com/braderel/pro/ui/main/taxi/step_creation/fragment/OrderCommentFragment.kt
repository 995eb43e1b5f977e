/*
 * Collects a trip's comment and the first address's apartment and porch as one step of the
 * step-based order creation flow hosted by StepOrderActivity. On view creation it fills the fields
 * from the activity's order and the first entry of the activity's address list, then shows only
 * the comment, apartment and porch inputs. When the step is left, it writes the field values back
 * into that same address object and the order, passes the comment to the presenter and returns the
 * updated list to the activity.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.setPadding
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.ui.dialog.order_comment.OrderCommentPresenter
import com.braderel.pro.ui.dialog.order_comment.OrderCommentView
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.main.taxi.step_creation.base.Navigator
import com.braderel.pro.util.ui.getDp
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class OrderCommentFragment :
    MvpAppCompatFragment(R.layout.fragment_comment),
    OrderCommentView,
    Navigator {

    /**
     * Read from the activity once, on first access, and cached, so every later edit goes to this
     * same list instance.
     */
    val addressList: List<Address> by lazy {
        (activity as StepOrderActivity).addressList()
    }

    /**
     * Resolved from Koin inside Moxy's presenter factory.
     */
    val presenter by moxyPresenter {
        get<OrderCommentPresenter>()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? StepOrderActivity)?.apply {
            showOrder(order())
            setUpDialogComponentsVisibility()
        }
    }

    // Shows only the comment, apartment and porch fields of the comment item.
    private fun setUpDialogComponentsVisibility() {
        // Hides the list view so the single item_comment layout acts as the whole form.
        requireView().findViewById<RecyclerView>(R.id.rv_comment).visibility = View.GONE

        requireView().findViewById<View>(R.id.item_comment).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.item_comment).also {
            it.setPadding(getDp(16))
            it.findViewById<TextInputLayout>(R.id.ly_phone).visibility = View.GONE
            it.findViewById<TextInputLayout>(R.id.ly_comment).visibility = View.VISIBLE
            it.findViewById<TextInputLayout>(R.id.ly_intercom).visibility = View.GONE
            it.findViewById<TextInputLayout>(R.id.ly_apt).visibility = View.VISIBLE
            it.findViewById<TextInputLayout>(R.id.ly_porch).visibility = View.VISIBLE
            it.findViewById<ImageView>(R.id.iv_point).visibility = View.GONE
            it.findViewById<TextView>(R.id.tv_address).visibility = View.GONE
        }
    }

    override fun showOrder(order: Order) {
        requireView().findViewById<View>(R.id.item_comment).also { view ->
            view.findViewById<AppCompatEditText>(R.id.ed_comment).setText(order.comment)
            // Only the first address is edited; an empty list throws here.
            val address = addressList[0]
            view.findViewById<AppCompatEditText>(R.id.ed_apt).setText(address.apt)
            view.findViewById<AppCompatEditText>(R.id.ed_porch).setText(address.porch)
        }
    }

    /**
     * Runs before the flow moves on and copies field values back into the models.
     */
    override fun doBeforeFragmentChanged(): Boolean {
        addressList[0].apply {
            apt = requireView().findViewById<View>(R.id.item_comment)
                .findViewById<AppCompatEditText>(R.id.ed_apt).text.toString()
            porch = requireView().findViewById<View>(R.id.item_comment)
                .findViewById<AppCompatEditText>(R.id.ed_porch).text.toString()
            // Only the comment is trimmed, so "  gate 3 " is saved as "gate 3" while apartment and
            // porch keep their spaces.
            val comment = requireView().findViewById<View>(R.id.item_comment)
                .findViewById<AppCompatEditText>(R.id.ed_comment).text.toString().trim()
            (activity as StepOrderActivity).order().apply {
                this.comment = comment
                presenter.updateOrderComment(comment)
            }
            (activity as StepOrderActivity).updateAddressList(addressList)
        }
        // Always allows the step change.
        return true
    }

    /**
     * Navigation action that leads to the next step.
     */
    override fun nextAction(): Int {
        return R.id.action_to_creation
    }

}
