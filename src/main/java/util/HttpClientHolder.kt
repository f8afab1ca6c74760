/*
 * One shared OkHttpClient, built on first use and reused from then on.
 */
package util

import okhttp3.OkHttpClient

object HttpClientHolder {
    private val client by lazy { OkHttpClient() }

    fun client(): OkHttpClient = client
}
