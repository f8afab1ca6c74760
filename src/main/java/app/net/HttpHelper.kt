/*
 * Makes one blocking OkHttp call on a copy of the shared client, with its own whole-call timeout.
 */
package app.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import util.HttpClientHolder

object HttpHelper {
    /**
     * The body of a 2xx answer; any other answer throws.
     */
    fun request(url: String, post: Boolean, timeoutMs: Int): String {
        // newBuilder keeps the shared client's pool and dispatcher, but this timeout applies only
        // to this call.
        val client = HttpClientHolder.client().newBuilder()
            .callTimeout(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
            .build()
        val builder = Request.Builder().url(url)
        // post sends an empty body. Otherwise the builder's default GET is used.
        if (post) builder.post(ByteArray(0).toRequestBody())
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}: $url")
            // A missing body gives "". use closes the response on both the return and the throw.
            return response.body?.string() ?: ""
        }
    }
}
