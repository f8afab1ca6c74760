/*
 * Reads the encrypt_enabled switch from the default preferences, false when it is unset.
 */
package app.config

import androidx.preference.PreferenceManager
import org.dravenex.szmj.MyApp

object ConfigManager {
    fun isEncryptEnabled(): Boolean =
        PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getBoolean("encrypt_enabled", false)
}
