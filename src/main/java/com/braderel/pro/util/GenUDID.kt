/*
 * Builds a device id string that stays the same as long as ANDROID_ID, the OS release and the
 * model stay unchanged.
 */
package com.braderel.pro.util

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.util.UUID

class GenUDID {

    companion object {

        fun getUDID(context: Context): String {
            val androidId =
                Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // Int hashes are sign-extended to Long, so a negative hash fills the upper 32 bits
            // with ones.
            return UUID(
                androidId.hashCode().toLong(),
                Build.VERSION.RELEASE.hashCode().toLong() or Build.MODEL.hashCode().toLong()
            ).toString()
        }
    }

}
