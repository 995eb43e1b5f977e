/*
 * Base activity that applies a theme id stored in preferences, reads that theme's colours into
 * fields and tints the system bars to match. The id is read in onCreate before super, so the style
 * is in place before views exist. It is reapplied on every getTheme call and checked again in
 * onResume, so a change made elsewhere recreates the activity.
 */
package com.braderel.pro.ui.base

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.annotation.ContentView
import androidx.annotation.LayoutRes
import androidx.core.view.WindowInsetsControllerCompat
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import org.koin.android.ext.android.getKoin
import kotlin.LazyThreadSafetyMode
import moxy.MvpAppCompatActivity

abstract class LocalizationActivity: MvpAppCompatActivity {
    constructor() : super()
    @ContentView
    constructor(@LayoutRes contentLayoutId: Int) : super(contentLayoutId)

    val preferencesHelper: PreferencesHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        getKoin().get<PreferencesHelper>()
    }

    /**
     * Theme id applied at creation, which onResume compares with the stored value.
     */
    private var currTheme: String = ""

    var accentColor: Int = 0

    var primaryColor: Int = 0

    var backgroundColor: Int = 0

    var secondaryColor: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // "2132082705" is the default theme style resource id
        currTheme = preferencesHelper.getText("theme", "2132082705")
        setTheme(preferencesHelper.getText("theme", "2132082705").toInt())
        super.onCreate(savedInstanceState)
        // Colours are read only after setTheme and super.onCreate, so they come from the chosen
        // theme's attributes.
        accentColor = getColorFromAttr(R.attr.accent_bg)
        primaryColor = getColorFromAttr(R.attr.content_text)
        backgroundColor = getColorFromAttr(R.attr.content_bg)
        secondaryColor = getColorFromAttr(R.attr.content_stroke)

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)

        WindowInsetsControllerCompat(window, window.decorView).apply {
            // Light navigation-bar icons are requested whenever the background is not dark.
            isAppearanceLightNavigationBars = !UiUtils.isColorDark(backgroundColor)
        }

        // TrackingActivity keeps its own status bar, while every other subclass gets the
        // background colour and matching icon contrast.
        if (this !is TrackingActivity) {
            WindowInsetsControllerCompat(window, window.decorView).apply {
                isAppearanceLightStatusBars = !UiUtils.isColorDark(backgroundColor)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                window.statusBarColor = backgroundColor
            }
        }
    }

    override fun onResume() {
        super.onResume()

        if (currTheme != preferencesHelper.getText("theme", "2132082705")) {
            currTheme = preferencesHelper.getText("theme", "2132082705")
            recreate()
        }
    }

    override fun getTheme(): Resources.Theme {
        val newTheme = super.getTheme()
        // The stored value must parse as an Int, and it is layered over the base theme with force
        // set to true.
        newTheme.applyStyle(preferencesHelper.getText("theme", "2132082705").toInt(), true)
        return newTheme
    }

    val currentLanguage get() = preferencesHelper.getText("lang")
}
