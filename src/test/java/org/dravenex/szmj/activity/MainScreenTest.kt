/*
 * Exercises the main activity's web view hooks by calling its WebChromeClient directly: progress,
 * page titles, full-screen video and the options menu. JUnit makes a new test object per method,
 * so the fields build a fresh activity for each test. Work the activity posts to the main looper
 * is drained with idle() before results are checked.
 */
package org.dravenex.szmj.activity

import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val chrome = shadowOf(webView).webChromeClient
    private val bar get() = activity.supportActionBar!!

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun progressShowsTheBarAndTitlesShowOncePerPage() {
        val progressBar = activity.findViewById<View>(R.id.progressBar)
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        // The progress value is also kept on the activity's index field.
        assertEquals(40, activity.index)

        chrome.onReceivedTitle(webView, "Page one")
        // A second title for the same page is ignored, so the action bar keeps the first one.
        chrome.onReceivedTitle(webView, "Page one again")
        idle()
        assertEquals("Page one", bar.title)
        assertEquals("SZMJ", bar.subtitle)

        chrome.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)
        // After loading finishes, a null title shows the text that served as subtitle and removes
        // the subtitle.
        chrome.onReceivedTitle(webView, null)
        idle()
        assertEquals("SZMJ", bar.title)
        assertNull(bar.subtitle)
    }

    @Test
    fun aFinishedLoadCancelsThePendingHomePage() {
        // Unlike setup(), this skips postCreate and visible and does not idle, so the home page
        // load is still pending when progress reaches 100; the finished load must cancel it.
        val pending = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        val web = pending.findViewById<WebView>(R.id.webView)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        idle()
        assertNull(shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun fullScreenVideoFillsTheVideoLayoutAndBackLeavesIt() {
        var hidden = false
        val video = View(activity)
        // The callback records when the activity tells the web content that full screen was left.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        val videoLayout = activity.findViewById<android.view.ViewGroup>(R.id.videoLayout)
        assertEquals(video, videoLayout.getChildAt(0))
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.nonVideoLayout).visibility)

        // While a custom view is shown, back leaves full screen instead of finishing.
        activity.onBackPressed()
        assertTrue(hidden)
        assertEquals(0, videoLayout.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.nonVideoLayout).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun theMenuOpensBookmarksForTheChannelAndTheMediaScreen() {
        val menu = RoboMenu(activity)
        activity.onCreateOptionsMenu(menu)
        activity.onOptionsItemSelected(menu.getItem(0))
        val bookmarks = shadowOf(activity).nextStartedActivity
        assertEquals(BookmarksActivity::class.java.name, bookmarks.component?.className)
        assertEquals("http://127.0.0.1:8000/", bookmarks.getStringExtra("path"))

        activity.onOptionsItemSelected(menu.getItem(1))
        assertEquals(ZxyyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // Idling lets the posted home page load run, so the web view has a URL to bookmark.
        idle()
        val page = webView.url!!
        val bookmark = menu.getItem(2)
        // The bookmark item's title is set in onPrepareOptionsMenu from whether the current page
        // is saved under the channel, so the menu is prepared again before each check.
        activity.onPrepareOptionsMenu(menu)
        assertEquals("收藏", bookmark.title)
        activity.onOptionsItemSelected(bookmark)
        assertEquals(page, MyApp.dbHandler.getBookmarks("http://127.0.0.1:8000/").single().url)
        activity.onPrepareOptionsMenu(menu)
        assertEquals("取消收藏", bookmark.title)
        activity.onOptionsItemSelected(bookmark)
        assertFalse(MyApp.dbHandler.hasBookmark("http://127.0.0.1:8000/", page))
    }
}
