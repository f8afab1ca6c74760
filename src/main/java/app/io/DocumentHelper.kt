package app.io

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceManager
import org.dravenex.szmj.MyApp

/**
 * Files in the download tree that the user granted, found by file name.
 */
object DocumentHelper {
    fun exists(path: String): Boolean = find(path)?.exists() ?: false

    fun find(path: String): DocumentFile? {
        val tree = PreferenceManager.getDefaultSharedPreferences(MyApp.appContext)
            .getString(PathUtils.KEY_DOWNLOAD_TREE, "")
        if (tree.isNullOrEmpty()) return null
        return DocumentFile.fromTreeUri(MyApp.appContext, Uri.parse(tree))?.findFile(path.substringAfterLast('/'))
    }
}
