/*
 * Maps app-relative paths into the external download folder and opens files there.
 * usesDocumentTree reports whether a tree uri is stored under KEY_DOWNLOAD_TREE.
 */
package app.io

import androidx.preference.PreferenceManager
import app.net.FileHelper
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import org.dravenex.szmj.MyApp

object PathUtils {
    const val KEY_DOWNLOAD_TREE = "download_tree_uri"

    /**
     * An absolute path stays; any other is taken within the app's download folder on external storage.
     */
    fun toStoragePath(p: String): String = if (p.startsWith("/")) p else StoragePaths.base() + p

    /**
     * True only when the parent folder already exists or mkdirs creates it. A path with no parent
     * gives false.
     */
    fun canCreate(p: String): Boolean = File(toStoragePath(p)).parentFile?.let { FileHelper.ensureDirectory(it.path) } ?: false

    /**
     * append keeps any existing bytes. An IOException, including FileNotFoundException for a
     * missing folder, yields null.
     */
    fun openOutput(p: String, append: Boolean): OutputStream? = try {
        FileOutputStream(File(toStoragePath(p)), append)
    } catch (e: IOException) {
        null
    }

    fun usesDocumentTree(): Boolean =
        !PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getString(KEY_DOWNLOAD_TREE, "").isNullOrEmpty()
}
