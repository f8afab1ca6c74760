/*
 * Tests the download service against a MockWebServer. Downloads start from a service intent, and
 * results come back as parcelable events on a local broadcast. Pause, resume and status commands
 * are broadcasts carrying a command id and a DownloadInfo. Throttled bodies keep a download
 * running long enough to pause it. settle() waits for the executor to go idle before files,
 * notifications and toasts are checked.
 */
package org.dravenex.szmj.notification

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.bridge.PathCounter
import app.io.StoragePaths
import app.styleable.ChannelManager
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.dravenex.szmj.helper.LocalPath
import org.dravenex.szmj.notification.event.DownloadEvent
import org.dravenex.szmj.notification.event.DownloadInfo
import org.dravenex.szmj.notification.event.FailureEvent
import org.dravenex.szmj.notification.event.SuccessEvent
import org.dravenex.szmj.notification.service.DownloadServiceWithRemoteView2
import org.dravenex.szmj.settle
import org.dravenex.szmj.waitFor
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val server = MockWebServer()
    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val events = mutableListOf<DownloadEvent>()
    /**
     * Byte values cycle every 251, so the content changes along the file and a chunk written at
     * the wrong offset fails the array comparison.
     */
    private val bytes = ByteArray(40_000) { (it % 251).toByte() }

    init {
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Only broadcasts with command id 305 are kept; they carry the DownloadEvent whose
                // subclass tells success from failure.
                if (intent.getIntExtra("Param_Extra_Command_Id", -1) == 305) events.add(intent.getParcelableExtra("Param_Extra_Parcelable")!!)
            }
        }, IntentFilter("Service_Broadcast_Action"))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun start(info: DownloadInfo?) {
        val intent = Intent(app, DownloadServiceWithRemoteView2::class.java).setAction("Service_Command_Start_Download")
        if (info != null) intent.putExtra("Key_Download_File_Info", info)
        // Each call builds a new service instance, creates it and delivers one start command.
        Robolectric.buildService(DownloadServiceWithRemoteView2::class.java, intent).create().startCommand(0, 1)
    }

    private fun command(id: Int, info: DownloadInfo, action: String = "Notification_Broadcast_Action") {
        // Sent as a global broadcast; most commands use the notification action, while the status
        // query uses the UI action.
        app.sendBroadcast(Intent(action).putExtra("Param_Extra_Command_Id", id).putExtra("Param_Extra_Parcelable", info))
    }

    private fun slowBody(from: Int = 0) = MockResponse().setBody(Buffer().write(bytes, from, bytes.size - from))
        .throttleBody(2048, 100, TimeUnit.MILLISECONDS)

    @Test
    fun downloadsTheFileUnderItsContentDispositionName() {
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)).setHeader("Content-Disposition", "attachment; filename=\"clip.mp4\""))
        val url = server.url("/media/x.bin").toString()
        start(DownloadInfo(url, ""))
        settle()

        // The info's name is empty, so the file takes its name from the Content-Disposition
        // header.
        val file = File(StoragePaths.base() + "clip.mp4")
        assertArrayEquals(bytes, file.readBytes())
        // Notifications are keyed by the URL's hash code.
        val done = notifications.getNotification(url.hashCode())
        assertEquals("clip.mp4", done.extras.getString("android.title"))
        // 40,000 / 1024 = 39.06, shown with one decimal as 39.1KB.
        assertEquals("下载完成 · 39.1KB", done.extras.getString("android.text"))
        assertEquals(file.path, (events.last() as SuccessEvent).info.fileName)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("成功下载"))
    }

    @Test
    fun failuresReportInAToastAndTheNotification() {
        // A start without a DownloadInfo is rejected at once with a toast; an empty URL is
        // rejected without any request being made.
        start(null)
        assertEquals("错误：下载参数错误!", ShadowToast.getTextOfLatestToast())
        start(DownloadInfo("", "a.bin"))
        settle()
        assertEquals(0, server.requestCount)

        server.enqueue(MockResponse().setResponseCode(404))
        val url = server.url("/missing.bin").toString()
        start(DownloadInfo(url, "a.bin"))
        settle()

        // A non-success HTTP code becomes the failure reason, which is reused in the event and in
        // the notification text.
        assertEquals("Http错误码: 404", (events.last() as FailureEvent).reason)
        assertEquals("下载失败...", ShadowToast.getTextOfLatestToast())
        assertEquals("失败详情：Http错误码: 404", notifications.getNotification(url.hashCode()).extras.getString("android.text"))
    }

    @Test
    fun pauseStopsWritingAndTheNotificationResumesWithRange() {
        // The channel's data file names the downloaded file as the app package, so this test
        // covers resuming in that case.
        server.enqueue(MockResponse().setBody("""{"newapp":{"appname":"big.bin"}}"""))
        ChannelManager.channels.clear()
        ChannelManager.channels.add(LocalPath(server.url("/").toString()).toPath(PathCounter(), 0))
        ChannelManager.loadData() // a resumed app package keeps its part
        server.enqueue(slowBody())
        val url = server.url("/big.bin").toString()
        val info = DownloadInfo(url, "big.bin")
        val file = File(StoragePaths.base() + "big.bin")
        start(info)
        // Waits until at least two throttled chunks are on disk before pausing.
        waitFor { file.length() >= 4096 }
        command(256, info)
        settle()
        val written = file.length().toInt()
        assertTrue(written < bytes.size)

        // The resumed request must send a Range starting at the written length, and the server
        // answers 206 with only the remaining bytes.
        server.enqueue(slowBody(written).setResponseCode(206))
        val resume = notifications.getNotification(url.hashCode()).contentIntent
        assertEquals(257, shadowOf(resume).savedIntent.getIntExtra("Param_Extra_Command_Id", -1))
        resume.send()
        settle()

        // The first two requests are the data file and the paused download; the third is the
        // resume.
        server.takeRequest()
        server.takeRequest()
        assertEquals("bytes=$written-", server.takeRequest(1, TimeUnit.SECONDS)?.getHeader("Range"))
        assertArrayEquals(bytes, file.readBytes())
    }

    @Test
    fun eachPausedDownloadResumesItselfAndAWholeAnswerIsWrittenAnew() {
        val infos = listOf("a.bin", "b.bin").map { DownloadInfo(server.url("/$it").toString(), it) }
        val service = Robolectric.buildService(DownloadServiceWithRemoteView2::class.java).create()
        // Every receiver the service registers on the application is registered as not exported.
        assertTrue(shadowOf(app).registeredReceivers.all { it.flags and Context.RECEIVER_NOT_EXPORTED != 0 })
        infos.forEach {
            server.enqueue(slowBody())
            service.withIntent(Intent("Service_Command_Start_Download").putExtra("Key_Download_File_Info", it)).startCommand(0, 1)
        }
        waitFor { server.requestCount == 2 }
        // Both downloads are paused; resuming only the first, with a whole 200 body, must rewrite
        // its file from the start.
        infos.forEach { command(256, it) }
        settle()

        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        notifications.getNotification(infos[0].url.hashCode()).contentIntent.send()
        settle()
        assertArrayEquals(bytes, File(StoragePaths.base() + "a.bin").readBytes())
    }

    @Test
    fun theStatusQueryCountsDownloadsNotPaused() {
        val counts = mutableListOf<Int>()
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.getIntExtra("Param_Extra_Command_Id", -1) == 304) counts.add(intent.getIntExtra("Param_Extra_Int", -1))
            }
        }, IntentFilter("Service_Broadcast_Action"))
        server.enqueue(slowBody())
        val info = DownloadInfo(server.url("/big.bin").toString(), "q.bin")
        start(info)
        waitFor { server.requestCount > 0 }
        // The status query (352) is answered with command id 304 and the number of downloads not
        // paused: 1 while running, then 0 after the pause (256).
        command(352, info, "UI_Broadcast_Action")
        command(256, info)
        command(352, info, "UI_Broadcast_Action")
        settle()

        assertEquals(listOf(1, 0), counts)
    }
}
