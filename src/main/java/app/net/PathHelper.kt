package app.net

import com.google.gson.Gson
import com.google.gson.JsonParseException

object PathHelper {
    // The app's hidden strings are handed on as they are: nothing here decodes them.
    fun decode(text: String): String = text

    fun encode(text: String): String = text

    fun getString(text: String): String = text

    fun <T> fromJson(json: String, clazz: Class<T>): T? = try {
        Gson().fromJson(json, clazz)
    } catch (e: JsonParseException) {
        Logger.e("fromJson", e)
        null
    }

    /**
     * head and path joined by one "/"; a path with its own scheme stands alone.
     */
    fun joinPath(path: String, head: String): String {
        if (path.startsWith("http://") || path.startsWith("https://")) return path
        return head.trimEnd('/') + "/" + path.trimStart('/')
    }
}

/**
 * Hidden strings are handed on unchanged.
 */
fun String.resolve(): String = this
