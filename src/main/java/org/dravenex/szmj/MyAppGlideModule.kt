/*
 * Configures Glide for the whole app. Network images are fetched through the shared OkHttp client,
 * decoded as RGB_565 with a 30-second timeout, and cached in a 10 MiB memory cache and a disk
 * cache under the app directory.
 */
package org.dravenex.szmj

import android.content.Context
import com.bumptech.glide.load.engine.cache.DiskCache
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.io.File
import java.io.InputStream
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import util.FileUtils
import util.HttpClientHolder

@GlideModule
class MyAppGlideModule : AppGlideModule() {

    // Disk cache of up to 200 MB in the "GlidePhoto" folder of the app directory
    private fun createDiskCache(context: Context): DiskCache {
        // The size is 200 × 1,000,000 = 200,000,000 bytes, in decimal megabytes.
        return DiskLruCacheWrapper.create(
            File(FileUtils.getAppDir(context), "GlidePhoto")
            , 200 * 1000000.toLong())
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // load GlideUrl models through OkHttp
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(HttpClientHolder.client()))
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)

        // apply default request options here
        val defaultRequestOptions = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
            .timeout(30000)

        builder.setDefaultRequestOptions(defaultRequestOptions)

        // 10485760 bytes is 10 × 1024 × 1024, a 10 MiB memory cache.
        builder.setMemoryCache(LruResourceCache(10485760L))

        // This second call is the one in effect. Its defaults keep RGB_565 decoding and the 30000
        // ms timeout, and add DiskCacheStrategy.ALL, which caches both the fetched source data and
        // the transformed resources.
        builder.setDefaultRequestOptions(defaultRequestOptions.diskCacheStrategy(DiskCacheStrategy.ALL))
        // Passed as a factory, so the cache directory is opened only when Glide first needs it,
        // not during configuration.
        builder.setDiskCache ({ createDiskCache(context) })
    }

    // Disable manifest parsing.
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }
}
