/*
 * Records in private SharedPreferences whether the user accepted the privacy notice and which
 * notice version they accepted.
 */
package com.ralvivan.ai.data

import android.content.Context
import android.content.SharedPreferences

class PrivacyHelper(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isAccepted(): Boolean {
        // Both checks must pass; raising CURRENT_VERSION to 2 makes a stored version of 1 read as
        // not accepted.
        return prefs.getBoolean(KEY_ACCEPTED, false) &&
                prefs.getInt(KEY_VERSION, 0) >= CURRENT_VERSION
    }

    fun accept() {
        // Both keys go into one edit, and apply saves them to disk in the background.
        prefs.edit()
            .putBoolean(KEY_ACCEPTED, true)
            .putInt(KEY_VERSION, CURRENT_VERSION)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "privacy_prefs"
        private const val KEY_ACCEPTED = "privacy_accepted"
        private const val KEY_VERSION = "privacy_version"
        private const val CURRENT_VERSION = 1
    }
}
