/*
 * Shows toasts, long unless told otherwise, and formats byte counts and speeds.
 */
package app.util

import android.content.Context
import android.widget.Toast
import java.util.Locale

object ToastHelper {
    fun showToast(ctx: Context, msg: String, long: Boolean = true) {
        Toast.makeText(ctx, msg, if (long) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun formatSize(bytes: Long): String {
        val units = arrayOf("B", "KB", "MB", "GB")
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit is GB: 1536 gives "1.5KB", and
        // larger amounts stay in GB.
        while (value >= 1024 && unit < units.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.1f%s", value, units[unit])
    }

    /**
     * 2048 gives "2.0KB/s".
     */
    fun formatSpeed(bytesPerSec: Long): String = formatSize(bytesPerSec) + "/s"
}
