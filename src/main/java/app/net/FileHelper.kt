/*
 * File and url helpers. isReady applies ensureDirectory to the app's download folder and never
 * reads ctx.
 */
package app.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.io.StoragePaths
import java.io.File
import java.util.Locale
import org.dravenex.szmj.MyApp

object FileHelper {
    fun displayName(path: String): String = path.substringAfterLast('/')

    fun defaultFileName(url: String): String = fileNameFromUrl(url)

    fun fileNameFromUrl(url: String): String = Uri.parse(url).path?.substringAfterLast('/') ?: ""

    /**
     * done 512 of total 2048 gives 512*100.0/2048 = "25.0%". Locale.US keeps the dot as the
     * decimal mark.
     */
    fun progressText(done: Long, total: Long): String = String.format(Locale.US, "%.1f%%", done * 100.0 / total)

    fun loadBitmap(resId: Int): Bitmap = BitmapFactory.decodeResource(MyApp.appContext.resources, resId)

    fun isReady(ctx: Context): Boolean = ensureDirectory(StoragePaths.base())

    /**
     * An existing directory passes at once. Otherwise mkdirs must succeed, so a plain file at path
     * gives false.
     */
    fun ensureDirectory(path: String): Boolean = File(path).let { it.isDirectory || it.mkdirs() }
}
