/*
 * Shows the current channel in a WebView and offers bookmark, media and bookmark-list menus.
 * onCreate defers the first load through the handler. MainActivityChromeClient writes progress and
 * titles into index, articleTitle and titleSet, and at 100 it cancels the pending load and clears
 * titleSet. dispatchTitle then posts at most one title update until the next completed load. The
 * last opened url lives in the ViewModel, so a recreated activity reopens it instead of the
 * channel home.
 */
package org.dravenex.szmj.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.lifecycle.ViewModelLazy
import app.styleable.ChannelManager
import bookmark.BookmarkEntry
import kotlin.jvm.internal.Ref
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R
import org.dravenex.szmj.databinding.ActivityMainBinding
import web.PageRequest

class MainActivity : SimpleBaseActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var chromeClient: MainActivityChromeClient
    /**
     * Resolved from this activity's ViewModelStore through the producer objects, so it outlives
     * configuration changes.
     */
    private val viewModel by ViewModelLazy(MainActivityViewModel::class, MainActivityViewModelStoreProducer(this), MainActivityViewModelFactoryProducer)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so the chrome client can remove the first load if it has not run yet.
     */
    private var pendingLoad: Runnable? = null

    /**
     * Last loading progress reported by the chrome client, 0 to 100.
     */
    var index = 0
    /**
     * True from the first title dispatch until loading reaches 100.
     */
    var titleSet = false
    var articleTitle = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.app_name)

        binding.webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView.
        binding.webView.webViewClient = WebViewClient()
        chromeClient = MainActivityChromeClient(ProgressBar(this), this, binding.nonVideoLayout, binding.videoLayout, binding.webView)
        binding.webView.webChromeClient = chromeClient

        // After recreation this reopens the saved url. A fresh ViewModel holds "", so the page
        // falls back to the channel url, which is itself "" when there are no channels.
        val home = viewModel.pageUrl.ifEmpty { ChannelManager.getChannel() }
        // Posted rather than run directly, so the load happens after onCreate returns.
        pendingLoad = Runnable(MainActivityOpenPageAction(this, home)).also { handler.post(it) }
    }

    fun openPage(request: PageRequest) {
        // Saved before loading so a recreated activity reopens this page.
        viewModel.pageUrl = request.url
        binding.webView.loadUrl(request.url)
    }

    private fun cancelPendingLoad() {
        pendingLoad?.let { handler.removeCallbacks(it) }
        pendingLoad = null
    }

    /**
     * Posts the page title once per page.
     */
    private fun dispatchTitle() {
        if (titleSet) return
        titleSet = true
        // Copies of articleTitle and the app name are taken now, and the posted action reads these
        // copies later on the main thread.
        val title = Ref.ObjectRef<String>().apply { element = articleTitle }
        val parent = Ref.ObjectRef<String>().apply { element = getString(R.string.app_name) }
        // A non-empty title shows as title with the app name as subtitle. An empty one goes to
        // showPlain, so the app name alone is shown with no subtitle.
        handler.post(Runnable(MainActivityTitleAction(articleTitle.isNotEmpty(), this, title, parent)))
    }

    fun showTitled(title: String, parent: String) {
        supportActionBar?.title = title
        supportActionBar?.subtitle = parent
    }

    fun showPlain(title: String, parent: String) {
        supportActionBar?.title = title.ifEmpty { parent }
        supportActionBar?.subtitle = null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, MENU_BOOKMARKS, Menu.NONE, "书签")
        menu.add(Menu.NONE, MENU_MEDIA, Menu.NONE, "影音")
        menu.add(Menu.NONE, MENU_BOOKMARK, Menu.NONE, "收藏")
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val url = binding.webView.url ?: ""
        // Reads 取消收藏 when the shown url is already stored for the current channel, else 收藏. Before
        // any page loads, "" is checked.
        menu.findItem(MENU_BOOKMARK)?.title = if (MyApp.dbHandler.hasBookmark(ChannelManager.getChannel(), url)) "取消收藏" else "收藏"
        return super.onPrepareOptionsMenu(menu)
    }

    /** Adds the shown page to the current channel's bookmarks, or removes it. */
    private fun toggleBookmark() {
        // Does nothing until the WebView has a url.
        val url = binding.webView.url ?: return
        // A null or empty page title falls back to the url.
        MyApp.dbHandler.toggleBookmark(ChannelManager.getChannel(), BookmarkEntry(url, binding.webView.title?.ifEmpty { null } ?: url))
        // Rebuilds the menu so the bookmark item's title flips.
        invalidateOptionsMenu()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The channel url goes in as "path", the same key under which bookmarks are stored.
            MENU_BOOKMARKS -> startActivity(Intent(this, BookmarksActivity::class.java).putExtra("path", ChannelManager.getChannel()))
            MENU_MEDIA -> startActivity(Intent(this, ZxyyActivity::class.java))
            MENU_BOOKMARK -> toggleBookmark()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onBackPressed() {
        // The chrome client is asked first, and true stops here. Then web history is tried, and
        // only then does the default back run.
        if (chromeClient.onBackPressed()) return
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return
        }
        super.onBackPressed()
    }

    companion object {
        private const val MENU_BOOKMARKS = 1
        private const val MENU_MEDIA = 2
        private const val MENU_BOOKMARK = 3

        /**
         * Companion bridges that let the chrome client reach this activity's private members.
         */
        fun getTag(activity: MainActivity): String = activity.javaClass.simpleName

        fun getBinding(activity: MainActivity): ActivityMainBinding = activity.binding

        fun callCancelPendingLoad(activity: MainActivity) = activity.cancelPendingLoad()

        fun callDispatchTitle(activity: MainActivity) = activity.dispatchTitle()
    }
}
