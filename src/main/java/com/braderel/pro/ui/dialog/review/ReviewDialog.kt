/*
 * Bottom sheet for rating an order with stars and a comment, sent through ReviewPresenter. Callers
 * use the secondary constructor to supply the order id, initial grade and listener. setupDialog
 * then wires the rating bar, keyboard and done button, and the done button validates input before
 * calling presenter.sendReview. The presenter answers through showScreenState, which toggles the
 * loading indicator and, on Success, reports the outcome to the listener and closes the sheet.
 */
package com.braderel.pro.ui.dialog.review

import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.braderel.pro.R
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import kotlin.math.roundToInt

class ReviewDialog() :
    BottomSheetStyledMvpDialog(),
    ReviewView {

    /**
     * Inflated on first access. Every read of root returns this same ViewGroup.
     */
    private val rootLayout: ViewGroup by lazy {
        View.inflate(
            context,
            R.layout.dialog_review_order,
            null
        ) as ViewGroup
    }

    /**
     * Set only by the secondary constructor; whether it is initialized tells setupDialog if the
     * sheet has its arguments.
     */
    private lateinit var orderId: String
    /**
     * The current star value, seeded by the caller and updated by the rating bar; 0 means not
     * rated.
     */
    private var grade: Float = 0f

    /**
     * Resolved from Koin's root scope when the moxyPresenter delegate first needs it.
     */
    val presenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<ReviewPresenter>()
    }

    interface OnOrderRatedListener {
        fun onOrderRated(success: Boolean)
    }

    /**
     * Set only by the secondary constructor and read when the presenter reports Success.
     */
    private lateinit var listener: OnOrderRatedListener

    constructor(orderId: String, grade: Float, listener: OnOrderRatedListener) : this() {
        this.orderId = orderId
        this.grade = grade
        this.listener = listener
    }

    override val root: ViewGroup
        get() = rootLayout

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // A sheet recreated by the framework has no order or listener, so it closes itself.
        if (!::orderId.isInitialized) {
            dialog.setOnShowListener { dismiss() }
            return
        }
        // The bar starts at the caller's grade, and presenter.init runs only once the arguments
        // are known to exist.
        root.findViewById<AppCompatRatingBar>(R.id.rb_review)!!.rating = grade
        presenter.init()

        // The back key is consumed on release and closes the sheet; all other keys pass through.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else {
                false
            }
        }

        // Keeps grade in step with the bar, since the done button reads grade rather than the bar.
        root.findViewById<AppCompatRatingBar>(R.id.rb_review)!!
            .setOnRatingBarChangeListener { _, rating, _ ->
                grade = rating
            }

        // On the keyboard's Done action, focus is cleared and the keyboard hidden; returning true
        // consumes the action.
        root.findViewById<EditText>(R.id.ed_comment)!!
            .setOnEditorActionListener { _, actionId, _ ->
                return@setOnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                    root.findViewById<EditText>(R.id.ed_comment)!!.clearFocus()
                    UiUtils.hideKeyboard(
                        requireActivity(),
                        root.findViewById<EditText>(R.id.ed_comment)
                    )
                    true
                } else {
                    false
                }
            }

        root.findViewById<CardView>(R.id.cv_done)!!
            .setOnClickListener {
                val text = root.findViewById<EditText>(R.id.ed_comment)!!
                    .text.toString().trim()
                // A grade at or near zero counts as unrated, so sending is refused.
                if (grade <= 1e-9) {
                    UiUtils.showSnackBar(
                        getString(R.string.error_rate_order_to_review),
                        root,
                        requireActivity()
                    )
                } else if (grade < 4f && text.isEmpty()) {
                    UiUtils.showSnackBar(
                        getString(R.string.error_add_comment_to_review),
                        root,
                        requireActivity()
                    )
                } else {
                    UiUtils.hideKeyboard(requireActivity(), root.findViewById<EditText>(R.id.ed_comment))
                    root.findViewById<EditText>(R.id.ed_comment)!!.clearFocus()
                    // Validation uses the raw grade, but the rounded value is sent, so 3.5 needs a
                    // comment yet goes out as 4.
                    presenter.sendReview(orderId, grade.roundToInt(), text)
                }
            }
    }

    /**
     * While Loading, the button is disabled, its label hidden and the progress bar shown; any
     * other state reverses this.
     */
    override fun showScreenState(screenState: ScreenState) {
        root.findViewById<CardView>(R.id.cv_done)!!
            .isEnabled = screenState !is ScreenState.Loading
        root.findViewById<AppCompatTextView>(R.id.btn_done)!!
            .visibility = if (screenState !is ScreenState.Loading) View.VISIBLE else View.GONE
        root.findViewById<ProgressBar>(R.id.loading_dialog)!!
            .visibility = if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
        if (screenState is ScreenState.Success) {
            // Only action 1 counts as success; any other Success action reports false. The sheet
            // closes in both cases, but non-Success states leave it open.
            listener.onOrderRated(screenState.action == 1)
            dismiss()
        }
    }

}
