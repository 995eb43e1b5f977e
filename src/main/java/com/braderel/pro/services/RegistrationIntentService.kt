package com.braderel.pro.services

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.AppConstants
import org.koin.android.ext.android.get
import timber.log.Timber

/**
 * Gets the push token from Firebase Messaging and broadcasts it locally as "registrationComplete"
 * with the extra "device_token" (SplashActivity listens for it). Started with
 * startForegroundService on O+, so it runs in the foreground until the work is done; an
 * IntentService stops itself after onHandleIntent.
 */
@Suppress("DEPRECATION")
class RegistrationIntentService : IntentService("RegistrationIntentService") {

    override fun onHandleIntent(intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
            startForeground(
                NOTIFICATION_ID,
                NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .build()
            )
        }
        try {
            val token = Tasks.await(FirebaseMessaging.getInstance().token)
            // What SplashPresenter and LoginRepository read: the token, and the flag that one was received
            // (SplashActivity's receiver takes a broadcast token only once the flag is set).
            get<PreferencesHelper>().run {
                saveText(AppConstants.CONST_DEVICE_TOKEN, token)
                setPref(AppConstants.CONST_IS_TOKEN_RECEIVED, true)
            }
            LocalBroadcastManager.getInstance(this)
                .sendBroadcast(Intent("registrationComplete").putExtra("device_token", token))
        } catch (e: Exception) {
            Timber.e(e, "Push token registration failed")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) stopForeground(true)
    }

    companion object {
        private const val CHANNEL_ID = "registration"
        private const val NOTIFICATION_ID = 1001
    }
}
