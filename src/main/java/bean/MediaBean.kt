/*
 * One media entry with a title, subtitle and url, each empty by default.
 */
package bean

data class MediaBean(val title: String = "", val subtitle: String = "", val url: String = "")
