/*
 * Wraps a private SharedPreferences file. Flags saved with setPref are stored as the strings "1"
 * and "0" and are read with isPrefEnabled, while getBoolean reads only real boolean entries.
 * Writes are committed synchronously. The class is also a coroutine scope on the IO dispatcher
 * with its own Job.
 */
package com.braderel.pro.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

open class PreferencesHelper(context: Context) : CoroutineScope {
    private val job = Job()
    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
    /**
     * One editor is shared by all writes. A removal made by removeKey is written only when this
     * editor is next committed, by saveText, by setPref or by the caller.
     */
    private val prefsEditor: SharedPreferences.Editor = prefs.edit()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    fun saveText(key: String?, text: String?) {
        // commit writes to disk on the calling thread before it returns.
        prefsEditor.putString(key, text).commit()
    }

    fun getText(key: String?): String {
        return prefs.getString(key, "").toString()
    }

    fun getText(key: String?, default: String): String {
        return prefs.getString(key, default).toString()
    }

    fun isPrefEnabled(key: String): Boolean {
        // Any value other than "1", including a missing key, reads as disabled.
        val pref = prefs.getString(key, PREF_STATE_DISABLED).toString()
        return pref == PREF_STATE_ENABLED
    }

    fun getBoolean(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    fun removeKey(key: String): SharedPreferences.Editor {
        return prefsEditor.remove(key)
    }

    fun setPref(key: String, enabled: Boolean) {
        val state = if (enabled) PREF_STATE_ENABLED else PREF_STATE_DISABLED
        prefsEditor.putString(key, state).commit()
    }

    companion object {
        const val PREF_FILE_NAME: String = "preferences"
        const val PREF_STATE_ENABLED: String = "1"
        const val PREF_STATE_DISABLED: String = "0"
    }
}
