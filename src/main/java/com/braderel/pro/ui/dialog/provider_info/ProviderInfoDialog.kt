/*
 * Shows a bottom sheet with a provider's logo, name and description. The presenter is built with
 * dependencies from Koin's root scope and the provider_id argument. It loads the provider on first
 * attach and calls showProvider, which fills the inflated root view.
 */
package com.braderel.pro.ui.dialog.provider_info

import android.app.Dialog
import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.util.GlideApp
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class ProviderInfoDialog : BottomSheetStyledMvpDialog(), ProviderInfoView {
    /**
     * Inflated once on first access and reused by setupDialog and showProvider.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_provider_info, null) as ViewGroup
    }

    /**
     * Creating the presenter needs a provider_id string argument; requireArguments and the !!
     * throw if the arguments or the key are missing.
     */
    val presenter by moxyPresenter {
        ProviderInfoPresenter(
            getKoin().scopeRegistry.rootScope.get(Context::class),
            getKoin().scopeRegistry.rootScope.get(ProfileRepository::class),
            getKoin().scopeRegistry.rootScope.get(ShopRepository::class),
            requireArguments().getString("provider_id")!!
        )
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // Only the release of the back key dismisses the dialog and consumes the event; other key
        // events return false and go to default handling.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            return@setOnKeyListener if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dismiss()
                true
            } else {
                false
            }
        }
    }

    override fun showProvider(provider: Provider) {
        GlideApp
            .with(requireActivity())
            .load(Uri.parse(provider.logo))
            .placeholder(R.drawable.placeholder_provider)
            .into(root.findViewById<AspectRatioImageView>(R.id.iv_provider_logo))

        root.findViewById<TextView>(R.id.tv_title)!!.text = provider.name
        root.findViewById<TextView>(R.id.tv_description)!!.text = provider.description
    }
}
