/*
 * Runs the SMS-code step of login: the user types a six-digit code into a PinView, and one button
 * either submits that code or asks for a new one. The pin-view listener rebinds the button's click
 * handler each time the entered length changes. The countdown timer blocks resending until it
 * ends, and its onFinish clears tv_repeat, which the listener reads as the sign that resending is
 * allowed. The code or phone number goes to the presenter, which answers through showScreenState
 * and onAccept.
 */
package com.braderel.pro.ui.login.code

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.updateLayoutParams
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.dialog.profile_edit.ProfileEditDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.other.filling_profile.ProfileFillingActivity
import com.braderel.pro.ui.view.PinView
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.NetworkState
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import kotlinx.android.synthetic.main.fragment_login_code.*
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import timber.log.Timber

class LoginCodeFragment : MvpAppCompatFragment(R.layout.fragment_login_code), LoginCodeView {

    private val preferencesHelper: PreferencesHelper by inject()

    val presenter by moxyPresenter { getKoin().get<LoginCodePresenter>() }

    private var timer: CountDownTimer? = null
    /**
     * Countdown length in seconds. The default 60 is overwritten in onViewCreated by the
     * TIMEOUT_KEY argument, or by the stored preference when that argument is 0.
     */
    private var timerTime: Int = 60
    private var dialogProfileEdit: ProfileEditDialog? = null

    /**
     * Setting the value and clicking runs whichever listener the pin-view event last put on the
     * button. With six digits that listener is sendCodeToServer.
     */
    fun fillCode(code: String) {
        code_view.value = code
        btn_continue.performClick()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter.onProfileUpdated()

        // On screens below 330 dpi the title's margins are zeroed.
        if (resources.displayMetrics.densityDpi < 330) {
            tv_title.updateLayoutParams<ConstraintLayout.LayoutParams> {
                setMargins(0, 0, 0, 0)
            }
        }

        code_view.requestFocus()
        // Runs on every pin change. A full six-digit code makes the button submit, and anything
        // shorter makes it request a resend. Both handlers ignore repeat clicks within 400 ms.
        code_view.setPinViewEventListener { pinView, fromUser, length ->
            if (length == 6) {
                btn_continue.isEnabled = true
                btn_continue.text = getString(R.string.dialog_answer_confirm)
                btn_continue.setOnClickListener(object : DebouncingClickListener(400) {
                    override fun doClick(v: View) {
                        sendCodeToServer()
                    }
                })
            } else {
                btn_continue.setOnClickListener(object : DebouncingClickListener(400) {
                    override fun doClick(v: View) {
                        reSendCode()
                    }
                })

                // An empty tv_repeat means the timer has finished, so resending is offered. While
                // the countdown text is present, the button stays disabled.
                if (tv_repeat.text == "") {
                    btn_continue.text = getString(R.string.button_send_code_again)
                    btn_continue.isEnabled = true
                } else {
                    btn_continue.isEnabled = false
                    btn_continue.text = getString(R.string.dialog_answer_confirm)
                }
            }
        }
        tv_title.text = requireActivity().getString(R.string.enter_code_from_sms, "+" + (activity as LoginActivity?)!!.phone)

        // Bundle.getInt gives 0 for a missing key, so a missing timeout also falls back to the
        // stored value. That stored text must parse as an integer, or toInt throws.
        arguments?.let { bundle ->
            timerTime = bundle.getInt(TIMEOUT_KEY)

            if (timerTime == 0) {
                timerTime = preferencesHelper.getText("RESENDING_SMS_VIA").toInt()
            }
        }

        createTimer(timerTime)

        // Initial state: the button stays disabled until the timer finishes or the pin view
        // reports a change. The first pin event replaces this plain listener.
        btn_continue.isEnabled = false
        btn_continue.setOnClickListener { reSendCode() }
    }

    private fun createTimer(timerTime: Int) {
        // Seconds become milliseconds with one tick per second; for example, 60 gives 60000 ms.
        // The timer is kept in timer so that onDestroyView can cancel it.
        timer = object : CountDownTimer((timerTime * 1000).toLong(), 1000) {
            override fun onFinish() {
                tv_timeout.hide()
                fl_repeat.hide()
                tv_repeat.text = ""
                btn_continue.isEnabled = true

                // A complete code keeps the confirm label, so finishing the countdown does not
                // replace a ready submission.
                if (code_view.value.length != 6) {
                    btn_continue.text = getString(R.string.button_send_code_again)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
                tv_repeat.text = DateUtils.getSimpleTimeFromMilliseconds(millisUntilFinished)
                tv_timeout.show()
                fl_repeat.show()
            }
        }
        (timer as CountDownTimer).start()
    }

    /**
     * Submits only when online and exactly six digits are entered. The pin view is made
     * unfocusable so it cannot be edited during verification, and a Warning state in
     * showScreenState makes it editable again.
     */
    fun sendCodeToServer() {
        if (!NetworkState.isConnectedToInternet(activity)) {
            Toast.makeText(requireActivity(), requireContext().getString(R.string.error_bad_connection), Toast.LENGTH_LONG).show()
            return
        }

        code_view.value.apply {
            if (length == 6) {
                code_view.isFocusable = false
                code_view.isFocusableInTouchMode = false
                btn_continue.isEnabled = true
                presenter.sendPassword(code_view.value.trim())
            }
        }
    }

    /**
     * Asks the presenter to send a new code to the activity's phone, clears the entered digits,
     * and restarts the countdown from the stored preference value rather than the fragment
     * argument.
     */
    fun reSendCode() {

        if (!NetworkState.isConnectedToInternet(context)) {
            Toast.makeText(context, R.string.error_bad_connection, Toast.LENGTH_LONG).show()
            return
        }

        presenter.sendPhone((activity as LoginActivity).phone)

        btn_continue.isEnabled = false

        // Clear the entered digits by sending a delete key event once per pin cell
        try {
            val pinView: PinView = code_view
            val pinLength = pinView.pinLength

            for (index in 0 until pinLength) {
                pinView.onKey(pinView.getChildAt(pinView.childCount), KeyEvent.KEYCODE_DEL, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        timerTime = preferencesHelper.getText("RESENDING_SMS_VIA").toInt()
        createTimer(timerTime)
        btn_continue.text = getString(R.string.dialog_answer_confirm)
    }

    /**
     * Cancelling stops onTick and onFinish from touching views after they are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        timer?.cancel()
    }

    /**
     * Loading shows the progress bar and makes the button INVISIBLE, which keeps its layout space.
     * Warning re-enables pin input, shows the message in a snackbar, and leaves the button enabled
     * only when the message equals the wrong-code string. Any other state shows the button
     * disabled.
     */
    override fun showScreenState(screenState: ScreenState) {
        progress_bar.visibility = if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE

        when {
            screenState is ScreenState.Loading -> btn_continue.visibility = View.INVISIBLE
            screenState is ScreenState.Warning -> {
                btn_continue.isEnabled = screenState.errorMessage == getString(R.string.error_wrong_sms_password)
                code_view.clearFocus()
                code_view.isFocusable = true
                code_view.isFocusableInTouchMode = true
                UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
                btn_continue.show()
                code_view.shouldClearFocus = false
            }
            else -> {
                btn_continue.show()
                btn_continue.isEnabled = false
            }
        }

    }

    /**
     * For ACTION_FILING_PROFILE, an isTasi build opens ProfileFillingActivity and finishes the
     * login activity, and other builds open the profile dialog. Every other action code goes to
     * LoginActivity.onAccept with 0 as its second argument.
     */
    override fun onAccept(action: Int) {
        when {
            action != ACTION_FILING_PROFILE -> (activity as LoginActivity).onAccept(action, 0)
            action == ACTION_FILING_PROFILE -> {
                if (AppParams.isTasi) {
                    startActivity(Intent(activity, ProfileFillingActivity::class.java))
                    activity?.finish()
                } else {
                    openEditProfile()
                }
            }
            else -> Timber.d("ACTION_BIND_PAYMENT")
        }
    }

    private fun openEditProfile() {
        // The dialog cannot be cancelled, so login proceeds only after a save. The save refreshes
        // the presenter's profile and then asks it to finish.
        dialogProfileEdit = ProfileEditDialog(object : ProfileEditDialog.OnProfileSavedListener {
            override fun onProfileSaved(profile: Profile) {
                presenter.onProfileUpdated()
                presenter.onPrepareFinish()
            }
        }).apply {
            isCancelable = false
        }

        dialogProfileEdit?.show(requireActivity().supportFragmentManager)
    }


    companion object {

        /**
         * Argument key that holds the countdown length in seconds.
         */
        private const val TIMEOUT_KEY = "TIME_OUT"
        const val ACTION_FILING_PROFILE = 568
        const val ACTION_BIND_PAYMENT = 124
    }
}
