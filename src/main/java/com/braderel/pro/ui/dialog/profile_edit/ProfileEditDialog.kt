/*
 * Shows a bottom sheet where the user edits a profile's name, surname, email and birth date, then
 * sends the result through ProfileEditPresenter. Two lists stored through PreferencesHelper decide
 * which optional rows appear and which fields must be filled. setupDialog wires the watchers,
 * keyboard actions and save button from those lists, and it starts the presenter only after the
 * sheet is shown. The presenter answers through ProfileEditView: showProfile fills the fields and
 * seeds the shared calendar dateAndTime, showScreenState toggles the loading state, and
 * onUpdateCompleted hands the edited profile to the listener. On a network error a retry dialog
 * appears; on newer Android a connectivity panel plus a network callback can trigger the retry
 * once a network becomes available.
 */
package com.braderel.pro.ui.dialog.profile_edit

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.provider.Settings
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.MediaTools
import com.braderel.pro.util.isEmailValid
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.dialog_edit_profile.view.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

class ProfileEditDialog : BottomSheetStyledMvpDialog, ProfileEditView {

    /**
     * The layout is inflated once, on first access, so setupDialog and every presenter callback
     * work on the same view tree.
     */
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_edit_profile, null) as ViewGroup }
    /**
     * Holds the birth date the dialog currently shows. showProfile seeds it from the stored date,
     * the date picker opens on it and replaces it, and the save button formats it for the server.
     */
    private val dateAndTime: Calendar = Calendar.getInstance()
    val preferencesHelper: PreferencesHelper by inject()
    val presenter by moxyPresenter { get<ProfileEditPresenter>() }
    /**
     * Kept so that a second network error does not stack another dialog, and so that the network
     * callback can trigger its retry action.
     */
    private var dialogError: HasNoConnectionDialog? = null
    /**
     * The single registered connectivity callback, kept so it can be unregistered before a new one
     * is registered and when the dialog is destroyed.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null


    /**
     * With this constructor listener stays null, so a successful save only dismisses the dialog.
     */
    constructor()
    constructor(listener: OnProfileSavedListener) {
        this.listener = listener
    }

    private var listener: OnProfileSavedListener? = null
    /**
     * Set by showProfile; the save button changes its fields and onUpdateCompleted passes it on.
     */
    lateinit var profile: Profile


    override fun setupDialog(dialog: Dialog, style: Int) {
        val view = root
        dialog.setContentView(view)
        var isNameRequired: Boolean
        var isSurnameRequired: Boolean
        var isEmailRequired: Boolean
        var isBirthdayRequired: Boolean
        // A field counts as required only if its exact name appears in the stored required list.
        getRequiredFieldList().let {
            isNameRequired = it.contains("name")
            isSurnameRequired = it.contains("last_name")
            isEmailRequired = it.contains("email")
            isBirthdayRequired = it.contains("birthday")
        }


        // A required name or surname field gets the warning background while empty and switches
        // back to the normal one as soon as it holds text.
        if (isNameRequired)
            view.et_name.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    view.et_name.background = ResourcesCompat.getDrawable(requireActivity().resources, chooseBackDrawable(s?.isNotEmpty() == true), requireActivity().theme)
                }
            })

        if (isSurnameRequired)
            view.et_surname.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    view.et_surname.background = ResourcesCompat.getDrawable(requireActivity().resources, chooseBackDrawable(s?.isNotEmpty() == true), requireActivity().theme)
                }
            })

        // Email and birthday are optional rows, shown only when named in the shown-fields list,
        // while name and surname are always shown.
        var isEmail: Boolean
        var isBirthday: Boolean
        getFieldList().let {
            isEmail = it.contains("email")
            isBirthday = it.contains("birthday")
        }

        // The email background is set before any text arrives, from an empty string and the
        // required flag.
        view.et_email.background = view.context?.getDrawableCompat(chooseBackDrawable(isEmailValid("", isEmailRequired)))

        // The last visible field gets the Done key: birthday if shown, else email, else surname.
        // Birthday is checked first because it comes after email.
        when {
            (isBirthday) -> view.et_birthday.imeOptions = EditorInfo.IME_ACTION_DONE
            (isEmail) -> view.et_email.imeOptions = EditorInfo.IME_ACTION_DONE
            else -> view.et_surname.imeOptions = EditorInfo.IME_ACTION_DONE
        }

        if (isEmail) {
            view.et_email.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (s != null)
                        view.et_email.background = view.context?.getDrawableCompat(chooseBackDrawable(isEmailValid(s, isEmailRequired)))
                }
            })
            view.et_email.setOnEditorActionListener { _, actionID, _ ->
                when (actionID) {
                    EditorInfo.IME_ACTION_NEXT -> {
                        // The cursor is moved to the end of the next field's text before that
                        // field takes focus, so typing continues after the existing content.
                        Selection.setSelection((view.et_birthday.text as Spannable), view.et_birthday.text.toString().length)
                        view.et_birthday.requestFocus()
                        true
                    }
                    EditorInfo.IME_ACTION_DONE -> {
                        UiUtils.hideKeyboard(requireActivity(), view.et_email)
                        view.et_email.clearFocus()
                        true
                    }
                    else -> false
                }
            }
        }

        if (isBirthday) {
            // The 400 ms debounce keeps a quick double tap from opening two date pickers.
            view.et_birthday.setOnClickListener(object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    setDate()
                }
            })
        }

        view.et_name.setOnEditorActionListener { _, actionID, _ ->
            when (actionID) {
                EditorInfo.IME_ACTION_NEXT -> {
                    Selection.setSelection((view.et_surname.text as Spannable), view.et_surname.text.toString().length)
                    view.et_surname.requestFocus()
                    true
                }
                else -> false
            }
        }

        view.et_surname.setOnEditorActionListener { _, actionID, _ ->
            when (actionID) {
                EditorInfo.IME_ACTION_NEXT -> {
                    Selection.setSelection((view.et_email.text as Spannable), view.et_email.text.toString().length)
                    view.et_email.requestFocus()
                    true
                }
                EditorInfo.IME_ACTION_DONE -> {
                    UiUtils.hideKeyboard(requireActivity(), view.et_surname)
                    view.et_surname.clearFocus()
                    true
                }
                else -> false
            }
        }

        view.btn_save_profile.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                val name = view.et_name.text.toString().trim()
                val surname = view.et_surname.text.toString().trim()
                val email = view.et_email.text.toString().trim()
                // No date shown (none stored, none picked) keeps the stored birth date.
                val birthday = if (view.et_birthday.text.isNullOrEmpty()) profile.birth else DateUtils.calendarToServerDate(dateAndTime)
                // Only emptiness is checked here, and a field that is not required always passes;
                // for example, an empty surname passes when "last_name" is missing from the
                // required list.
                if (validateField(isNameRequired, name) && validateField(isSurnameRequired, surname) && validateField(isEmailRequired, email) && validateField(isBirthdayRequired, birthday)) {
                    profile.name = name
                    profile.surname = surname
                    profile.email = email
                    profile.birth = birthday
                    UiUtils.hideKeyboard(requireActivity(), null)
                    // The edited profile reaches the presenter through the success callback of
                    // MediaTools.prepareOptimizedPhoto, called with null as its first argument.
                    // The error callback receives a string resource id that is shown as a
                    // snackbar.
                    MediaTools.prepareOptimizedPhoto(null, {
                        presenter.updateProfileRequest(profile, it)
                    }, {
                        dialog.context.getString(it).let { UiUtils.showSnackBar(it, root, requireActivity()) }
                    })
                } else {
                    // Each required empty field gets its own error, so several fields can be
                    // flagged at once; the backgrounds are not changed here.
                    if (isNameRequired && name.isEmpty()) view.et_name.error = getString(R.string.empty)
                    if (isSurnameRequired && surname.isEmpty()) view.et_surname.error = getString(R.string.empty)
                    if (isEmailRequired && email.isEmpty()) view.et_email.error = getString(R.string.empty)
                    if (isBirthdayRequired && birthday.isEmpty()) view.et_birthday.error = getString(R.string.empty)
                }
            }
        })

        // Only ACTION_UP is handled, so one press dismisses the dialog once, and only while it is
        // cancelable.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isCancelable) {
                dismiss()
                return@setOnKeyListener true
            }
            false
        }

        dialog.setOnShowListener {
            val bottomSheetDialog = dialog as BottomSheetDialog
            val behavior = bottomSheetDialog.behavior
            // The sheet opens fully expanded, and any drag of it hides the keyboard.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(v: View, state: Int) {}
                override fun onSlide(v: View, p1: Float) {
                    UiUtils.hideKeyboard(requireActivity(), (dialog as BottomSheetDialog).currentFocus)
                }
            })
            // presenter.init runs each time the sheet is shown, after all views are wired.
            presenter.init()
        }

    }

    /**
     * Returns true when the field is not required or is non-empty.
     */
    private fun validateField(required: Boolean, field: String) = when {
        (!required) -> true
        field.isNotEmpty() -> true
        else -> false
    }

    private fun setDate() {
        val d = DatePickerDialog(
                requireActivity(),
                R.style.SpinnerDatePickerStyle,
                { _, year, monthOfYear, dayOfMonth ->
                    val picked = dateAndTime.clone() as Calendar
                    picked.set(Calendar.MONTH, monthOfYear)
                    picked.set(Calendar.YEAR, year)
                    picked.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                    // Only dates strictly earlier than the current moment are accepted; any later
                    // pick is ignored without a message.
                    if (picked.timeInMillis < Calendar.getInstance().timeInMillis) {
                        dateAndTime.timeInMillis = picked.timeInMillis
                        setInitialDateTime()
                        // An accepted date clears any warning background on the birthday field.
                        root.et_birthday.background = context?.getDrawableCompat(chooseBackDrawable(true))
                    }
                },
                dateAndTime.get(Calendar.YEAR),
                dateAndTime.get(Calendar.MONTH),
                dateAndTime.get(Calendar.DAY_OF_MONTH)
        )
        d.setCanceledOnTouchOutside(false)
        d.show()
    }

    private fun setInitialDateTime() {
        root.et_birthday.setText(DateUtils.calendarToClassicDate(dateAndTime))
    }

    // The stored value is a bracketed, comma-separated list of field names
    private fun getFieldList() = preferencesHelper.getText("SHOWING_PROFILE_FIELDS").let {
        try {
            // Drops the first and last characters and splits on commas without trimming. For
            // example, "[name,email]" gives name and email, while "[name, email]" gives " email",
            // which does not match "email".
            it.substring(1, it.length - 1).split(",").toMutableList()
        } catch (e: StringIndexOutOfBoundsException) {
            emptyList()
        }
    }

    /**
     * Parsed the same way as getFieldList, but from the list of fields that must be filled.
     */
    private fun getRequiredFieldList() = preferencesHelper.getText("FILING_PROFILE_FIELDS").let {
        try {
            it.substring(1, it.length - 1).split(",").toMutableList()
        } catch (e: StringIndexOutOfBoundsException) {
            emptyList()
        }
    }


    /**
     * true selects the normal background and false the warning one.
     */
    private fun chooseBackDrawable(isAccessorial: Boolean): Int = if (isAccessorial) R.drawable.selector_edit_text else R.drawable.edt_bg_warning

    override fun onUpdateCompleted() {
        // The listener receives the same profile object that the save button edited.
        listener?.onProfileSaved(profile)
        dismiss()
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        // A new dialog is built only when none is showing, so repeated errors do not stack.
        if (dialogError.isNotShowing()) {
            val text =  getString(R.string.error_connecting_internet)
            val leftText = getString(R.string.button_repeat)
            val rightText = getString(R.string.button_to_settings)
            val dialogListener = object : HasNoConnectionDialog.DialogActionListener{
                override fun onLeftClick() {
                    // The left button dismisses the dialog and then asks the request to repeat.
                    dialogError?.dialog?.dismiss()
                    listener.onRepeat()
                }

                override fun onRightClick() {
                    listener.toSettings()
                    dialogError?.dialog?.dismiss()
                    // On Android 10 and later the internet connectivity panel opens through
                    // connectionResult, so its result can trigger a retry. Older versions open the
                    // settings screen without waiting for a result and reset the screen state to
                    // Success.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        connectionResult.launch(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY))
                    } else {
                        startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                        showScreenState(ScreenState.Success())
                    }
                }
            }
            dialogError = HasNoConnectionDialog(
                    text,
                    leftText,
                    rightText,
                    dialogListener
            )
            dialogError?.isCancelable = false
            dialogError?.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Registered in a property initializer, which runs while the fragment is constructed, before
     * it starts, as the Activity Result API requires.
     */
    val connectionResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK ){
            val connectivityManager = requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkRequest = NetworkRequest.Builder().build()
            // Any earlier callback is dropped first, so at most one stays registered.
            unregisterNetworkCallback()
            connectivityManager.registerNetworkCallback(networkRequest, object : ConnectivityManager.NetworkCallback(){

                override fun onAvailable(network: Network) {
                    // When a network appears, the retry dialog's left action runs (dismiss, then
                    // onRepeat) and the callback unregisters itself, although the networkCallback
                    // field still holds it.
                    dialogError?.listener?.onLeftClick()
                    connectivityManager.unregisterNetworkCallback(this)
                }

                override fun onLost(network: Network) {
                    // A lost network only unregisters the callback, with no retry.
                    connectivityManager.unregisterNetworkCallback(this)
                }

            }.also { networkCallback = it })
        }
    }

    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            // runCatching absorbs the IllegalArgumentException that ConnectivityManager throws for
            // a callback that its own onAvailable or onLost has already unregistered.
            runCatching {
                (requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
    }

    override fun onDestroy() {
        unregisterNetworkCallback()
        super.onDestroy()
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
        // A birth date that is null or not in yyyy-MM-dd form leaves dateAndTime unchanged,
        // because runCatching swallows the failure.
        runCatching { dateAndTime.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(profile.birth)!! }
        getFieldList().let {
            // Optional rows missing from the shown-fields list have their whole container hidden.
            if (it.contains("email")) {
                root.et_email.setText(profile.email)
            } else root.l_email.hide()
            if (it.contains("birthday"))
                root.et_birthday.setText(DateUtils.calendarToClassicDate(profile.birth))
            else
                root.l_birthday.hide()
        }
        root.et_name.setText(profile.name)
        root.et_surname.setText(profile.surname)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Loading shows the progress view, disables the save button and makes btn_save invisible
        // while keeping its layout space; any other state reverses all three.
        root.progress.visibility = if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
        root.btn_save_profile.isEnabled = screenState !is ScreenState.Loading
        root.btn_save.visibility = if (screenState is ScreenState.Loading) View.INVISIBLE else View.VISIBLE
        when {
            screenState is ScreenState.Loading -> UiUtils.hideKeyboard(requireActivity(), null)
            // A Warning state also shows its info as a long toast.
            screenState is ScreenState.Warning -> Toast.makeText(requireActivity(), screenState.info, Toast.LENGTH_LONG).show()
        }
    }

    interface OnProfileSavedListener {
        fun onProfileSaved(profile: Profile)
    }

}
