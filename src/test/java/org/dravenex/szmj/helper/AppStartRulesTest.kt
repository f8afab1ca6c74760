/*
 * Checks how start-up chooses channels. Paths saved in preferences as versioned JSON with a save
 * time are used when recent and non-empty; otherwise the default channel is used. It also checks
 * how a LocalPath becomes a typed channel with per-type counters, that saved paths read back
 * equal, and that the Glide setup applies its options, caches, network loader and disk folder.
 */
package org.dravenex.szmj.helper

import androidx.preference.PreferenceManager
import app.bridge.PathCounter
import app.bridge.PathType
import app.styleable.ChannelManager
import com.bumptech.glide.Glide
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader
import com.bumptech.glide.load.resource.bitmap.Downsampler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import util.AppInitializer

@RunWith(RobolectricTestRunner::class)
class AppStartRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val hour = 3_600_000L

    /**
     * Writes the saved-paths record synchronously with commit() so the following init reads it.
     */
    private fun saved(savedTime: Long, vararg urls: String) = prefs.edit().putString("DOK",
        """{"version":2,"savedTime":$savedTime,"localPaths":[${urls.joinToString(",") { """{"url":"$it"}""" }}]}""").commit()

    private fun channelsAfterStart(): List<String> {
        AppInitializer.init(app)
        return ChannelManager.channels.map { it.url }
    }

    @Test
    fun aFreshInstallSavesTheDefaultPathAndTheNextStartUsesTheSavedOnes() {
        // No init call is made here; these values come from the application's own start on a fresh
        // install.
        assertEquals("http://127.0.0.1:8000/", ChannelManager.getChannel())
        assertTrue(prefs.getString("DOK", "")!!.contains("http://127.0.0.1:8000/"))

        saved(System.currentTimeMillis(), "https://one.example/", "https://two.example/")
        assertEquals(listOf("https://one.example/", "https://two.example/"), channelsAfterStart())
        assertEquals("https://one.example/", ChannelManager.currentChannel()?.url)
    }

    @Test
    fun expiredOrEmptySavedDataFallsBackAndEmptyUrlsAreDropped() {
        // A record saved 25 h 1 min ago is treated as expired, so the default channel replaces it.
        saved(System.currentTimeMillis() - 25 * hour - 60_000, "https://old.example/")
        assertEquals(listOf("http://127.0.0.1:8000/"), channelsAfterStart())

        // An empty URL is dropped, which leaves no paths, so the default is used again.
        saved(System.currentTimeMillis(), "")
        assertEquals(listOf("http://127.0.0.1:8000/"), channelsAfterStart())

        // A record saved 24 h 1 min ago is still accepted, and only its empty entry is removed.
        saved(System.currentTimeMillis() - 24 * hour - 60_000, "", "https://kept.example/")
        assertEquals(listOf("https://kept.example/"), channelsAfterStart())
    }

    @Test
    fun toPathTypesIpAndOtherUrlsWithCountersPerType() {
        val counter = PathCounter()
        val channels = listOf("http://192.168.1.2:8080/", "https://a.example/", "https://b.example/", "http://[::1]/")
            .map { LocalPath(it).toPath(counter, 5) }

        // Both the dotted address and the bracketed IPv6 host count as IP; host names count as the
        // other type.
        assertEquals(listOf(PathType.IP, PathType.FAN, PathType.FAN, PathType.IP), channels.map { it.pathType })
        assertEquals(listOf(0, 0, 1, 1), channels.map { it.id })
        assertEquals(listOf("SRC_MEDIA_BROWSE", "SRC_OTHERS"), channels.take(2).map { it.mediaSource })
        // Each type numbers its own paths from 0, and the shared counter ends at (0, 2, 2) after
        // two paths of each type.
        assertEquals(PathCounter(0, 2, 2), counter)
    }

    @Test
    fun savedPathsRoundTrip() {
        val paths = mutableListOf(LocalPath("https://a.example/", pathV = 3), LocalPath("https://b.example/"))
        LocalPathSource().saveData(paths)
        val read = LocalPathSource().apply { parseData() }

        assertEquals(paths, read.localPaths)
        assertTrue(read.isDataValid())
    }

    @Test
    fun glideCarriesTheModulesSettings() {
        val glide = Glide.get(app)
        val request = Glide.with(app).load("http://127.0.0.1/a.png")
        assertEquals(DecodeFormat.PREFER_RGB_565, request.options.get(Downsampler.DECODE_FORMAT))
        assertEquals(30000, request.options.get(HttpGlideUrlLoader.TIMEOUT))
        assertEquals(DiskCacheStrategy.ALL, request.diskCacheStrategy)
        val memory = Glide::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.get(glide)
        // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB memory cache; the field is read by
        // reflection because Glide does not expose it.
        assertEquals(10485760L, (memory as LruResourceCache).maxSize)
        assertTrue(glide.registry.getModelLoaders(GlideUrl("http://127.0.0.1/a.png")).first() is OkHttpUrlLoader)

        // Glide requires disk cache clearing off the main thread, so it runs on a new thread that
        // is joined before the folder check; tearDown resets the Glide singleton for later tests.
        Thread { glide.clearDiskCache() }.apply { start() }.join()
        assertTrue(File(app.filesDir, "GlidePhoto").isDirectory)
        Glide.tearDown()
    }
}
