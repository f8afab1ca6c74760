/*
 * Hosts a bookmark list for the "path" passed in the intent, and swaps in a web view when a
 * bookmark is chosen. The list fragment reports edit-mode changes back through its Listener, and
 * the activity reflects them in the title. Back first leaves edit mode, then lets a shown web page
 * go back or leave full screen, and only then uses the default behaviour. Add and remove
 * operations made inside the web view are forwarded to the list fragment, found by its tag, so the
 * list stays in step.
 */
package org.dravenex.szmj.activity

import android.os.Bundle
import android.view.MenuItem
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentTransaction
import bookmark.BookmarkEntry
import org.dravenex.szmj.R
import org.dravenex.szmj.databinding.ActivityBookmarksBinding
import org.dravenex.szmj.fragment.BookmarksFragment
import org.dravenex.szmj.fragment.WebViewFragment
import app.util.ToastHelper

class BookmarksActivity : SimpleBaseActivity(), BookmarksFragment.Listener {

    private lateinit var path: String
    private lateinit var webViewFragment: WebViewFragment
    private lateinit var bookmarksFragment: BookmarksFragment
    private lateinit var binding: ActivityBookmarksBinding
    /**
     * Mirrors the list fragment's edit mode, which onEditModeChanged reports, so onBackPressed can
     * leave edit mode before navigating.
     */
    private var editMode = false
    /**
     * The same tag is used to add the list fragment and to find it again after a web view replaces
     * it or the activity is recreated.
     */
    private val fragmentTag = "BookMarkList"

    /**
     * A missing or empty "path" extra shows an error toast and finishes the activity; the false
     * result makes onCreate skip the rest of its setup.
     */
    private fun checkPathArgument() : Boolean {
        val args = intent.extras
        path = args?.getString("path") ?: ""
        if (path.isEmpty()) {
            ToastHelper.showToast(this, "参数错误！")
            finish()
            return false
        }
        return true
    }

    private fun setupActionBar() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "书签"
        }
        window.statusBarColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, theme);
    }

    private fun setupBookmarksFragment(savedInstanceState: Bundle?) {
        // Avoid overlapping fragments.
        if (savedInstanceState != null) return
        bookmarksFragment = BookmarksFragment.newInstance(path)
        // The fragment's arguments are set to the whole intent extras, so it gets every extra the
        // activity received, including "path".
        bookmarksFragment.arguments = intent.extras

        supportFragmentManager.beginTransaction().apply {
            add(R.id.fragment_container_bookmark, bookmarksFragment, fragmentTag)
            commit()
        }
    }
    private fun updateTitle(editMode: Boolean, count: Int) {
        // For example, a count of 3 gives "已选择3个书签"; when not in edit mode the count is ignored.
        supportActionBar?.title = if (editMode) "已选择%d个书签".format(count) else "书签"
    }

    override fun onBackPressed() {
        if (editMode) {
            editMode = false
            // Looked up by tag rather than through the field, because the field is not assigned
            // when the activity was restored from saved state.
            val bookmarksFragmentByTag = supportFragmentManager.findFragmentByTag(fragmentTag) as BookmarksFragment?
            bookmarksFragmentByTag?.clearSelection()
            bookmarksFragmentByTag?.setEditMode(editMode)
            updateTitle(editMode, 0)
        }
        else {
            val allFragments = supportFragmentManager.fragments
            // The last entry in the fragment list is taken as the one on screen.
            val fragment = allFragments[allFragments.size - 1]

            if (fragment is WebViewFragment) {
                // Either step that consumes the back press returns early, so the web view fragment
                // stays on the stack.
                if (fragment.goBackInWebView()) {
                    return
                }
                if (fragment.exitFullScreen()) {
                    return
                }
            }
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityBookmarksBinding.inflate(layoutInflater)
        setContentView(binding.root)

        if (!checkPathArgument())
            return
        setupActionBar()

        setupBookmarksFragment(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow follows the same rules as the back key.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * The web view fragment replaces the list and is added to the back stack, so back pops it and
     * the list shows again.
     */
    override fun onBookmarkSelected(item: BookmarkEntry) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        webViewFragment = WebViewFragment.newInstance(item.url, item.title)
        webViewFragment.setBookmarkListener(object : WebViewFragment.Listener {
            override fun onBookmarkOperation(bookmark: BookmarkEntry, operator: String) {
                val bookmarksFragment = supportFragmentManager.findFragmentByTag(fragmentTag) as BookmarksFragment?
                 if (bookmarksFragment != null) {
                     // Only "add" and "remove" change the list. Other operator strings, or a list
                     // fragment that cannot be found, do nothing.
                     when (operator) {
                         "add" -> {
                             bookmarksFragment.addBookmark(bookmark)
                         }
                         "remove" -> {
                             bookmarksFragment.removeBookmark(bookmark)
                         }
                         else -> {
                             /* no op */
                         }
                     }
                 }

            }
        })
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        fragmentTransaction.replace(R.id.fragment_container_bookmark, webViewFragment)
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }


    /**
     * count is the number of selected bookmarks shown in the title.
     */
    override fun onEditModeChanged(editMode: Boolean, count: Int) {
        this.editMode = editMode
        updateTitle(editMode, count)
    }
}
