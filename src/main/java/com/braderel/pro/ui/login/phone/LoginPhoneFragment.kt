/*
 * Runs the phone-number step of login: it picks a country-specific input mask, keeps the phone
 * field formatted to it, and enables the continue button only when the digit count fits the mask.
 * The presenter must first deliver a Profile through showProfile and then call init. init derives
 * the mask and country flag from that profile, fills the field and attaches the listeners. On each
 * edit, the text watcher re-derives the mask. checkIsPhoneValid copies a complete number into
 * LoginActivity.phone, which the continue button sends. A country change arrives as an EventBus
 * event, opens CountryActivity, and refreshes the profile through the presenter when the result is
 * OK.
 */
package com.braderel.pro.ui.login.phone

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.method.LinkMovementMethod
import android.view.View

import androidx.core.view.isInvisible
import androidx.core.view.isVisible

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.braderel.pro.R
import com.braderel.pro.data.event.ChangeCountyEvent
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.other.country.CountryActivity
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.InputMask
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr

import java.util.Locale

import kotlinx.android.synthetic.main.fragment_login_phone.*

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.android.ext.android.get

import timber.log.Timber

class LoginPhoneFragment : MvpAppCompatFragment(R.layout.fragment_login_phone), LoginPhoneView {

    val presenter by moxyPresenter { get<LoginPhonePresenter>() }
    /**
     * Stays true until onViewCreated reads the activity language; it selects localized country
     * names and is passed on to CountryActivity.
     */
    private var isRussianLocale: Boolean = true
    /**
     * Re-entry guard for afterTextChanged; setEditPhoneValues resets it so the next user edit gets
     * formatted.
     */
    private var mFormatting: Boolean = false
    private val phoneUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
    private lateinit var inputMask: InputMask
    /**
     * Digits and underscores in this mask set how many digits count as a complete number; the text
     * watcher replaces it on every edit.
     */
    internal lateinit var phoneMask: String
    /**
     * Snapshot of profile.phone taken in setProfileValues and used to prefill the field.
     */
    private lateinit var phoneFromDb: String
    /**
     * Assigned only by showProfile, so that call must come before init, updatePhoneValues or
     * setPhoneNumber.
     */
    private lateinit var profile: Profile

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Without a LoginActivity host nothing is wired up, not even presenter.init.
        val activity = activity as? LoginActivity ?: return

        tv_policy.movementMethod = LinkMovementMethod.getInstance()
        UiUtils.stripUnderlines(tv_policy, activity.getColorFromAttr(R.attr.content_stroke3))
        isRussianLocale = activity.currentLanguage.equals("ru", ignoreCase = true)

        btn_continue.apply {
            setOnClickListener(object : DebouncingClickListener(400) {
                override fun doClick(v: View) {
                    // The mask is stored before sending so the profile keeps the mask that matches
                    // the sent number; activity.phone holds the last number checkIsPhoneValid
                    // accepted.
                    presenter.updateProfilePhoneMask(phoneMask)
                    presenter.sendPhone(activity.phone)
                    // Locks the field while the request runs; showScreenState makes it focusable
                    // again.
                    et_phone.apply {
                        isFocusable = false
                        isFocusableInTouchMode = false
                        clearFocus()
                    }
                }
            })
        }
        presenter.init()
    }

    private fun setProfileValues() {
        phoneFromDb = profile.phone
        // A stored mask is trusted and enables continue at once; otherwise it uses RU's shortest
        // mask for the current phone, or the resource default if RU is unknown.
        phoneMask = if (profile.phoneMask.isNotEmpty()) {
            btn_continue.isEnabled = true
            profile.phoneMask
        } else {
            val country = presenter.getCountry("RU")
            if (country != null) {
                profile.country = country.getName(isRussianLocale)
                profile.countryCode = "RU"
                InputMask.getShortestMask(profile.phone, presenter.getCountryList("RU"))
            } else {
                getString(R.string.default_phone_mask)
            }
        }
        // Keeps only the mask's digits, e.g. "+1 (___) ___-____" gives 1, so the mask must contain
        // at least one digit for toInt to succeed.
        val phoneMaskNumber = phoneMask.trim().replace("\\D+".toRegex(), "").toInt()

        // Listed digit values and profile country codes are checked before the general phone-code
        // lookup; the KZ and AB checks precede the 7 branch so those profiles are not shown with
        // the ru flag.
        if (phoneMaskNumber == 1) {
            country_picker.setCountryForNameCode("us")
        } else if (phoneMaskNumber == 9715) {
            country_picker.setCountryForNameCode("ae")
        } else if (phoneMaskNumber == 1264) {
            country_picker.setCountryForNameCode("ai")
        } else if (phoneMaskNumber == 1767) {
            country_picker.setCountryForNameCode("dm")
        } else if (profile.countryCode == "KZ") {
            country_picker.setCountryForNameCode("kz")
        } else if (profile.countryCode == "AB") {
            country_picker.setCountryForNameCode("ab")
        } else if (profile.countryCode == "FI") {
            country_picker.setCountryForNameCode("fi")
        } else if (phoneMaskNumber == 7) {
            country_picker.setCountryForNameCode("ru")
        } else {
            country_picker.setCountryForPhoneCode(phoneMaskNumber)
        }
        // Persists any country or countryCode set above.
        presenter.updateProfile(profile)
    }


    private fun setEditPhoneValues(clearPhone: Boolean) {
        val phone = when {
            clearPhone -> ""
            // The stored phone is kept only if it has at least as many characters as the mask has
            // digits; e.g. for mask "+7 (___) ___-__-__" (one digit) any non-empty phone is kept.
            phoneFromDb.length >= phoneMask.replace("\\D+".toRegex(), "").length -> phoneFromDb
            else -> ""
        }
        inputMask = InputMask(phoneMask, phone)
        mFormatting = false
        val newText = inputMask.getNewText()

        et_phone.setText(newText)
        et_phone.requestFocus()

        et_phone.setSelection(inputMask.getSelection(newText))
        btn_continue.isEnabled = checkIsPhoneValid()
    }


    private fun setEditPhoneListeners() {
        et_phone.setOnClickListener {
            // A tap moves the cursor to the end of the typed digits unless that position is the
            // end of the mask.
            val selectedPosition = inputMask.getSelection(et_phone.text.toString().trim())
            if (selectedPosition != phoneMask.length) {
                et_phone.setSelection(selectedPosition)
                mFormatting = false
            }
        }

        // Removing first keeps repeated init calls from stacking duplicate watchers.
        et_phone.removeTextChangedListener(textListener)
        et_phone.addTextChangedListener(textListener)
        UiUtils.showKeyboard(requireContext(), et_phone)
    }

    private val textListener = object : PhoneNumberFormattingTextWatcher() {
        private var phoneStr: String? = null

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // Digits alone choose the shortest fitting mask for the profile's country; both
            // inputMask and phoneMask are replaced so the validity check uses the new length.
            val value = s.toString().trim().replace("\\D+".toRegex(), "")
            val mask = inputMask.getShortestMask(value, profile.countryCode)
            inputMask = InputMask(mask, value)
            phoneMask = mask
        }

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            // Pre-edit text that afterTextChanged hands to InputMask for comparison.
            phoneStr = s.toString()
        }

        override fun afterTextChanged(editable: Editable) {
            val cleanString: String
            // setText re-enters this watcher; the flag lets that nested pass through unformatted
            if (!mFormatting) {
                mFormatting = true
                // phoneStr is set by beforeTextChanged, which runs before this callback.
                cleanString = inputMask.afterTextChangedSetText(phoneStr!!, editable)
                et_phone.setText(cleanString)
                et_phone.setSelection(inputMask.afterTextChangedSetSelection(cleanString))
            } else {
                mFormatting = false
            }
            btn_continue.isEnabled = checkIsPhoneValid()
            checkIsPhoneValid()
        }
    }

    private fun checkIsPhoneValid(): Boolean {
        // Underscores become zeros before non-digits are stripped, so placeholders count; "+7
        // (___) ___-__-__" gives 1 + 10 = 11 required digits.
        val maskSize = phoneMask.replace("_", "0").replace("\\D".toRegex(), "").length
        val value = et_phone.text.toString().trim().replace("\\D+".toRegex(), "")
        val correctPhone = maskSize == value.length
        if (correctPhone) {
            // The "+" prefix and empty default region mean the digits must begin with a country
            // code; the region is only logged.
            val phoneNumber = phoneUtil.parse("+$value", "")
            val isoRegion = phoneUtil.getRegionCodeForNumber(phoneNumber)
            if (isoRegion != null) {
                Timber.i("Selected region: $isoRegion")
            }
            (activity as LoginActivity).phone = value
        }
        return correctPhone
    }

    /**
     * Applies a number supplied from outside, then sends it straight away and locks the field. If
     * parsing fails, the field is still refreshed but nothing is sent, and profile.phone keeps the
     * new value.
     */
    fun setPhoneNumber(phone: String) {
        try {
            profile.phone = phone
            val phoneNumber = phoneUtil.parse("+$phone", "")
            // An existing country name wins; otherwise the region is derived from the parsed
            // number and looked up through the presenter.
            if (profile.country.isNotEmpty()) {
                country_picker.setCountryForNameCode(profile.countryCode)
            } else {
                val country = presenter.getCountry(phoneUtil.getRegionCodeForNumber(phoneNumber))
                if (country != null) {
                    country_picker.setCountryForNameCode(country.nameEn!!.lowercase(Locale.getDefault()))
                }
            }
            setProfileValues()
            setEditPhoneValues(false)
            presenter.sendPhone(phone)
            et_phone.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                clearFocus()
            }
        } catch (e: NumberParseException) {
            ErrorUtils.reportException(e, "setPhoneNumber phone: $phone error")
            setEditPhoneValues(false)
            e.printStackTrace()
        }
    }

    /**
     * Each state restores focusability taken away by the continue click or setPhoneNumber; loading
     * swaps the button for the progress bar, and a warning shows a snackbar.
     */
    override fun showScreenState(screenState: ScreenState) {
        et_phone.isFocusable = true
        et_phone.isFocusableInTouchMode = true
        val isLoading = screenState is ScreenState.Loading
        progress_bar.isVisible = isLoading
        btn_continue.apply {
            isEnabled = !isLoading
            isVisible = !isLoading

            if (isLoading) {
                btn_continue.isInvisible = true
            } else if (screenState is ScreenState.Warning) {
                UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
            }
        }

    }

    /**
     * The mask must exist before the field is filled. Listeners come last, so on the first call
     * the initial setText bypasses the watcher.
     */
    override fun init() {
        setProfileValues()
        setEditPhoneValues(false)
        setEditPhoneListeners()
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
    }

    /**
     * Received only between onStart and onStop, while the fragment is registered.
     */
    @Subscribe
    fun onMessage(@Suppress("UNUSED_PARAMETER") event: ChangeCountyEvent) {
        UiUtils.hideKeyboard(requireActivity(), null)
        // Request code 5094 is matched again in onActivityResult.
        startActivityForResult(
            Intent(activity, CountryActivity::class.java)
                .putExtra("is_russian", isRussianLocale), 5094
        )
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5094) {
            if (resultCode == Activity.RESULT_OK) {
                // Any result other than OK only logs, leaving the profile unchanged.
                presenter.refreshProfile(true)
            } else {
                Timber.w("Error on county selection")
            }
        }
    }

    override fun updatePhoneValues() {
        setProfileValues()
        // Clears the field so an old number is not kept under a new country's mask.
        setEditPhoneValues(true)
    }

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop so events reach only a started fragment.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Delegates directly to the hosting LoginActivity, casting without a check.
     */
    override fun onAccept(action: Int, timeout: Int) {
        (activity as LoginActivity).onAccept(action, timeout)
    }
}
