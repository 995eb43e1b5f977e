/*
 * Screen that renders the referral programmes its presenter loads. showReferralList rebuilds one
 * row per programme, and showScreenState drives the fullscreen overlay and snackbars. A row for a
 * joined programme shows its code and a share button that opens the system chooser; a row for an
 * unjoined programme asks the presenter to join it. The code field sends a friend's code to the
 * presenter, and success action 1 clears that field.
 */
package com.braderel.pro.ui.other.referral

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * "Invite a friend": the referral programmes of the tenant, each joined to get a code to share,
 * and a field for a friend's code.
 */
class ReferralActivity : MvpLocalizedCompatActivity(R.layout.activity_referral), ReferralView {

    /**
     * Created through Koin the first time and kept by Moxy across configuration changes.
     */
    val presenter by moxyPresenter { getKoin().get<ReferralPresenter>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_invite)

        // A blank code only marks the field with an error; no request is sent.
        findViewById<TextView>(R.id.btn_activate_code)!!.setOnClickListener {
            val code = findViewById<EditText>(R.id.ed_code)!!.text.toString().trim()
            if (code.isEmpty()) {
                findViewById<EditText>(R.id.ed_code)!!.error = getString(R.string.error_input_required)
            } else {
                UiUtils.hideKeyboard(this)
                presenter.activateReferralCode(code)
            }
        }
    }

    override fun showReferralList(referralList: List<Referral>) {
        val container = findViewById<LinearLayout>(R.id.ll_referrals)!!
        // Old rows are removed first because the list is shown again after each join and on replay
        // to a recreated activity; without this step, rows would be duplicated.
        container.removeAllViews()
        referralList.forEach { referral ->
            val item = LayoutInflater.from(this).inflate(R.layout.item_referral, container, false)
            item.findViewById<TextView>(R.id.tv_title)!!.text = referral.title
            // Uses text when content is empty; whichever is chosen is rendered as HTML.
            item.findViewById<TextView>(R.id.tv_content)!!.text = UiUtils.fromHtml(referral.content.ifEmpty { referral.text })
            item.findViewById<TextView>(R.id.tv_code)!!.apply {
                text = referral.code
                // The code is shown only for a joined programme whose code is not empty.
                isVisible = referral.isActive && referral.code.isNotEmpty()
            }
            item.findViewById<TextView>(R.id.btn_action)!!.apply {
                text = getString(if (referral.isActive) R.string.referral_share else R.string.action_continue)
                // isActive is read at tap time. After a join, the presenter sets it and sends the
                // list again, so the row is rebuilt with the share action.
                setOnClickListener {
                    if (referral.isActive) shareCode(referral.code) else presenter.activateReferral(referral)
                }
            }
            container.addView(item)
        }
    }

    private fun shareCode(code: String) {
        // Any app that accepts plain text can be picked. The message is the share text, a space,
        // then the code.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_share_text)} $code")
        startActivity(Intent.createChooser(intent, getString(R.string.choose_application)))
    }

    override fun showScreenState(screenState: ScreenState) {
        val fullscreen = findViewById<android.view.View>(R.id.fullscreen_dialog)
        // Error keeps the overlay in its warning state over the list. Warning hides the overlay
        // and uses a snackbar instead, so the list stays usable.
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullscreen, "LOADING")
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen, "WARNING", screenState.errorMessage)
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            else -> {
                // Any other state, such as success, hides the overlay.
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                // A friend's code was accepted.
                if (screenState.action == 1) {
                    // Clearing the field keeps the accepted code from being sent a second time.
                    findViewById<EditText>(R.id.ed_code)!!.text.clear()
                    UiUtils.showSnackBar(getString(R.string.saved_successfully), this)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow behaves the same as the Back button.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
