package org.dravenex.szmj

import android.os.Looper
import app.styleable.ExecutorHolder
import java.util.concurrent.ThreadPoolExecutor
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the app's background work has stayed finished a while (at most 10 s). */
fun settle() {
    var quiet = 0
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        quiet = if ((ExecutorHolder.executor() as ThreadPoolExecutor).activeCount == 0) quiet + 1 else 0
        if (quiet == 3) return
        Thread.sleep(25)
    }
}

/** Waits (at most 10 s) for work on another thread to reach a point. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}
