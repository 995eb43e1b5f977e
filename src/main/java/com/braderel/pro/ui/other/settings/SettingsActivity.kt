/*
 * Builds the settings screen where the user picks a map provider, an interface language and a
 * colour scheme, edits the tenant id, API key and app id, and chooses a city. initVars fills the
 * fields from presenter.profile and the "lang" preference, then rebuilds the map and language
 * radio groups. The radio listeners only record the choice in the map and lang fields, except the
 * scheme listener, which applies and saves the theme at once. The save button writes these values
 * into the profile, applies the locale and asks the presenter for tenant cities only when the
 * credentials changed. showScreenState reports the outcome, and a successful save makes back
 * navigation relaunch the main screen.
 */
package com.braderel.pro.ui.other.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatEditText
import androidx.cardview.widget.CardView
import androidx.core.os.LocaleListCompat
import androidx.core.widget.NestedScrollView
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.choose_city.ChooseCityActivity
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.hide
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class SettingsActivity : MvpLocalizedCompatActivity(R.layout.activity_settings), SettingsView {

    /**
     * moxyPresenter keeps the Koin-created presenter in Moxy's delegate, so the same instance and
     * its profile are reused when recreate() rebuilds this activity.
     */
    val presenter by moxyPresenter { getKoin().get<SettingsPresenter>() }

    /**
     * Tag of the selected map button, which is a value from AppParams.ALL_MAPS. initVars and
     * mapsCheckedListener write it, and it reaches the profile only when Save is pressed.
     */
    private var map: Int = 0
    /**
     * Language code to apply on Save. It starts from the "lang" preference in initVars and is
     * replaced whenever languageCheckedListener fires.
     */
    private var lang: String = ""
    /**
     * Set only by a state with action 1 in showScreenState. Once set, back navigation opens the
     * main screen instead of simply closing this one.
     */
    private var isProfileUpdated: Boolean = false

    /**
     * Lazy so the lambda can re-attach itself at the end. The listener is detached first, so the
     * isChecked changes made while unchecking and rechecking buttons don't re-enter it.
     */
    private val schemeCheckedListener: RadioGroup.OnCheckedChangeListener by lazy {
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            group.setOnCheckedChangeListener(null)
            for (index in 0 until group.childCount) {
                val button: RadioButton = group.getChildAt(index) as RadioButton
                button.isChecked = false
            }
            // The checked button's position in the group indexes AppParams.THEMES, because
            // initScheme adds exactly one button per theme in that order.
            val index: Int = group.indexOfChild(findViewById<RadioGroup>(R.id.rg_scheme)!!.findViewById(checkedId))
            val rb: RadioButton = group.getChildAt(index) as RadioButton
            rb.isChecked = true
            presenter.updateProfileTheme(AppParams.THEMES[index])
            preferencesHelper.saveText("theme", AppParams.THEMES[index].toString())
            // recreate() rebuilds the activity so the new theme can be used; the theme was already
            // sent to the presenter and stored under "theme" just before.
            recreate()
            group.setOnCheckedChangeListener(schemeCheckedListener)
        }
    }

    /**
     * Handles a language tap by recording the chosen code in lang; nothing is saved or applied
     * until the Save button is pressed.
     */
    private val languageCheckedListener: RadioGroup.OnCheckedChangeListener by lazy {
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            group.setOnCheckedChangeListener(null)

            // make current radio button clear
            for (index in 0 until group.childCount) {
                val button: RadioButton = group.getChildAt(index) as RadioButton
                button.isChecked = false
            }

            // find index of selected radio button by id
            val index: Int = group.indexOfChild(findViewById<RadioGroup>(R.id.rg_language)!!.findViewById(checkedId))
            // Uses the button's tag, not its position, because initLang skips unsupported
            // languages. If only LANGUAGES[0] and LANGUAGES[2] are supported, the second button
            // has tag 2 and yields LANGUAGES[2].
            lang = AppParams.LANGUAGES[group.getChildAt(index).tag as Int]

            val rb: RadioButton = group.getChildAt(index) as RadioButton
            rb.isChecked = true

            group.setOnCheckedChangeListener(languageCheckedListener)
        }
    }

    /**
     * Handles a map tap by copying the button's tag, a value from AppParams.ALL_MAPS, into map,
     * with the same detach, uncheck and recheck pattern as the other groups.
     */
    private val mapsCheckedListener: RadioGroup.OnCheckedChangeListener by lazy {
        RadioGroup.OnCheckedChangeListener { group, checkedId ->
            group.setOnCheckedChangeListener(null)

            for (index in 0 until group.childCount) {
                val button: RadioButton = group.getChildAt(index) as RadioButton
                button.isChecked = false
            }

            val rb: RadioButton = findViewById<RadioGroup>(R.id.rg_maps)!!.findViewById<RadioButton>(checkedId)!!
            map = rb.tag as Int

            // The position lookup returns the same button as rb, which is then marked as the only
            // checked one.
            val index: Int = group.indexOfChild(rb)
            val button: RadioButton = group.getChildAt(index) as RadioButton
            button.isChecked = true

            group.setOnCheckedChangeListener(mapsCheckedListener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setTitle(R.string.menu_options_title)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Gives the toolbar a shadow once the content is scrolled. For example, scrollY 11 sets
        // elevation to space_small_ms, while 10 or less sets it back to 0.
        findViewById<NestedScrollView>(R.id.content)!!.setOnScrollChangeListener { _, _, _, _, _ ->
            val toolbarView = findViewById<View>(R.id.toolbar)!!
            val scrollY = findViewById<NestedScrollView>(R.id.content)!!.scrollY

            if (scrollY > 10)
                toolbarView.elevation = resources.getDimension(R.dimen.space_small_ms)
            else
                toolbarView.elevation = 0f
        }

        setupViews()

        // The 400 ms debounce stops a double tap from sending two profile updates. The language
        // and map are always written to the profile and preferences, even when unchanged.
        findViewById<CardView>(R.id.btn_save)!!.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                val profile = presenter.profile
                preferencesHelper.saveText("lang", lang)
                profile.language = lang
                profile.map = map

                presenter.updateProfile(profile)

                // Locales are only changed when the current tag list differs from lang; AppCompat
                // then applies the new locale to its activities.
                if(AppCompatDelegate.getApplicationLocales().toLanguageTags() != lang) {
                    AppCompatDelegate.setApplicationLocales(
                            LocaleListCompat.forLanguageTags(lang)
                    )
                }

                // Values are trimmed, so " abc " in the field matches a stored "abc" and does not
                // count as a change.
                val tenantId = findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.text.toString().trim()
                val apiKey = findViewById<AppCompatEditText>(R.id.et_api)!!.text.toString().trim()
                val appId = findViewById<AppCompatEditText>(R.id.et_app)!!.text.toString().trim()

                // Only when all three credentials match the profile is success shown at once; any
                // difference sends a tenant city request with the new values, whose result arrives
                // through showScreenState.
                if ((profile.tenantId == tenantId) && (profile.apiKey == apiKey) && (profile.appId == appId))
                    UiUtils.showSnackBar(getString(R.string.saved_successfully), this@SettingsActivity)
                else
                    presenter.getTenantCityRequest(tenantId, apiKey, appId)
            }
        })

        // The city row is shown only if the first screen preference is "shop" and the presenter
        // reports more than one city. This is evaluated once, when the activity is created.
        findViewById<LinearLayout>(R.id.layout_city)!!.visibility =
                if (
                    preferencesHelper.getText("PREF_FIRST_SCREEN") == "shop" &&
                    presenter.citiesCount > 1
                ) View.VISIBLE
                else View.GONE

        // Opens the city chooser with back navigation allowed; a RESULT_OK return is handled by
        // resultLauncher, which refreshes the city.
        findViewById<LinearLayout>(R.id.layout_city)!!.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                val intent = Intent(this@SettingsActivity, ChooseCityActivity::class.java)
                intent.putExtra("arg_allow_back_action", true)
                resultLauncher.launch(intent)
            }
        })

        // Called last, after every click and scroll listener is in place.
        presenter.init()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        // Both sections start hidden, but the Save handler still reads the three credential
        // fields, which initVars filled from the profile.
        findViewById<LinearLayout>(R.id.layout_tenant)!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.layout_scheme)!!.visibility = View.GONE

        // The IME Next action moves focus to the API key field and selects its text; returning
        // true consumes the action, and any other action falls through to default handling.
        findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                findViewById<AppCompatEditText>(R.id.et_api)!!.requestFocus()
                findViewById<AppCompatEditText>(R.id.et_api)!!.selectAll()
                return@setOnEditorActionListener true
            }
            false
        }
        // Flags the field as required whenever its text becomes empty; non-empty text sets nothing
        // here.
        findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty()) {
                    findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.error = getString(R.string.error_input_required)
                }
            }
        })
        // Returning false lets the touch continue to the field's normal handling, so a tap also
        // places the cursor. compoundDrawables[2] is the right-hand drawable.
        findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.setOnTouchListener { _, event ->
            val et = findViewById<AppCompatEditText>(R.id.et_tenant_id)!!
            if (event.action == MotionEvent.ACTION_DOWN) {
                // Only taps on the end drawable clear the field. The hit zone is twice the
                // drawable width back from the right edge: with a 1000 wide field and a 48 wide icon,
                // a down at x 904 or more clears it.
                if (event.x >= (et.width - et.compoundDrawables[2].bounds.width() * 2)) {
                    et.text?.clear()
                }
            }
            false
        }

        // Next moves focus on to the app id field and selects its text.
        findViewById<AppCompatEditText>(R.id.et_api)!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                findViewById<AppCompatEditText>(R.id.et_app)!!.requestFocus()
                findViewById<AppCompatEditText>(R.id.et_app)!!.selectAll()
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<AppCompatEditText>(R.id.et_api)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty()) {
                    findViewById<AppCompatEditText>(R.id.et_api)!!.error = getString(R.string.error_input_required)
                }
            }
        })
        // Same clear-on-tap zone as the tenant field: the rightmost two icon widths of the field.
        findViewById<AppCompatEditText>(R.id.et_api)!!.setOnTouchListener { _, event ->
            val et = findViewById<AppCompatEditText>(R.id.et_api)!!
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (event.x >= (et.width - et.compoundDrawables[2].bounds.width() * 2)) {
                    et.text?.clear()
                }
            }
            false
        }

        // The last field handles Done instead of Next: it hides the keyboard and drops focus
        // rather than moving on.
        findViewById<AppCompatEditText>(R.id.et_app)!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UiUtils.hideKeyboard(this, findViewById(R.id.et_app))
                findViewById<AppCompatEditText>(R.id.et_app)!!.clearFocus()
                return@setOnEditorActionListener true
            }
            false
        }
        findViewById<AppCompatEditText>(R.id.et_app)!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isEmpty()) {
                    findViewById<AppCompatEditText>(R.id.et_app)!!.error = getString(R.string.error_input_required)
                }
            }
        })
        findViewById<AppCompatEditText>(R.id.et_app)!!.setOnTouchListener { _, event ->
            val et = findViewById<AppCompatEditText>(R.id.et_app)!!
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (event.x >= (et.width - et.compoundDrawables[2].bounds.width() * 2)) {
                    et.text?.clear()
                }
            }
            false
        }
    }

    /**
     * Rebuilds the map group from scratch; clearing and removing first means repeated initVars
     * calls don't duplicate buttons. Only maps listed in both ALL_MAPS and MAPS are added, in
     * ALL_MAPS order, and each is labelled with NAMES_MAPS at the same index.
     */
    private fun initMaps() {
        findViewById<RadioGroup>(R.id.rg_maps)!!.clearCheck()
        findViewById<RadioGroup>(R.id.rg_maps)!!.removeAllViews()

        // With one map or none there is nothing to choose, so the section is hidden.
        if (AppParams.MAPS.size > 1) {
            for (indexTag in AppParams.ALL_MAPS.indices) {
                val tag: Int = AppParams.ALL_MAPS[indexTag]
                if (tag in AppParams.MAPS) {
                    findViewById<RadioGroup>(R.id.rg_maps)!!.addView(
                            generateRadioButton(
                                    getString(AppConstants.NAMES_MAPS[indexTag]),
                                    tag,
                                    presenter.profile.map == tag
                            )
                    )
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.layout_maps)!!.hide()
        }

        // Attached after the buttons are added. RadioGroup reports a pre-checked child when it is
        // added, so an earlier listener would fire during the build.
        findViewById<RadioGroup>(R.id.rg_maps)!!.setOnCheckedChangeListener(mapsCheckedListener)
    }

    /**
     * Works like initMaps, but a button is checked when its code equals AppCompat's current
     * application locale tags, and its tag is the index into LANGUAGES.
     */
    private fun initLang() {
        findViewById<RadioGroup>(R.id.rg_language)!!.clearCheck()
        findViewById<RadioGroup>(R.id.rg_language)!!.removeAllViews()
        val currentCode: String = AppCompatDelegate.getApplicationLocales().toLanguageTags()

        if (AppParams.SUPPORT_LANG.size > 1) {
            for (indexLang in AppParams.LANGUAGES.indices) {
                val lang: String = AppParams.LANGUAGES[indexLang]
                if (lang in AppParams.SUPPORT_LANG) {
                    findViewById<RadioGroup>(R.id.rg_language)!!.addView(
                            generateRadioButton(
                                    BusinessUtils.getLanguageLabel(this, lang),
                                    indexLang,
                                    currentCode == lang
                            )
                    )
                }
            }
        } else {
            findViewById<LinearLayout>(R.id.layout_language)!!.hide()
        }

        findViewById<RadioGroup>(R.id.rg_language)!!.setOnCheckedChangeListener(languageCheckedListener)
    }

    /**
     * Labels buttons 1, 2, 3… and tags each with its theme value. The one matching profile.themeId
     * starts checked; schemeCheckedListener relies on position rather than tag.
     */
    private fun initScheme() {
        findViewById<RadioGroup>(R.id.rg_scheme)!!.clearCheck()
        findViewById<RadioGroup>(R.id.rg_scheme)!!.removeAllViews()

        if (AppParams.THEMES.size > 1)
            for ((index, theme) in AppParams.THEMES.withIndex())
                findViewById<RadioGroup>(R.id.rg_scheme)!!.addView(
                        generateRadioButton(
                                (index + 1).toString(),
                                theme,
                                presenter.profile.themeId == theme
                        )
                )

        findViewById<RadioGroup>(R.id.rg_scheme)!!.setOnCheckedChangeListener(schemeCheckedListener)
    }

    /**
     * Builds a borderless radio button whose indicator is selector_radiobutton drawn at the end.
     * The tag carries the value the listeners read back, and the vertical padding of 15 is in raw
     * pixels.
     */
    private fun generateRadioButton(title: String, tagId: Int, isChecked: Boolean): RadioButton {
        val radioButton = RadioButton(ContextThemeWrapper(this, R.style.CheckBoxStyle))
        radioButton.setText(title)
        radioButton.textSize = 16f
        radioButton.setTextColor(getColorFromAttr(R.attr.content_text))
        radioButton.tag = tagId
        radioButton.setButtonDrawable(null)
        radioButton.background = null
        radioButton.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        radioButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.selector_radiobutton, 0)
        radioButton.setPadding(0, 15, 0, 15)
        // Only ever sets true, so an unchecked button keeps its default state.
        if (isChecked) radioButton.isChecked = true
        return radioButton
    }

    /**
     * Copies the presenter's current city id into the profile and shows its name. A null city
     * leaves both the profile and the label unchanged.
     */
    private fun setCity() {
        val city: City? = presenter.currentCity
        if (city != null) {
            presenter.profile.cityId = city.cityId
            findViewById<TextView>(R.id.tv_city)!!.text = city.cityName
        }
    }

    /**
     * Implements the SettingsView callback that loads saved values into the screen. lang comes
     * from preferences rather than the profile, and the scheme group is not rebuilt here.
     */
    override fun initVars() {
        val profile = presenter.profile
        map = profile.map

        lang = preferencesHelper.getText("lang")

        setCity()

        findViewById<AppCompatEditText>(R.id.et_tenant_id)!!.setText(profile.tenantId)
        findViewById<AppCompatEditText>(R.id.et_api)!!.setText(profile.apiKey)
        findViewById<AppCompatEditText>(R.id.et_app)!!.setText(profile.appId)

        initMaps()

        initLang()
    }

    /**
     * The content is hidden only while loading. Warning shows a snackbar, Error shows the
     * fullscreen warning, and every other state is judged by its action code.
     */
    override fun showScreenState(screenState: ScreenState) {
        findViewById<View>(R.id.content)!!.visibility = if (screenState !is ScreenState.Loading) View.VISIBLE else View.GONE

        when(screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(this, null)
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "LOADING", null, null)
            }
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "HIDDEN", null, null)
                UiUtils.showSnackBar(getString(R.string.error_while_account_changing), this)
            }
            is ScreenState.Error -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "WARNING", null, getString(R.string.error))
            }
            else -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "HIDDEN", null, null)
                // Action 1 is the only success case. It also sets isProfileUpdated; any other code
                // shows the account-change error.
                when(screenState.action) {
                    1 -> {
                        isProfileUpdated = true
                        UiUtils.showSnackBar(getString(R.string.saved_successfully), this)
                    }
                    else -> {
                        UiUtils.showSnackBar(getString(R.string.error_while_account_changing), this)
                    }
                }
            }
        }
    }

    /**
     * After a successful update, the main screen is started with order-status checking off and no
     * city prompt, and this activity finishes. Otherwise back behaves normally.
     */
    override fun onBackPressed() {
        if (isProfileUpdated) {
            startActivity(
                    BusinessUtils.getMainScreenIntent(this, preferencesHelper)
                            .addFlags(0)
                            .putExtra("arg_checking_order_status_required", false)
                            .putExtra("arg_do_not_require_city", true)
            )
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Routes the toolbar's up arrow through onBackPressed, so the same relaunch rule applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    val resultLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setCity()
        }
    }
}
