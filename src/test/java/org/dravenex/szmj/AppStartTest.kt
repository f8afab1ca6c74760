/*
 * Checks that launching the main activity marks the app ready and loads the default channel page
 * into its web view.
 */
package org.dravenex.szmj

import android.os.Looper
import android.webkit.WebView
import org.dravenex.szmj.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsOnTheDefaultChannelPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home page load is posted to the main looper, so it must be drained before the web
        // view's last URL is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(MyApp.isReady)
        assertEquals("http://127.0.0.1:8000/", shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }
}
