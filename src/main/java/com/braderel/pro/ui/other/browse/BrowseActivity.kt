/*
 * Shows a web page or an HTML string in a WebView, choosing the source from the launching intent's
 * "type" extra: HTML from the view model, a direct URL, or a tenant page requested by that type.
 * LiveData from the view model feeds profile, HTML and screen state into the activity, and the
 * screen state switches the WebView's visibility and a fullscreen dialog. initViews must run
 * before content loads, because it installs the settings and the two clients: one hands certain
 * URL schemes to other apps, the other answers page file inputs. A file input stores its callback
 * in filePath and opens a system chooser, and onActivityResult turns the returned data into URIs,
 * answers that callback and clears it.
 */
package com.braderel.pro.ui.other.browse

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.MenuItem
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.LocalizationActivity
import com.braderel.pro.util.NetworkState
import com.braderel.pro.util.hasPermissions
import com.braderel.pro.util.ui.UiUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.android.synthetic.main.activity_help.*
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class BrowseActivity : LocalizationActivity(R.layout.activity_help) {

    private val viewModel: BrowseViewModel by viewModel()
    /**
     * Callback from the page's file input, held from onShowFileChooser until onActivityResult
     * answers it once and sets it back to null.
     */
    private var filePath: ValueCallback<Array<Uri>>? = null
    /**
     * Single-URI callback answered only in the pre-Lollipop branch of onActivityResult.
     */
    private var fileData: ValueCallback<Uri>? = null
    /**
     * MIME type for the content picker, so files of any type can be chosen.
     */
    private val fileType = "*/*"
    /**
     * "file:" URI string of the most recently prepared capture file, used by onActivityResult when
     * the result carries no data of its own.
     */
    private var cameraFileData: String? = null
    /**
     * Last non-null profile; null emissions never overwrite it.
     */
    private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        title = intent.getStringExtra("title")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        viewModel.profile.observe(this) { p: Profile? ->
            if (p != null) {
                profile = p
            }
        }
        // Null means no HTML yet and is ignored; an empty string shows the empty error instead of
        // a blank page.
        viewModel.htmlSource.observe(this) { s: String? ->
            if (s == null) return@observe
            if (s.isNotEmpty()) onHtmlReceived(s)
            else handleScreenState(ScreenState.Error(getString(R.string.empty)))
        }
        viewModel.stateLiveData.observe(this) {
            if (it != null) handleScreenState(it)
        }
        // Offline: an Error state is posted and no content is requested, so the dialog shows a
        // warning alongside the snackbar.
        if (!NetworkState.isConnectedToInternet(this)) {
            viewModel._screenStateLiveData.postValue(ScreenState.Error(getString(R.string.error)))
            UiUtils.showSnackBar(getString(R.string.error_bad_connection), this)
        } else {
            val requestType = intent.getStringExtra("type")
            if (requestType == "web_view_request_source") {
                viewModel.init()
            } else if (requestType == "web_view_request_url") {
                initViews()
                val url = intent.getStringExtra("url")
                if (!url.isNullOrEmpty()) {
                    var appropriateUrl = url
                    if (url.contains("https://play.google.com/store/apps/details?id=")) {
                        appropriateUrl = url.replace(
                            "https://play.google.com/store/apps/details?id=",
                            "market://details?id="
                        )
                    }
                    webview.loadUrl(appropriateUrl)
                } else {
                    UiUtils.showSnackBar(getString(R.string.error), this)
                }
            } else if (requestType != null) {
                viewModel.requestTenantPage(requestType)
            } else {
                UiUtils.showSnackBar(getString(R.string.error), this)
            }
        }
    }

    /**
     * Called from the URL branch and from onHtmlReceived, so every non-empty HTML emission applies
     * these settings and clients again.
     */
    private fun initViews() {
        webview.settings.useWideViewPort = true
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccess = false
        webview.settings.allowContentAccess = true
        webview.settings.builtInZoomControls = true
        webview.settings.displayZoomControls = false
        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.webChromeClient = object: WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Kept so onActivityResult can answer the page after the chooser returns.
                filePath = filePathCallback
                var acceptImages = false
                var acceptVideos = false
                accept@ for (acceptType in fileChooserParams.acceptTypes) {
                    val splitTypes = acceptType.split(", ?+").toTypedArray()
                    for (acceptedType in splitTypes) {
                        when (acceptedType) {
                            "*/*" -> {
                                acceptImages = true
                                acceptVideos = true
                                break@accept
                            }
                            "image/*" -> {
                                acceptImages = true
                            }
                            "video/*" -> {
                                acceptVideos = true
                            }
                        }
                    }
                }
                if (fileChooserParams.acceptTypes.size == 0) { //no `accept` type was specified, allow both images and videos
                    acceptImages = true
                    acceptVideos = true
                }
                // Each capture intent gets an EXTRA_OUTPUT file and cameraFileData records its
                // path; when both kinds are accepted the video block runs second, so
                // cameraFileData ends up holding the video path.
                if (acceptImages) {
                    val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    if (takePhotoIntent.resolveActivity(packageManager) != null) {
                        var photoFile: File? = null
                        try {
                            photoFile = createTempPhoto()
                            takePhotoIntent.putExtra("PhotoPath", cameraFileData)
                        } catch (ex: IOException) { ex.printStackTrace() }

                        if (photoFile != null) {
                            cameraFileData = "file:" + photoFile.absolutePath
                            takePhotoIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(photoFile)
                            )
                        } else {
                            cameraFileData = null
                        }
                    }
                }
                if (acceptVideos) {
                    val takeVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    if (takeVideoIntent.resolveActivity(packageManager) != null) {
                        var videoFile: File? = null
                        try { videoFile = createTempVideo() }
                        catch (ex: IOException) { ex.printStackTrace() }

                        if (videoFile != null) {
                            cameraFileData = "file:" + videoFile.absolutePath
                            takeVideoIntent.putExtra(
                                MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(videoFile)
                            )
                        } else {
                            cameraFileData = null
                        }
                    }
                }
                val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
                contentSelectionIntent.type = fileType
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
                contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                // The chooser is opened without any initial capture intents
                val intentArray: Array<Intent?> = arrayOfNulls(0)
                val chooserIntent = Intent(Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.choose_image))
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray)
                // Returning true tells the WebView that filePath will be answered later; the
                // request code 533 is checked only in the pre-Lollipop branch of onActivityResult.
                startActivityForResult(chooserIntent, 533)
                return true
            }
        }
        webview.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()
                // Scheme links open an external app and this activity finishes; any other link is
                // loaded in the same WebView.
                if (isUrlExecutable(url)) {
                    startActivity(getUrlOverridenIntent(url))
                    finish()
                    return false
                } else {
                    view?.loadUrl(url)
                    return super.shouldOverrideUrlLoading(view, request)
                }
            }

            // Also checked when a page finishes, because URLs the app passes to loadUrl itself,
            // such as the rewritten market link, do not go through shouldOverrideUrlLoading. Any
            // other page posts Success, which makes the WebView visible.
            override fun onPageFinished(view: WebView, url: String) {
                if (isUrlExecutable(url)) {
                    startActivity(getUrlOverridenIntent(url))
                    finish()
                } else {
                    viewModel._screenStateLiveData.postValue(ScreenState.Success())
                }
            }
        }
    }

    /**
     * Returns true below Marshmallow or when the permission is already granted. Otherwise it
     * starts a request with code 5705 and returns false; the user's answer arrives later, so false
     * means not granted yet rather than denied.
     */
    fun checkCameraPermission(): Boolean {
        var hasPermission = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //Marshmallow+
            if (!hasPermissions(Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA),
                    5705
                )
                hasPermission = false
            }
        }
        return hasPermission
    }

    @Throws(IOException::class)
    private fun createTempPhoto(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "img_" + timeStamp + "_"
        val storageDir =
            File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FolderName")
        if (!storageDir.exists()) {
            storageDir.mkdirs()
        }
        return File(storageDir, "$imageFileName.jpg")
    }

    @Throws(IOException::class)
    private fun createTempVideo(): File {
        val timeStamp: String = SimpleDateFormat("yyyy_mm_ss").format(Date())
        val videoFileName = "file_" + timeStamp + "_"
        val movieFile = File.createTempFile(
            videoFileName,
            ".3gp",
            getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        )
        return movieFile
    }

    /**
     * "wa.me" is matched anywhere in the URL, so https links to that host are handed off as well,
     * not only the listed scheme prefixes.
     */
    private fun isUrlExecutable(url: String): Boolean {
        return url.startsWith("tel:")
                || url.startsWith("whatsapp:")
                || url.startsWith("market:")
                || url.startsWith("tg:")
                || url.contains("wa.me")
    }

    /**
     * tel: links open the dialer with the number filled in rather than placing a call; every other
     * handed-off link uses a plain view intent.
     */
    private fun getUrlOverridenIntent(url: String): Intent {
        return if (url.startsWith("tel:")) {
            Intent(Intent.ACTION_DIAL, Uri.parse(url))
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
    }

    /**
     * The WebView is visible only in Success; Loading hides the keyboard and shows the loading
     * dialog, Error shows its message as a warning, and any other state hides the dialog.
     */
    private fun handleScreenState(screenState: ScreenState) {
        webview.visibility =
            if (screenState is ScreenState.Success) View.VISIBLE else View.GONE
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(this, null)
                UiUtils.changeFullscreenDialogState(
                    findViewById(R.id.fullscreen_dialog),
                    "LOADING",
                    null,
                    null
                )
            }
            is ScreenState.Error -> {
                UiUtils.changeFullscreenDialogState(
                    findViewById(R.id.fullscreen_dialog),
                    "WARNING",
                    screenState.errorMessage,
                    null
                )
            }
            else -> {
                UiUtils.changeFullscreenDialogState(
                    findViewById(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )
            }
        }
    }

    /**
     * Repeats the observer's empty check, so initViews never runs for empty HTML.
     */
    private fun onHtmlReceived(htmlSource: String) {
        if (htmlSource.isNotEmpty()) {
            initViews()
            webview.loadDataWithBaseURL(null, htmlSource, "text/html", "UTF-8", null)
        }
    }

    override fun onBackPressed() {
        // With the "web_view_card" extra set, back always closes the activity instead of going
        // back through the WebView's history.
        if (webview.canGoBack() && !intent.getBooleanExtra("web_view_card", false)) {
            webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // On Lollipop and later every result is handled here whatever its request code; only older
        // versions check for 533.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            if (resultCode == Activity.RESULT_CANCELED) {
                // Answering with null on cancel means the page's input is not left waiting, and
                // returning early leaves filePath set.
                filePath?.onReceiveValue(null)
                return
            }
            if (resultCode == Activity.RESULT_OK) {
                if (filePath == null) return
                var clipData: ClipData? = null
                var stringData: String? = null
                try {
                    clipData = intent?.clipData
                    stringData = intent?.dataString
                } catch (e: Exception) { e.printStackTrace() }
                val resFileData = cameraFileData
                // The order of checks matters: no data plus a prepared capture path means a camera
                // result; clipData next, with one URI per item; otherwise the single data string,
                // or an image inserted from a camera thumbnail. For example, a picker returning
                // one content URI with no clipData and no extras reaches the last branch, where
                // the missing extras throw and are caught, so stringData keeps that URI and
                // becomes the single result.
                if (clipData == null && stringData == null && resFileData != null) {
                    results = arrayOf(Uri.parse(resFileData))
                } else if (clipData != null) { //checking if multiple files selected or not
                    results = Array(clipData.itemCount) {
                        i -> clipData.getItemAt(i).uri
                    }
                } else {
                    try {
                        val extras = intent?.extras
                        if (extras == null) throw NullPointerException("Image resource is null")
                        // Camera apps return a small thumbnail under the "data" key when no output
                        // file was given; insertImage stores it and returns its URI string, and
                        // stringData is kept when that returns null.
                        val imageBitmap = extras.get("data") as? Bitmap
                        val ba = ByteArrayOutputStream()
                        imageBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, ba)
                        stringData = MediaStore.Images.Media.insertImage(
                            contentResolver,
                            imageBitmap,
                            null,
                            null
                        ) ?: stringData
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Logs every extra key for debugging and does not change the result.
                    val extraData = intent?.extras
                    if (extraData != null) {
                        val keys = extraData.keySet()
                        keys?.forEach { key -> Timber.d("ExtraData $key: ${extraData[key]}") }
                    }
                    results = arrayOf(Uri.parse(stringData))
                }
            }
            // A result code other than OK or CANCELED leaves results null. Clearing filePath
            // afterwards keeps a later result from answering the same callback a second time.
            filePath?.onReceiveValue(results)
            filePath = null
        } else if (requestCode == 533) {
            if (fileData == null) return
            // A failed or empty result is passed back as null.
            val result = if (resultCode != Activity.RESULT_OK || intent == null) null else intent.data
            fileData?.onReceiveValue(result)
            fileData = null
        }
    }

    /**
     * The up arrow behaves like back, so it also steps through the WebView's history first.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // This path calls the base onBackPressed directly, skipping the WebView history check.
            R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
