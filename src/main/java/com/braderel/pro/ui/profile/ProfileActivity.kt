/*
 * Shows the signed-in client's profile and lets the user change the photo, edit the profile,
 * delete the account or log out. The presenter drives the screen through the ProfileView callbacks
 * (showProfile, showScreenState, showNetworkErrorDialog, logoutDoneEvent, deleteAccountEvent), and
 * this activity only renders them or forwards user actions back to it. A photo change runs
 * preparePickPhoto, then pickerIntent and setCameraIntents, then onActivityResult with request
 * 533, then sendProfilePhoto and finally presenter.updateProfileRequest. cameraFileUri is written
 * when the chooser is built and read when its result arrives. The dialog fields let each dialog be
 * opened only while no earlier one is showing.
 */
package com.braderel.pro.ui.profile

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.dialog.profile_edit.ProfileEditDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.util.AndroidUtils
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.ErrorUtils
import com.braderel.pro.util.FileUtils
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.MediaTools
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.hide
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Date
import kotlinx.android.synthetic.main.activity_profile.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class ProfileActivity : MvpLocalizedCompatActivity(R.layout.activity_profile), ProfileView {

    /**
     * Set by setCameraIntents each time the chooser is built; onActivityResult uses it when the
     * result Intent carries no data, and deletes the file if it is still empty.
     */
    private var cameraFileUri: Uri? = null
    /**
     * Kept so showNetworkErrorDialog opens no second dialog while one is showing, and so the
     * button listeners and the network callback can dismiss or trigger it.
     */
    private var dialogError: HasNoConnectionDialog? = null
    /**
     * Read once from the "arg_filing_required" extra (false when absent); it makes the edit dialog
     * open on first creation and stop it from being cancelled.
     */
    private var isFilingRequired: Boolean = false
    private var dialogProfileEdit: ProfileEditDialog? = null
    private var confirmationDialog: ConfirmationDialog? = null
    /**
     * At most one callback is held; it is replaced in showConnectivityManagerDialog and
     * unregistered in onDestroy.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Resolved from Koin's root scope inside Moxy's presenter delegate.
     */
    val presenter: ProfilePresenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.profile)
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        isFilingRequired = intent.extras?.getBoolean("arg_filing_required", false) ?: false

        // The delete button stays hidden unless this preference flag is enabled.
        delete_profile.visibility = if (preferencesHelper.isPrefEnabled("SHOW_DELETE_PROFILE_BUTTON")) View.VISIBLE else View.GONE
        // Pull-to-refresh reloads the profile; the spinner is stopped by showProfile or by a
        // Warning or Error screen state.
        swipe.setOnRefreshListener { presenter.clientProfileRequest() }
        img_profile.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                preparePickPhoto()
            }
        })

        delete_profile.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                showConfirmationDialog(getString(R.string.question_profile_delete))
            }
        })

        logout.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                presenter.prepareLogout()
            }
        })

        presenter.init()
        // Runs after presenter.init(), so the edit dialog opens right away when filling is
        // required. A dialog restored after recreation is kept instead of opening another.
        if (isFilingRequired && savedInstanceState == null) openEditProfile()
    }

    /**
     * Accepting calls presenter.deleteProfile, whose outcome comes back through
     * deleteAccountEvent; rejecting only dismisses.
     */
    internal fun showConfirmationDialog(heading: String) {
        if (confirmationDialog.isNotShowing()) {
            confirmationDialog = ConfirmationDialog(heading, object : ConfirmationDialog.ConfirmActionListener {
                override fun onAccept() {
                    presenter.deleteProfile()
                }

                override fun onReject() {
                    confirmationDialog?.dismiss()
                }
            })
            confirmationDialog?.show(supportFragmentManager)
        }
    }


    /**
     * On API levels above 29 without media-location permission, this only requests the permission
     * and does not start the picker in that branch.
     */
    internal fun preparePickPhoto() {
        if (Build.VERSION.SDK_INT > 29 && !AndroidUtils.isPermissionGrantedForMediaLocationAccess(this)) {
            AndroidUtils.requestPermissionForAccessMediaLocation(this)
        } else {
            // Request code 533 is matched in onActivityResult.
            startActivityForResult(pickerIntent(), 533)
        }
    }

    /**
     * The list holds the gallery pick Intent first, then one explicit Intent per camera activity.
     * The first entry becomes the chooser's main target and the rest go in EXTRA_INITIAL_INTENTS.
     * With two camera apps, the chooser wraps the gallery Intent and carries two initial intents;
     * if the camera file could not be created, the array is empty.
     */
    private fun pickerIntent(): Intent {
        val intentList: MutableList<Intent> = ArrayList()
        intentList.add(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
        setCameraIntents(intentList)
        val openInChooser = Intent.createChooser(intentList.removeAt(0), getString(R.string.choose_application))
        val resInfo = intentList.toTypedArray<Parcelable>()
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, resInfo)
        return openInChooser
    }

    /**
     * Creates an empty .jpg under the public Pictures/Photo folder and passes its file Uri as
     * EXTRA_OUTPUT, so a camera app writes the shot there. The name uses "hh", a 12-hour hour.
     */
    private fun setCameraIntents(intentList: MutableList<Intent>) {
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        val path: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()
        File(path + "/Photo/").mkdirs()
        val mPhotoName = path + "/Photo/" + DateFormat.format("yyyy-MM-dd_hhmmss", Date()) + ".jpg"
        try {
            val file = File(mPhotoName)
            file.createNewFile()
            cameraFileUri = Uri.fromFile(file)
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri)
        } catch (e: IOException) {
            // Returns before adding any camera Intent, so the chooser offers only the gallery.
            e.printStackTrace()
            ErrorUtils.reportException(e)
            return
        }
        // Adds one copy of the capture Intent per resolved activity, each pinned to its package
        // and component and sharing the same EXTRA_OUTPUT.
        val resolveRes: List<ResolveInfo> = packageManager.queryIntentActivities(captureIntent, 0)
        for (res in resolveRes) {
            val finalPhotoName = res.activityInfo.packageName
            val intent = Intent(captureIntent)
            intent.component = ComponentName(finalPhotoName, res.activityInfo.name)
            intent.setPackage(finalPhotoName)
            intentList.add(intent)
        }
    }

    /**
     * Empty text fields show R.string.empty, and a field absent from getFieldList hides its whole
     * layout. The name joins non-empty parts, so an empty name with surname "Smith" gives "
     * Smith". The phone is shown with a leading "+".
     */
    private fun handleProfile(profile: Profile) {
        GlideApp.with(this)
                .load(Uri.parse(profile.photo))
                .placeholder(R.drawable.placeholder_profile)
                .circleCrop()
                .into(img_profile)

        tv_name.text = StringBuilder().apply {
            if (profile.name.isNotEmpty()) append(profile.name)
            if (profile.surname.isNotEmpty()) append(" ${profile.surname}")
        }.toString()
        et_phone.setText("+${profile.phone}")
        val list = getFieldList()
        if (list.contains("email")) et_email.setText(profile.email.ifEmpty { getString(R.string.empty) }) else l_email.hide()
        if (list.contains("birthday")) et_birthday.setText(DateUtils.calendarToClassicDate(profile.birth).ifEmpty { getString(R.string.empty) }) else l_birthday.hide()
        if (list.contains("client_id")) et_tenant_id.setText(profile.clientId.ifEmpty { getString(R.string.empty) }) else l_id.hide()
    }

    // The stored value is a bracketed, comma-separated list of field names
    private fun getFieldList(): Array<String> {
        // Dropping the first and last characters turns "[email,birthday]" into
        // ["email","birthday"]; entries are not trimmed, so "[email, birthday]" yields "
        // birthday", which matches no field.
        val textList = preferencesHelper.getText("SHOWING_PROFILE_FIELDS")
        return try {
            val substring = textList.substring(1, textList.length - 1)
            substring.split(",").toTypedArray()
        } catch (e: StringIndexOutOfBoundsException) {
            emptyArray()
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The edit dialog, when attached, receives every result as well, whatever its request
        // code.
        if (dialogProfileEdit?.isAdded == true) dialogProfileEdit?.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            533 -> {
                // The pre-created camera file stays zero-length when the user picked from the
                // gallery or cancelled, so it is removed before the result is handled.
                cameraFileUri?.path?.let { File(it) }?.takeIf { it.length() == 0L }?.delete()
                if (resultCode == RESULT_OK) runCatching {
                    // A gallery pick returns its Uri in data; when data has none, the camera
                    // output file is used.
                    val uri: Uri? = data?.data ?: cameraFileUri
                    uri?.let {
                        sendProfilePhoto(it)
                    } ?: throw  NullPointerException(getString(R.string.error_file_opening_error))
                }.onFailure {
                    it.printStackTrace()
                    UiUtils.showSnackBar(getString(R.string.error_file_opening_error), this@ProfileActivity)
                }
            }
            // Returned from the connectivity settings panel opened in showNetworkErrorDialog.
            5251 -> showConnectivityManagerDialog()
        }
    }

    /**
     * Watches any network. On the first available one it runs the error dialog listener's left
     * click, the same path as the repeat button, and unregisters itself. A lost network only
     * unregisters. The previous callback is dropped first, so only one is registered.
     */
    private fun showConnectivityManagerDialog() {
        val connectivityManager: ConnectivityManager = (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)

        unregisterNetworkCallback()
        connectivityManager.registerNetworkCallback(NetworkRequest.Builder()
                .build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        dialogError?.listener?.onLeftClick()
                        connectivityManager.unregisterNetworkCallback(this)
                    }

                    override fun onLost(network: Network) {
                        connectivityManager.unregisterNetworkCallback(this)
                    }
                }.also { networkCallback = it })
    }

    /**
     * runCatching absorbs the IllegalArgumentException thrown when the callback has already
     * unregistered itself from onAvailable or onLost.
     */
    private fun unregisterNetworkCallback() {
        networkCallback?.let {
            runCatching {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
    }

    override fun onDestroy() {
        unregisterNetworkCallback()
        super.onDestroy()
    }

    /**
     * Copies the picked Uri into a file; on success the optimized file is sent with the
     * presenter's current profile. The error lambda receives a string resource id, shown as a
     * snackbar, as is a failed copy.
     */
    private fun sendProfilePhoto(uri: Uri) {
        FileUtils.createFileFromUri(this, uri)?.let {
            MediaTools.prepareOptimizedPhoto(it, {
                presenter.updateProfileRequest(presenter.profile, it)
            }, {
                UiUtils.showSnackBar(getString(it), this)
            })
        } ?: UiUtils.showSnackBar(getString(R.string.error_file_opening_error), this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_profile, menu)
        // Returning false leaves the menu event to onOptionsItemSelected, which handles only the
        // home button.
        menu.findItem(R.id.action_edit_profile).setOnMenuItemClickListener {
            openEditProfile()
            false
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A saved profile is rendered through showProfile; when filling is required the dialog cannot
     * be cancelled.
     */
    private fun openEditProfile() {
        if (dialogProfileEdit.isNotShowing()) {
            dialogProfileEdit = ProfileEditDialog(object : ProfileEditDialog.OnProfileSavedListener {
                override fun onProfileSaved(profile: Profile) {
                    showProfile(profile)
                }
            }).apply {
                isCancelable = !isFilingRequired
            }
            dialogProfileEdit?.show(supportFragmentManager)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun showProfile(profile: Profile) {
        // Stops a pull-to-refresh spinner before rendering.
        swipe.isRefreshing = false
        handleProfile(profile)
    }

    /**
     * The dialog cannot be cancelled. Repeat dismisses it and asks the listener to retry. Settings
     * notifies the listener, then on API 29 and above opens the Internet panel for result 5251,
     * which starts the network watch. Below 29 it opens data roaming settings and sets a Success
     * state, which falls into the else branch and hides the overlay.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener?) {
        if (dialogError.isNotShowing()) {
            val errorMessage = getString(R.string.error_connecting_internet)
            val repeatText = getString(R.string.button_repeat)
            val settingsText = getString(R.string.button_to_settings)
            val dialogListener = object : HasNoConnectionDialog.DialogActionListener {
                override fun onLeftClick() {
                    dialogError?.dialog?.dismiss()
                    listener?.onRepeat()
                }

                override fun onRightClick() {
                    listener?.toSettings()
                    dialogError?.dialog?.dismiss()
                    if (Build.VERSION.SDK_INT >= 29)
                        startActivityForResult(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 5251)
                    else {
                        startActivity(Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS))
                        showScreenState(ScreenState.Success())
                    }
                }
            }
            dialogError = HasNoConnectionDialog(errorMessage, repeatText, settingsText, dialogListener).apply { isCancelable = false }
            dialogError?.show(supportFragmentManager)
        }
    }

    /**
     * Loading leaves the refresh spinner running; Warning reports through a snackbar and hides the
     * overlay, while Error keeps the overlay showing the message in its "WARNING" state.
     */
    override fun showScreenState(screenState: ScreenState) {
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(this, null)
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
            }
            is ScreenState.Warning -> {
                swipe.isRefreshing = false
                UiUtils.showSnackBar(screenState.errorMessage, this)
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
            }
            is ScreenState.Error -> {
                swipe.isRefreshing = false
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", screenState.errorMessage, null)
            }
            else -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
            }
        }
    }

    override fun onBackPressed() {
        // With "arg_is_back_to_main" set, back opens the main screen with the order status check
        // turned off and closes this one; otherwise normal back navigation runs. The intent is
        // built in both cases, and addFlags(0) adds no flag.
        val isBackToMain = intent.extras?.getBoolean("arg_is_back_to_main", false) ?: false
        val intent = BusinessUtils.getMainScreenIntent(this, preferencesHelper)
                .addFlags(0)
                .putExtra("arg_checking_order_status_required", false)
        if (isBackToMain) {
            startActivity(intent)
            finish()
        } else super.onBackPressed()

    }

    /**
     * Opens the login screen with back navigation allowed and closes the profile.
     */
    override fun logoutDoneEvent() {
        val intent = Intent(this, LoginActivity::class.java).also {
            it.putExtra("arg_allow_back_action", true)
        }
        startActivity(intent)
        finish()
    }

    /**
     * After a successful deletion the main screen replaces this one; a failure only shows a
     * snackbar.
     */
    override fun deleteAccountEvent(deleted: Boolean) {
        if (deleted) {
            val intent = BusinessUtils.getMainScreenIntent(this, preferencesHelper)
                    .putExtra("arg_allow_back_action", true)
            startActivity(intent)
            finish()
        } else {
            UiUtils.showSnackBar(getString(R.string.error_while_account_delete), this)
        }
    }

    companion object {
        const val AVATAR_MAX_SIZE = 600
        const val AVATAR_MIN_SIZE = 300
    }
}
