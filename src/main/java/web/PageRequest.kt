/*
 * A request for one page, identified only by its URL string; equality compares that URL.
 */
package web

data class PageRequest(val url: String)
