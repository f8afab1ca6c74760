/*
 * Lazily creates one shared cached thread pool. clear calls shutdownNow on it, and the next
 * executor call builds a fresh pool.
 */
package app.styleable

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ExecutorHolder {
    private var executor: ExecutorService? = null

    @Synchronized
    fun executor(): ExecutorService = executor ?: Executors.newCachedThreadPool().also { executor = it }

    @Synchronized
    fun clear() {
        executor?.shutdownNow()
        executor = null
    }
}
