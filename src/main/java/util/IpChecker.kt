/*
 * Tells whether a URL's host is an IP literal: four dot-separated groups of 1 to 3 digits, or a
 * bracketed IPv6 host. A URL that fails to parse or has no host gives false.
 */
package util

import java.net.URI

object IpChecker {
    private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")

    fun isIpUrl(url: String): Boolean {
        val host = try {
            URI(url).host
        } catch (e: Exception) {
            null
        } ?: return false
        return host.matches(IPV4) || host.startsWith("[")
    }
}
