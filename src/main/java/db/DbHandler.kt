/*
 * Keeps bookmarks in one SQLite table, grouped by a path string, with one row per url added.
 * toggleBookmark combines hasBookmark with a remove or an add, and lists come back in insertion
 * order.
 */
package db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import bookmark.BookmarkEntry

class DbHandler(context: Context) : SQLiteOpenHelper(context, "szmj.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // path is the grouping key. MainActivity passes the current channel url as path.
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, title TEXT, url TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops every bookmark and recreates the table.
        db.execSQL("DROP TABLE IF EXISTS bookmarks")
        onCreate(db)
    }

    fun getBookmarks(path: String): MutableList<BookmarkEntry> =
        readableDatabase.query("bookmarks", arrayOf("url", "title"), "path = ?", arrayOf(path), null, null, "id").use { c ->
            MutableList(c.count) { c.moveToPosition(it); BookmarkEntry(c.getString(0), c.getString(1) ?: "") }
        }

    fun hasBookmark(path: String, url: String): Boolean =
        readableDatabase.query("bookmarks", arrayOf("id"), "path = ? AND url = ?", arrayOf(path, url), null, null, null)
            .use { it.count > 0 }

    /**
     * Nothing here checks for an existing url, so direct calls can store the same url twice.
     * toggleBookmark checks first.
     */
    fun addBookmark(path: String, entry: BookmarkEntry) {
        writableDatabase.insert("bookmarks", null, ContentValues().apply {
            put("path", path)
            put("title", entry.title)
            put("url", entry.url)
        })
    }

    fun removeBookmark(path: String, url: String) {
        // Deletes every row that matches both path and url.
        writableDatabase.delete("bookmarks", "path = ? AND url = ?", arrayOf(path, url))
    }

    /** Removes the entry's url from path's bookmarks when it is there, else adds the entry; true when added. */
    fun toggleBookmark(path: String, entry: BookmarkEntry): Boolean {
        if (hasBookmark(path, entry.url)) {
            removeBookmark(path, entry.url)
            return false
        }
        addBookmark(path, entry)
        return true
    }
}
