/*
 * Returns the app's private internal files directory for a Context.
 */
package util

import android.content.Context
import java.io.File

object FileUtils {
    fun getAppDir(ctx: Context): File = ctx.filesDir
}
