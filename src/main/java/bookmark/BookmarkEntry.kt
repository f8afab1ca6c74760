/*
 * A bookmarked page: its url and the title shown for it.
 */
package bookmark

data class BookmarkEntry(val url: String, val title: String)
