/*
 * Runs the app inside a Robolectric JUnit test, and can also be started from a main method. main
 * stores its arguments in the start.menu property and runs only the start test. start builds the
 * first activity. For each title it either selects a matching options item or clicks a visible
 * TextView with that text, follows any service or activity that step started, and calls report for
 * each new screen. The window of whichever activity is current at the end is saved as the PNG.
 */
package org.dravenex.szmj

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.Window
import android.app.NotificationManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenu

/**
 * Starts the app under Robolectric as Android does: MyApp, then the launcher activity; then, for each
 * title given (comma-separated), selects that options-menu item (or taps the button with that text)
 * and opens the screen or runs the service it starts. Prints each screen's title, the page it loaded
 * and its texts, and saves a PNG of the last window under target/.
 * Usage: mvn -q test-compile exec:exec@start [-Dstart.menu=书签]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        var activity: Activity = Robolectric.buildActivity(org.dravenex.szmj.activity.MainActivity::class.java).setup().get()
        settle()
        report(activity)
        // Titles are split on commas, trimmed, and empty ones dropped, so "书签, 影音" gives two
        // steps. An unset property gives no steps, and only the first screen is reported and
        // saved.
        for (title in System.getProperty("start.menu", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            // A fresh RoboMenu is built each step. onCreatePanelMenu and then onPreparePanel run
            // the activity's menu code in framework order, so titles changed in
            // onPrepareOptionsMenu, such as the bookmark toggle, are the ones matched.
            val menu = RoboMenu(activity)
            activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)
            activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)
            // Only a visible item whose title equals the text exactly can match, and the first
            // such item wins.
            val item = (0 until menu.size()).map { menu.getItem(it) }.firstOrNull { it.isVisible && it.title == title }
            if (item != null) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
            } else {
                // The fallback searches the window depth-first for a shown TextView (Button is a
                // subclass) with exactly this text. If none is found, error throws
                // IllegalStateException and the test fails.
                val view = activity.window.decorView.findAll(android.widget.TextView::class.java)
                    .firstOrNull { it.isShown && it.text.toString() == title }
                    ?: error("no menu item or button \"$title\" on ${activity.javaClass.simpleName}")
                println("Tap: $title")
                view.performClick()
            }
            settle()
            // A started service is handled before a started activity. nextStarted* takes the
            // queued intent off the shadow.
            val service = shadowOf(activity).nextStartedService
            if (service != null) runService(service)
            // When no activity was started, continue skips the report and the next title acts on
            // the same activity.
            val intent = shadowOf(activity).nextStartedActivity ?: continue
            @Suppress("UNCHECKED_CAST")
            val next = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(next, intent).setup().get()
            settle()
            report(activity)
        }
        // Only the final activity's window is drawn, and target/screen.png is overwritten each
        // run.
        save(activity.window.decorView, File("target/screen.png"))
    }

    /** Runs a service the screen started, as Android would, and prints its notifications. */
    private fun runService(intent: android.content.Intent) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<android.app.Service>
        println("Service: ${type.simpleName} ${intent.action}")
        // startCommand passes flags 0 and startId 1.
        Robolectric.buildService(type, intent).create().startCommand(0, 1)
        settle()
        // This is the text of whichever toast was shown last in the app, not necessarily one from
        // this service.
        println("Toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach {
            // Every notification posted so far is printed, using the standard title and text
            // extras.
            println("Notification: ${it.extras.getCharSequence("android.title")} · ${it.extras.getCharSequence("android.text")}")
        }
    }

    private fun report(activity: Activity) {
        val bar = (activity as? AppCompatActivity)?.supportActionBar
        println("Screen: ${activity.javaClass.simpleName}")
        // The AppCompat action bar title is preferred over the activity title, and a subtitle is
        // appended in parentheses, e.g. "Title: Page (szmj)".
        println("Title: ${bar?.title ?: activity.title}" + (bar?.subtitle?.let { " ($it)" } ?: ""))
        activity.window.decorView.findAll(WebView::class.java).forEach { println("Page: ${shadowOf(it).lastLoadedUrl}") }
        // Only shown TextViews with non-empty text are printed, in tree order.
        activity.window.decorView.findAll(android.widget.TextView::class.java)
            .filter { it.isShown && it.text.isNotEmpty() }.forEach { println("  ${it.text}") }
    }

    /**
     * Pre-order walk that includes the receiver itself, then each child's subtree in child order.
     */
    private fun <T : View> View.findAll(type: Class<T>): List<T> {
        val found = mutableListOf<T>()
        if (type.isInstance(this)) found.add(type.cast(this))
        if (this is android.view.ViewGroup) (0 until childCount).forEach { found.addAll(getChildAt(it).findAll(type)) }
        return found
    }

    private fun save(view: View, file: File) {
        // coerceAtLeast(1) keeps createBitmap from getting a zero size when the view has not been
        // laid out, giving a 1x1 image instead.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        // PNG is lossless, so the quality value 100 has no effect. mkdirs above creates target/ if
        // needed.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved: ${file.absolutePath}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Arguments are joined with commas, so "main 书签 影音" acts like start.menu=书签,影音. No
            // arguments give an empty list of steps.
            System.setProperty("start.menu", args.joinToString(","))
            val result = JUnitCore().run(Request.method(Launcher::class.java, "start"))
            result.failures.forEach { println(it.trace) }
            // The process exits with 0 only when the start test passed. Each failure's trace is
            // printed first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
