/*
 * Turns a contact chosen in the contact-us dialog into an intent and starts it from the fragment.
 * The CALL_DRIVER_BY_ATS type instead asks the activity for a callback request. Messenger types
 * open the store page when the fragment reports the app missing, the link type opens the value as
 * a URI, and office and unmatched types open the dialer. If no activity can handle the intent, a
 * long toast says an app is required.
 */
package com.braderel.pro.ui.tracking.taxi

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.AndroidUtils

class ContactUsSelectedListener(private val activity: TrackingActivity, private val fragment: TrackingTaxiFragment) : CallDialog.OnCallReceiverSelected {
    override fun onSelected(selectedType: CityContact) {
        if (selectedType.type == "CALL_DRIVER_BY_ATS") {
            activity.getCallbackToWorkerRequest()
        } else {
            val intent = when (selectedType.type) {
                "CONTACT_TYPE_UNKNOWN_WHATSAPP" -> {
                    if (fragment.isAppNotAvailable("com.whatsapp")) {
                        AndroidUtils.getMarketIntent("com.whatsapp")
                    } else {
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://api.whatsapp.com/send?phone=${selectedType.value}")
                        )
                    }
                }
                "CONTACT_TYPE_UNKNOWN_VIBER" -> {
                    if (fragment.isAppNotAvailable("com.viber.voip")) {
                        AndroidUtils.getMarketIntent("com.viber.voip")
                    } else {
                        // Pinned to the Viber package, so only that app resolves the viber scheme.
                        Intent(Intent.ACTION_VIEW, Uri.parse("viber://add?number=${selectedType.value}"))
                            .setPackage("com.viber.voip")
                    }
                }
                "CALL_OFFICE" -> {
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}"))
                }
                "CONTACT_TYPE_UNKNOWN_LINK" -> {
                    Intent(Intent.ACTION_VIEW, Uri.parse(selectedType.value))
                }
                "CONTACT_TYPE_UNKNOWN_TELEGRAM" -> {
                    if (fragment.isAppNotAvailable("org.telegram.messenger")) {
                        AndroidUtils.getMarketIntent("org.telegram.messenger")
                    } else {
                        var link = selectedType.value
                        if (link.startsWith("https://t.me/")) {
                            link = selectedType.value.replace("https://t.me/", "@")
                        }
                        Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + link.removePrefix("@")))
                    }
                }
                else -> {
                    // Unlike CALL_OFFICE, a plus is prefixed, so a value of 123 dials tel:+123.
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${selectedType.value}"))
                }
            }
            // Store and link intents can also find no handler, so every branch goes through this
            // catch.
            try {
                fragment.startActivity(intent)
            } catch (exception: ActivityNotFoundException) {
                Toast.makeText(
                    fragment.requireContext(), fragment.getString(R.string.required_app_for_link),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
