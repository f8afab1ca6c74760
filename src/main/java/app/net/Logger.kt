package app.net

import android.util.Log

/**
 * The app's log calls, written to android.util.Log under the app's tag unless a tag is given.
 */
object Logger {
    private const val TAG = "szmj"

    fun log(msg: String) = Log.i(TAG, msg)

    fun d(msg: String) = Log.d(TAG, msg)

    fun debug(tag: String, msg: String) = Log.d(tag, msg)

    fun info(msg: String) = Log.i(TAG, msg)

    fun i(tag: String, msg: String) = Log.i(tag, msg)

    fun e(tag: String, msg: String) = Log.e(tag, msg)

    fun e(tagOrMsg: String, throwable: Throwable) = Log.e(TAG, tagOrMsg, throwable)
}
