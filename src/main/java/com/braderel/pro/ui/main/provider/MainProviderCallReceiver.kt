/*
 * Turns a contact picked in CallDialog into an outgoing intent, chosen by the contact's type
 * string. Messenger types open their app, or its market page when the availability check fails.
 * Office and unlisted types open the dialer, and links open in any viewer.
 */
package com.braderel.pro.ui.main.provider

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.braderel.pro.R
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.util.AndroidUtils

class MainProviderCallReceiver(
    private val activity: MainProviderActivity
): CallDialog.OnCallReceiverSelected {

    override fun onSelected(selectedType: CityContact) {
        // Type strings are matched exactly, and any type not listed here falls to the dialer
        // branch, the same as CALL_OFFICE.
        when (selectedType.type) {

            "CALL_DRIVER_BY_ATS" -> {
                // Nothing to open for this contact type
            }

            "CONTACT_TYPE_UNKNOWN_WHATSAPP" -> {
                val packageName = "com.whatsapp"
                // When isAppAvailable reports the package missing, the market intent for that
                // package is started instead of the chat link.
                if (!AndroidUtils.isAppAvailable(activity, packageName)) {
                    activity.startActivity(AndroidUtils.getMarketIntent(packageName))
                } else {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=${selectedType.value}")))
                }
            }

            "CONTACT_TYPE_UNKNOWN_VIBER" -> {
                val packageName = "com.viber.voip"
                if (!AndroidUtils.isAppAvailable(activity, packageName)) {
                    activity.startActivity(AndroidUtils.getMarketIntent(packageName))
                } else {
                    val openIntent = Intent(Intent.ACTION_VIEW, Uri.parse("viber://add?number=${selectedType.value}"))
                    // Setting the package lets only that app handle the URI.
                    openIntent.setPackage(packageName)
                    activity.startActivity(openIntent)
                }
            }

            "CALL_OFFICE" -> {
                // ACTION_DIAL only fills in the number in the dialer, so no call permission is
                // needed and the user still presses call.
                val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}"))
                activity.startActivity(call)
            }

            "CONTACT_TYPE_UNKNOWN_TELEGRAM" -> {
                val packageName = "org.telegram.messenger"
                if (!AndroidUtils.isAppAvailable(activity, packageName)) {
                    activity.startActivity(AndroidUtils.getMarketIntent(packageName))
                } else {
                    var value = selectedType.value
                    if (value.startsWith("https://t.me/")) {
                        value = value.replace("https://t.me/", "@")
                    }
                    // Drop the leading "@" of the user name
                    value = value.removePrefix("@")

                    val uri = "tg://resolve?domain=${value}"
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
                }
            }

            "CONTACT_TYPE_UNKNOWN_LINK" -> {
                // Only this branch catches ActivityNotFoundException, showing a long toast when no
                // installed app can view the link.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedType.value)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.required_app_for_link),
                        Toast.LENGTH_LONG
                    ).show()
                }

            }

            else -> {
                val call = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}"))
                activity.startActivity(call)
            }
        }
    }
}
