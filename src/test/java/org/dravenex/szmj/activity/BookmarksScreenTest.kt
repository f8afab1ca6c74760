/*
 * Drives the bookmark screen under Robolectric. Bookmarks are stored through the app's database
 * handler, and the activity is opened with a path extra. The list fragment, options menu and back
 * key are then called directly. Helpers read the laid-out rows as text and pick menu items by
 * title, so the assertions see what a user would.
 */
package org.dravenex.szmj.activity

import android.content.Intent
import android.os.Looper
import android.view.Window
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import bookmark.BookmarkEntry
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.fragment.WebViewFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookmarksScreenTest {
    private val path = "http://127.0.0.1:8000/"

    private fun open(vararg titles: String): BookmarksActivity {
        titles.forEach { MyApp.dbHandler.addBookmark(path, BookmarkEntry("http://site/$it", it)) }
        // A bookmark under a different path is added so the list must show only the entries stored
        // for the path passed in the intent.
        MyApp.dbHandler.addBookmark("http://other/", BookmarkEntry("http://site/x", "Other path"))
        val intent = Intent(RuntimeEnvironment.getApplication(), BookmarksActivity::class.java).putExtra("path", path)
        return Robolectric.buildActivity(BookmarksActivity::class.java, intent).setup().get()
    }

    private fun BookmarksActivity.list() = supportFragmentManager.findFragmentByTag("BookMarkList")!!.view as ListView

    /**
     * Reads only child views already laid out, so each row must be a TextView and the list must be
     * attached, which setup() provides.
     */
    private fun BookmarksActivity.rows() = list().let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).text.toString() } }

    /** Selects an options-menu item by its title, as the window's panel does. */
    private fun BookmarksActivity.select(title: String) {
        val menu = RoboMenu(this)
        onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
        onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
        // The panel is created, then prepared, then the first visible item with the matching title
        // is selected, in the order a real window uses; preparing may hide items, so visibility is
        // checked.
        onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, (0 until menu.size()).map { menu.getItem(it) }.first { it.isVisible && it.title == title })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensABookmarkAndAddsTheNextPageFromIt() {
        val activity = open("One")
        assertEquals("书签", activity.supportActionBar!!.title)
        assertEquals(listOf("One"), activity.rows())

        shadowOf(activity.list()).performItemClick(0)
        shadowOf(Looper.getMainLooper()).idle()
        val page = findWebView((activity.supportFragmentManager.fragments.last() as WebViewFragment).view!!)!!
        assertEquals("http://site/One", shadowOf(page).lastLoadedUrl)
        // The shadow web view keeps no history of its own, so entries are pushed by hand to give
        // the page something to go back to.
        shadowOf(page).pushEntryToHistory("http://site/One")
        page.loadUrl("http://site/Two")
        shadowOf(page).pushEntryToHistory("http://site/Two")
        activity.select("收藏")
        assertTrue(MyApp.dbHandler.hasBookmark(path, "http://site/Two"))

        // The first back goes back inside the web page; the second closes the page fragment and
        // returns to the refreshed list, which now holds the new bookmark.
        activity.onBackPressed()
        assertEquals(1, shadowOf(page).goBackInvocations)
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("One", "http://site/Two"), activity.rows())
    }

    private fun findWebView(view: android.view.View): WebView? = when (view) {
        is WebView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun withoutAPathItShowsAToastAndFinishes() {
        val activity = Robolectric.buildActivity(BookmarksActivity::class.java).setup().get()
        assertEquals("参数错误！", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editModeSelectsCountsAndDeletes() {
        val activity = open("A", "B", "C")
        val list = activity.list()
        // A long click enters edit mode and selects row 0; the later plain click on row 2 adds it,
        // giving the count of 2 in the title.
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        shadowOf(list).performItemClick(2)
        assertEquals("已选择2个书签", activity.supportActionBar!!.title)

        activity.select("删除")
        assertEquals(listOf("B"), activity.rows())
        assertEquals(listOf("B"), MyApp.dbHandler.getBookmarks(path).map { it.title })

        // In edit mode, back only leaves edit mode and restores the normal title; it does not
        // finish the screen.
        activity.onBackPressed()
        assertEquals("书签", activity.supportActionBar!!.title)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backLeavesEditModeAfterTheScreenIsRecreated() {
        open("A")
        val intent = Intent(RuntimeEnvironment.getApplication(), BookmarksActivity::class.java).putExtra("path", path)
        // recreate() replaces the activity instance, so this checks that back handling for edit
        // mode still works on the new instance.
        val activity = Robolectric.buildActivity(BookmarksActivity::class.java, intent).setup().recreate().get()
        val list = activity.list()
        list.onItemLongClickListener.onItemLongClick(list, list.getChildAt(0), 0, 0)
        assertEquals("已选择1个书签", activity.supportActionBar!!.title)

        activity.onBackPressed()
        assertEquals("书签", activity.supportActionBar!!.title)
    }
}
