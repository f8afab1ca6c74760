/*
 * Saves one string in the app's default shared preferences; apply writes to disk in the
 * background.
 */
package ui

import androidx.preference.PreferenceManager
import org.dravenex.szmj.MyApp

object PreferenceHelper {
    fun save(key: String, value: String) {
        PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).edit().putString(key, value).apply()
    }
}
