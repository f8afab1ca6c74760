/*
 * Lists the bookmarks stored for one path and lets the user open or delete them. The path comes
 * from the arguments, the list is loaded from the database handler in onCreate, and a ListView
 * built in code shows each title, or its URL when the title is empty. A long press enters edit
 * mode; taps then toggle positions in selected, the delete item removes them from the database and
 * the list, and each change reaches the hosting activity through Listener.
 */
package org.dravenex.szmj.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import bookmark.BookmarkEntry
import org.dravenex.szmj.MyApp

/**
 * The path's bookmarks: a tap opens one, a long press enters edit mode, where taps select and the
 * menu action deletes the selected.
 */
class BookmarksFragment : Fragment() {

    /**
     * The hosting activity implements this; onCreate picks it up by a safe cast, so an activity
     * that does not implement it gets no callbacks.
     */
    interface Listener {
        fun onBookmarkSelected(item: BookmarkEntry)

        fun onEditModeChanged(editMode: Boolean, count: Int)
    }

    companion object {
        private const val MENU_DELETE = 1

        fun newInstance(path: String) = BookmarksFragment().apply {
            arguments = Bundle().apply { putString("path", path) }
        }
    }

    /**
     * Read from the arguments on each access, "" when newInstance was not used.
     */
    private val path get() = arguments?.getString("path") ?: ""
    private var bookmarks = mutableListOf<BookmarkEntry>()
    /**
     * Holds positions in bookmarks, not entries, so positions go stale whenever the list shrinks.
     */
    private val selected = mutableSetOf<Int>()
    private var editMode = false
    private var listView: ListView? = null
    private var listener: Listener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        bookmarks = MyApp.dbHandler.getBookmarks(path)
        listener = activity as? Listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ListView(requireContext()).apply {
            choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
            setOnItemClickListener { _, _, position, _ ->
                if (editMode) toggle(position) else listener?.onBookmarkSelected(bookmarks[position])
            }
            // Returning true consumes the long press so the item click does not also fire and
            // toggle the item straight back.
            setOnItemLongClickListener { _, _, position, _ ->
                if (!editMode) setEditMode(true)
                toggle(position)
                true
            }
            // Set before refresh, which works only through listView.
            listView = this
            refresh()
        }

    override fun onDestroyView() {
        listView = null
        super.onDestroyView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.add(Menu.NONE, MENU_DELETE, Menu.NONE, "删除").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        menu.findItem(MENU_DELETE)?.isVisible = editMode
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != MENU_DELETE) return super.onOptionsItemSelected(item)
        // Entries are looked up by position before anything is removed, since removal shifts later
        // positions; with selected {1, 3}, removing index 1 first would make 3 point at what was
        // index 4.
        selected.map { bookmarks[it] }.forEach {
            MyApp.dbHandler.removeBookmark(path, it.url)
            bookmarks.remove(it)
        }
        clearSelection()
        refresh()
        // Edit mode stays on after deleting; only the reported count drops to 0.
        listener?.onEditModeChanged(editMode, 0)
        return true
    }

    private fun toggle(position: Int) {
        // remove returns false when the position was not selected, so one call flips it: toggling
        // 2 in {2} leaves {}, toggling 5 adds it.
        if (!selected.remove(position)) selected.add(position)
        listView?.setItemChecked(position, position in selected)
        listener?.onEditModeChanged(editMode, selected.size)
    }

    private fun refresh() {
        // A new adapter on every call; the checks for selected positions are set again on it
        // afterwards.
        listView?.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_activated_1, bookmarks.map { it.title.ifEmpty { it.url } })
        selected.forEach { listView?.setItemChecked(it, true) }
    }

    fun clearSelection() {
        selected.clear()
        listView?.clearChoices()
        listView?.requestLayout()
    }

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
        activity?.invalidateOptionsMenu()
        listener?.onEditModeChanged(editMode, selected.size)
    }

    fun addBookmark(bookmark: BookmarkEntry) {
        // A bookmark whose URL is already listed is not added again, but the list is refreshed
        // either way.
        if (bookmarks.none { it.url == bookmark.url }) bookmarks.add(bookmark)
        refresh()
    }

    fun removeBookmark(bookmark: BookmarkEntry) {
        // selected is cleared because removal shifts positions, which would then point at other
        // bookmarks.
        bookmarks.removeAll { it.url == bookmark.url }
        selected.clear()
        refresh()
    }
}
