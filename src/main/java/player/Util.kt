/*
 * Builds a user-agent string from a given name, the app's version name and the Android release,
 * for example "App/1.2 (Linux;Android 13)".
 */
package player

import android.content.Context
import android.os.Build

object Util {
    fun getUserAgent(ctx: Context, name: String): String {
        val versionName = ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        return "$name/$versionName (Linux;Android ${Build.VERSION.RELEASE})"
    }
}
