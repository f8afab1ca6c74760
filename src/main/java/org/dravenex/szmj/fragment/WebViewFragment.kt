/*
 * Shows one web page and lets the user bookmark or unbookmark whichever page it currently shows.
 * The URL and title come from the arguments, the bookmark path from the hosting activity's intent,
 * and the menu title is recomputed from the database each time the menu is invalidated. A
 * VideoWebChromeClient swaps the page for a full-screen video layer, and the activity can route a
 * back press through exitFullScreen and goBackInWebView.
 */
package org.dravenex.szmj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import bookmark.BookmarkEntry
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.extend.VideoEnabledWebView
import video.VideoWebChromeClient

/**
 * A bookmarked page; its menu item adds or removes the page's bookmark of the activity's path.
 */
class WebViewFragment : Fragment() {

    interface Listener {
        fun onBookmarkOperation(bookmark: BookmarkEntry, operator: String)
    }

    companion object {
        private const val MENU_BOOKMARK = 2

        fun newInstance(url: String, title: String) = WebViewFragment().apply {
            arguments = Bundle().apply {
                putString("url", url)
                putString("title", title)
            }
        }
    }

    private var listener: Listener? = null
    private var webView: VideoEnabledWebView? = null
    private var chromeClient: VideoWebChromeClient? = null
    /**
     * Taken from the activity's intent extra "path", not the arguments, so it is "" when detached
     * or when the extra is absent.
     */
    private val path get() = activity?.intent?.getStringExtra("path") ?: ""
    private val bookmark get() = BookmarkEntry(arguments?.getString("url") ?: "", arguments?.getString("title") ?: "")

    fun setBookmarkListener(listener: Listener) {
        this.listener = listener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val web = VideoEnabledWebView(context)
        // The page sits in its own FrameLayout so the chrome client can hide it as a whole, while
        // videoLayout, added later and so drawn above it, shows the video.
        val page = FrameLayout(context).apply { addView(web) }
        val videoLayout = RelativeLayout(context).apply { visibility = View.INVISIBLE }
        web.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        web.webViewClient = WebViewClient()
        chromeClient = VideoWebChromeClient(page, videoLayout, ProgressBar(context), web)
        web.webChromeClient = chromeClient
        web.loadUrl(bookmark.url)
        webView = web
        return FrameLayout(context).apply {
            addView(page)
            addView(videoLayout)
        }
    }

    override fun onDestroyView() {
        webView = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, "收藏").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Recomputed on each menu invalidation, so the title follows the page now shown rather
        // than the one first loaded.
        menu.findItem(MENU_BOOKMARK)?.title = if (MyApp.dbHandler.hasBookmark(path, currentPage().url)) "取消收藏" else "收藏"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_BOOKMARK) return super.onOptionsItemSelected(item)
        val entry = currentPage()
        // A true result from toggleBookmark is reported as "add", false as "remove"; invalidating
        // afterwards flips the menu title.
        val operator = if (MyApp.dbHandler.toggleBookmark(path, entry)) "add" else "remove"
        listener?.onBookmarkOperation(entry, operator)
        activity?.invalidateOptionsMenu()
        return true
    }

    /**
     * The WebView's current URL and title win, and the arguments fill in when the view is gone or
     * the page has no title yet; after following a link, the new page is the one bookmarked.
     */
    private fun currentPage() = BookmarkEntry(webView?.url ?: bookmark.url, webView?.title?.ifEmpty { null } ?: bookmark.title)

    /**
     * Goes back in the page's history; false when there is none.
     */
    fun goBackInWebView(): Boolean {
        val web = webView ?: return false
        if (!web.canGoBack()) return false
        web.goBack()
        return true
    }

    /**
     * Also false before onCreateView has created the client.
     */
    fun exitFullScreen(): Boolean = chromeClient?.onBackPressed() ?: false
}
