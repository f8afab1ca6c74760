/*
 * Checks whether a path exists after mapping it through PathUtils.toStoragePath.
 */
package app.io

import java.io.File

object FileOps {
    fun exists(path: String): Boolean = File(PathUtils.toStoragePath(path)).exists()
}
