/*
 * Loads the channel data on the shared pool, then shows a TabFragmentForMedia in media_container.
 * Downloads are gated on storage permission and start DownloadServiceWithRemoteView2 with the
 * file's url and name. pendingDownload carries the callback across the permission dialog to
 * onRequestPermissionsResult.
 */
package org.dravenex.szmj.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import app.net.Logger
import app.styleable.ChannelManager
import app.styleable.ExecutorHolder
import download.DownloadCallback
import org.dravenex.szmj.R
import org.dravenex.szmj.fragment.TabFragmentForMedia
import org.dravenex.szmj.notification.event.DownloadInfo
import org.dravenex.szmj.notification.service.DownloadServiceWithRemoteView2
import ui.show

/**
 * The media screen: loads the current channel's data, then lists its media.
 */
class ZxyyActivity : SimpleBaseActivity(), TabFragmentForMedia.OnGetArticleListListener {

    private var pendingDownload: DownloadCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zxyy)
        title = "影音"
        // Only a fresh start loads. After recreation, the fragment the manager restores is kept.
        if (savedInstanceState == null) loadData()
    }

    private fun loadData() {
        ExecutorHolder.executor().execute {
            // error is null on success and the exception on failure. A failure also empties
            // mediaBeans, so no earlier list remains.
            val error = try {
                ChannelManager.loadData()
                null
            } catch (e: Exception) {
                Logger.e("loadData", e)
                ChannelManager.mediaBeans.clear()
                e
            }
            runOnUiThread {
                // Skips UI work when the screen closed while loading.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (error != null) show("加载数据失败：${error.message}")
                // The fragment is placed even after a failure. commitAllowingStateLoss lets this
                // happen after state was saved.
                supportFragmentManager.beginTransaction()
                    .replace(R.id.media_container, TabFragmentForMedia.newInstance(0))
                    .commitAllowingStateLoss()
            }
        }
    }

    /**
     * From Android 10 (Q) on no check is made. Below it, WRITE_EXTERNAL_STORAGE must already be
     * granted.
     */
    private fun hasStoragePermission() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun requestDownload(callback: DownloadCallback) {
        if (hasStoragePermission()) {
            callback.onDownloadReady()
            return
        }
        // A second request before the answer replaces the earlier callback, which then never runs.
        pendingDownload = callback
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_STORAGE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Answers with no pending callback are ignored. Clearing it first makes the callback run
        // once.
        val callback = pendingDownload ?: return
        pendingDownload = null
        // Empty grantResults, as when the dialog is cancelled, count as denied.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) callback.onDownloadReady() else callback.onPermissionDenied()
    }

    fun runWithStoragePermission(block: () -> Unit) {
        // Unlike requestDownload, this never asks for permission. It only shows the refusal text.
        if (hasStoragePermission()) block() else show("没有获取访问存储空间的权限，不能下载文件。")
    }

    fun downloadFile(url: String, name: String) {
        // The action and the DownloadInfo extra carry the url and name to the service.
        startService(
            Intent(this, DownloadServiceWithRemoteView2::class.java)
                .setAction("Service_Command_Start_Download")
                .putExtra("Key_Download_File_Info", DownloadInfo(url, name))
        )
    }

    companion object {
        private const val REQUEST_STORAGE = 1
    }
}
