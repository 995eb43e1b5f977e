/*
 * Form screen for a company's name, INN and address. On creation it covers the form with the
 * loading overlay and asks the presenter for the profile. The presenter then answers through the
 * ProfileFillingView methods, which fill the fields from presenter.profile, hide or update the
 * overlay, or open the main screen. Saving checks that all three trimmed fields are filled and
 * passes them, together with the current profile, to the presenter.
 */
package com.braderel.pro.ui.other.filling_profile.fragment

import android.os.Bundle
import android.view.View
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.other.filling_profile.ProfileFillingPresenter
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import kotlinx.android.synthetic.main.fragment_profile_filling.*
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * Required organisation data (name, INN, address) after login; on success the main screen opens.
 */
class ProfileFillingFragment : MvpAppCompatFragment(R.layout.fragment_profile_filling), ProfileFillingView {

    /**
     * Injected lazily by Koin and used only to build the main screen intent.
     */
    private val preferencesHelper: PreferencesHelper by inject()

    /**
     * moxyPresenter keeps the presenter across configuration changes; Koin supplies the instance
     * the first time it is needed.
     */
    val presenter by moxyPresenter { get<ProfileFillingPresenter>() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The overlay starts in its loading state, so the empty form stays hidden until the
        // profile arrives or an error is shown.
        UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
        btn_save.setOnClickListener(object : DebouncingClickListener(400L) {
            override fun doClick(v: View) {
                val name = et_corp_name.text.toString().trim()
                val inn = et_corp_inn.text.toString().trim()
                val address = et_corp_address.text.toString().trim()
                // Each empty field gets its own error so the user sees every missing value at
                // once. For example, a blank INN and a blank address mark both fields, not only
                // the first.
                if (name.isEmpty()) et_corp_name.error = getString(R.string.error_input_required)
                if (inn.isEmpty()) et_corp_inn.error = getString(R.string.error_input_required)
                if (address.isEmpty()) et_corp_address.error = getString(R.string.error_input_required)
                // No request is sent while any field is empty, even though every missing field has
                // already been marked.
                if (name.isEmpty() || inn.isEmpty() || address.isEmpty()) return
                UiUtils.hideKeyboard(requireActivity(), null)
                // The trimmed values are sent, so leading or trailing spaces never reach the
                // request.
                presenter.updateProfileDataRequest(presenter.profile, address, inn, name)
            }
        })
        // This runs on every view creation, so the profile is requested again whenever the
        // fragment's view is rebuilt.
        presenter.profileRequest()
    }

    /**
     * The values come from presenter.profile rather than from a parameter, so the fields show
     * whatever profile the presenter holds at that moment.
     */
    override fun showProfile() {
        val profile = presenter.profile
        et_corp_name.setText(profile.corpName)
        et_corp_inn.setText(profile.corpInn)
        et_corp_address.setText(profile.corpAddress)
    }

    override fun hideFullscreen() {
        UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Loading covers the form. Warning hides the overlay and shows the message in a snackbar,
        // leaving the form usable. Error leaves the overlay in its warning state with the message.
        // Any other state, such as success, hides the overlay.
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
                UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
            }
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", null, screenState.errorMessage)
            else -> UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
        }
    }

    override fun startNextActivity() {
        // Finishing the host activity takes the form off the back stack, so Back from the main
        // screen does not return here.
        startActivity(BusinessUtils.getMainScreenIntent(requireContext(), preferencesHelper))
        requireActivity().finish()
    }
}
