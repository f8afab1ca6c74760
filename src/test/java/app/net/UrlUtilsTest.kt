/*
 * Robolectric tests of UrlUtils: salted MD5 hashes appended to URLs or inserted before a page id's
 * extension, URL joining with the first channel, mode-dependent encrypted URLs, the
 * encrypt_enabled switch, and posting to a host for a page id. Expected values are recomputed in
 * the test from the same salts rather than hard-coded.
 */
package app.net

import androidx.preference.PreferenceManager
import app.bridge.PathCounter
import app.styleable.ChannelManager
import java.math.BigInteger
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.dravenex.szmj.helper.LocalPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlUtilsTest {
    /**
     * Appended after host and path before hashing; each expected hash is rebuilt from these.
     */
    private val salt = "eecdf97f876df748aee74a2dac0c240db4f52369b97617b2654b9aad22808d68ee717c7b2300fa86ff011a1890"
    private val pageSalt = "1028a4b2bd2552e96db350a1c172c1bdef1f63d8d532202c55f8cc1182cdb0d0dd104824d613f0f3b50573bcd3"

    /**
     * Takes the MD5 as an unsigned hex number and keeps only its last 8 digits, so "...9f1c2a3b"
     * gives "9f1c2a3b".
     */
    private fun last8(s: String) = BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())).toString(16).takeLast(8)

    @Test
    fun buildUrlWithHashAppendsTheHashOnce() {
        val hashed = UrlUtils.buildUrlWithHash("http://h.example/p")
        // The hash covers host and path without the scheme, and a URL that already carries it
        // comes back unchanged.
        assertEquals("http://h.example/p?" + last8("h.example/p$salt"), hashed)
        assertEquals(hashed, UrlUtils.buildUrlWithHash(hashed))
        assertEquals(last8("h.example/p$salt"), UrlUtils.hashUrl("http://h.example/p"))

        val query = last8("h.example/p?x=1$salt")
        // With a query present, the default joins the hash with a second "?", bHttps false joins
        // it with "&", and bAddMd5 false adds no hash but gives an https scheme.
        assertEquals("http://h.example/p?x=1?$query", UrlUtils.buildUrlWithHash("http://h.example/p?x=1"))
        assertEquals("http://h.example/p?x=1&$query", UrlUtils.buildUrlWithHash("http://h.example/p?x=1", bHttps = false))
        assertEquals("https://h.example/p?x=1", UrlUtils.buildUrlWithHash("http://h.example/p?x=1", bAddMd5 = false))
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", UrlUtils.md5Suffix("", 40))
    }

    @Test
    fun pageIdUrlsGetTheirHashBeforeTheExtension() {
        assertTrue(UrlUtils.isPageIdUrl("ab12.html"))
        // "ab12.html" passes, while a leading slash, a name without digits or one without .html
        // fails.
        assertFalse(UrlUtils.isPageIdUrl("/ab12.html"))
        assertFalse(UrlUtils.isPageIdUrl("ab.html"))
        assertFalse(UrlUtils.isPageIdUrl("ab-12"))
        assertEquals("/x", UrlUtils.withLeadingSlash("x"))
        assertEquals("/x", UrlUtils.withLeadingSlash("/x"))

        val hash = last8("h.example/base/ab12.html$pageSalt")
        // The hash goes between the page id and ".html"; a base with a scheme keeps it, a base
        // without one takes the given prefix, and a leading slash on the file is accepted.
        assertEquals("https://h.example/base/ab12_$hash.html", UrlUtils.getEnhancedUrlByPageId("http://", "https://h.example/base", "ab12.html"))
        assertEquals("http://h.example/base/ab12_$hash.html", UrlUtils.getEnhancedUrlByPageId("http://", "h.example/base", "/ab12.html"))
    }

    @Test
    fun usableAndModeUrlsJoinTheChannel() {
        // With no base passed, getUsableUrl uses this one channel's base.
        ChannelManager.channels.clear()
        ChannelManager.channels.add(LocalPath("http://h.example/").toPath(PathCounter(), 0))
        assertEquals("http://h.example/en/x/y", UrlUtils.getUsableUrl(enPath = "en", urlPart = "/x/y"))
        assertEquals(UrlUtils.getEnhancedUrlByPageId("http://h.example/", "en", "/ab12.html"), UrlUtils.getUsableUrl(enPath = "en", urlPart = "ab12.html"))
        // Mode 0 is the plain usable URL; mode 1 appends a fixed segment and the part encrypted
        // with the key.
        assertEquals(UrlUtils.getUsableUrl("http://a/", "en", "/x"), UrlUtils.getUrlByMode(0, "http://a/", "en", "/x"))
        val key = "61cd77a282dd558e61c54e5b002aa375"
        assertEquals("http://a/en" + "39b4044553d640086f7e79638dfda140d37c8c8a87813b9e015224bd" + Encryptor.encrypt(key, "/x"),
            UrlUtils.getUrlByMode(1, "http://a/", "en", "/x"))
        // Relative parts join the channel directory, and absolute URLs pass through unchanged.
        assertEquals("http://h.example/ch/media/a.mp3", UrlUtils.buildUrl("http://h.example/ch/", "media/a.mp3"))
        assertEquals("https://cdn.example/a.mp3", UrlUtils.buildUrl("http://h.example/ch/", "https://cdn.example/a.mp3"))
    }

    @Test
    fun buildUrlByModeFollowsTheEncryptSetting() {
        // A host without a scheme yields "" from both the signed and the mode builds.
        assertEquals("", UrlUtils.buildSignedUrl("no-host", "c"))
        assertNotEquals(UrlUtils.formatUrlByType("c"), UrlUtils.formatUrlByType("c", "tv"))
        assertEquals(UrlUtils.formatUrlByType("c"), UrlUtils.buildUrlByMode("http://h.example/", "c"))
        // With encrypt_enabled set, the mode build gives the signed URL instead of the formatted
        // one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("encrypt_enabled", true).commit()
        assertEquals(UrlUtils.buildSignedUrl("http://h.example/", "c"), UrlUtils.buildUrlByMode("http://h.example/", "c"))
        assertEquals("", UrlUtils.buildUrlByMode("no-host", "c"))
    }

    @Test
    fun getPageIdPostsToTheHostAndReturnsItsAnswer() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("page-42"))
        // The response body is returned as is, and the request is a POST.
        assertEquals("page-42", UrlUtils.getPageId(server.url("/").toString(), "http://site.example/a"))
        assertEquals("POST", server.takeRequest().method)
        // An ftp source gives "" without contacting the host, so the request count stays at 1.
        assertEquals("", UrlUtils.getPageId(server.url("/").toString(), "ftp://site.example/a"))
        assertEquals(1, server.requestCount)
        server.shutdown()
    }
}
