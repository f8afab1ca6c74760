/*
 * Told once storage access is settled: either ready to download or denied.
 */
package download

interface DownloadCallback {
    fun onDownloadReady()

    fun onPermissionDenied()
}
