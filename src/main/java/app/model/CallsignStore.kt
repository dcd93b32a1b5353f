/*
 * Writes an int under a fixed key in a private preferences file; apply persists it in the
 * background.
 */
package app.model

import android.content.Context

/**
 * Keeps the driver's callsign in its own preferences file as well, apart from the settings.
 */
object CallsignStore {
    private const val PREFS_NAME = "recallStore"
    private const val KEY = "recallTimeout"

    fun save(context: Context, value: Int) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(KEY, value).apply()
    }
}
