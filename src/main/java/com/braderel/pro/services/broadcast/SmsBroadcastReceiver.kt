/*
 * Turns an SMS Retriever result into an in-app "auth_broadcast_sms_code" broadcast for this
 * package only. On SUCCESS the message's first six-digit run goes in "sms_code". On any other
 * status the intent is still sent, just without that extra.
 */
package com.braderel.pro.services.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import java.util.regex.Pattern

class SmsBroadcastReceiver: BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val bundle = intent.extras
            val status: Status? = bundle!![SmsRetriever.EXTRA_STATUS] as Status?
            val intentNew = Intent("auth_broadcast_sms_code").setPackage(context.packageName)
            // A null status counts as TIMEOUT, so it takes the no-extra path.
            when (status?.status?.statusCode ?: CommonStatusCodes.TIMEOUT) {
                CommonStatusCodes.SUCCESS -> {
                    val smsCode = bundle[SmsRetriever.EXTRA_SMS_MESSAGE] as String?
                    intentNew.putExtra("sms_code", smsCode.extractDigits())
                }
            }
            context.sendBroadcast(intentNew)
        }
    }

    companion object {
        fun String?.extractDigits(): String {
            // The first six consecutive digits win: "code 1234567" yields "123456", and text with
            // no such run yields an empty string.
            val pat = Pattern.compile("(\\d{6})")
            val matcher = pat.matcher(this)
            return if (matcher.find()) matcher.group(0) else ""
        }
    }
}
