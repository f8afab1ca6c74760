/*
 * Tests the media screen against a MockWebServer acting as the only channel. The screen fetches
 * the channel's data file, lists its media, plays a row in the player activity and starts the
 * download service for a row. settle() waits for the app's background executor so that network
 * results reach the list before the assertions run.
 */
package org.dravenex.szmj.activity

import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import app.bridge.PathCounter
import app.styleable.ChannelManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dravenex.szmj.R
import org.dravenex.szmj.helper.LocalPath
import org.dravenex.szmj.notification.event.DownloadInfo
import org.dravenex.szmj.settle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MediaScreenTest {
    private val server = MockWebServer()
    /**
     * The trailing slash matters: media URLs in the data file are relative and must resolve under
     * this path.
     */
    private val channel = server.url("/ch/").toString()

    @After
    fun tearDown() = server.shutdown()

    private fun openScreen(): ZxyyActivity {
        // One data file per test; the first item has a subtitle and the second has an empty one.
        server.enqueue(MockResponse().setBody("""{"newapp":{"appname":"a.apk"},"media":[
            {"title":"Song","subtitle":"Live","url":"media/song.mp3"},{"title":"Talk","subtitle":"","url":"media/talk.mp3"}]}"""))
        ChannelManager.channels.clear()
        // The channel list is shared static state, so it is reset to exactly this server before
        // the screen starts.
        ChannelManager.channels.add(LocalPath(channel).toPath(PathCounter(), 0))
        val activity = Robolectric.buildActivity(ZxyyActivity::class.java).setup().get()
        settle()
        return activity
    }

    private fun ZxyyActivity.row(index: Int) = findViewById<RecyclerView>(R.id.recyclerView).getChildAt(index) as ViewGroup

    @Test
    fun listsTheChannelsMediaFromItsDataFile() {
        val activity = openScreen()

        // Shows that the data file is requested relative to the channel path, not the server root.
        assertEquals("/ch/data.json", server.takeRequest().path)
        assertEquals("a.apk", ChannelManager.getData()?.newapp?.appname)
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.recyclerView).childCount)
        assertEquals("Song", activity.row(0).findViewById<TextView>(R.id.tvTitle).text)
        assertEquals("Live", activity.row(0).findViewById<TextView>(R.id.tvSubtitle).text)
    }

    @Test
    fun aFailedLoadShowsAToastAndAnEmptyList() {
        // With no channel, loading fails and the screen reports it instead of listing anything.
        ChannelManager.channels.clear()
        val activity = Robolectric.buildActivity(ZxyyActivity::class.java).setup().get()
        settle()

        assertEquals(0, activity.findViewById<RecyclerView>(R.id.recyclerView).childCount)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("加载数据失败"))
    }

    @Test
    fun tappingARowPlaysItsMediaFromTheChannel() {
        val activity = openScreen()
        activity.row(0).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        // Title and subtitle are joined with a space; the player gets this title and the relative
        // URL resolved against the channel.
        assertEquals("Song Live", intent.getStringExtra("MediaTitle"))
        val player = Robolectric.buildActivity(PlayerZxMediaActivity::class.java, intent).setup().get()
        val video = player.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VideoView
        assertEquals(channel + "media/song.mp3", shadowOf(video).videoURIString)
        assertEquals("Song Live", player.title)
    }

    @Test
    fun downloadStartsTheServiceWithTheItemsUrlAndName() {
        val activity = openScreen()
        activity.row(0).findViewById<TextView>(R.id.btnDownload).performClick()

        val intent = shadowOf(activity).nextStartedService
        assertEquals("Service_Command_Start_Download", intent.action)
        // The download name joins title and subtitle with an underscore and keeps the media file's
        // extension.
        assertEquals(DownloadInfo(channel + "media/song.mp3", "Song_Live.mp3"), intent.getParcelableExtra<DownloadInfo>("Key_Download_File_Info"))

        // Clearing the channels after the list is built makes the channel lookup at download time
        // fail, which shows an error toast.
        ChannelManager.channels.clear()
        activity.row(1).findViewById<TextView>(R.id.btnDownload).performClick()
        assertEquals("通道意外出现错误！", ShadowToast.getTextOfLatestToast())
    }
}
