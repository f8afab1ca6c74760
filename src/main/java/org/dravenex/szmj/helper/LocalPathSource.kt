/*
 * A persisted list of LocalPath entries is kept with a version and a save time, and is stored as
 * encoded JSON under the preference key "DOK". parseData reads, decodes and checks that entry
 * against the expiry time. It appends the entries that are still valid to this instance's list.
 * saveData writes a fresh copy stamped with the current time, which restarts the expiry clock.
 */
package org.dravenex.szmj.helper

import androidx.annotation.Keep
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.util.Date
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R
import ui.PreferenceHelper
import app.net.DateUtils
import app.net.Logger
import app.net.PathHelper

@Keep
data class LocalPathSource(
    var version: Int = 1,
    var savedTime: Long = Date().time,
    val localPaths: MutableList<LocalPath> = mutableListOf<LocalPath>()
) {

    companion object {
        /**
         * Read once from resources when the class loads, so MyApp.appContext must already be set.
         */
        private val LOCAL_DATA_EXPIRE_TIME: Int = MyApp.appContext.resources.getInteger(R.integer.local_data_expire_time)
        const val MIN_PATH_LEFT_ON_REFRESH = 1
    }

    private fun addLocalPaths(list: MutableList<LocalPath>) {
        this.localPaths.addAll(list)
    }

    /**
     * The integer division rounds down to whole hours, so 90 minutes counts as 1 hour; with an
     * expiry of 1, age stays valid until it reaches 2 hours.
     */
    private fun isTimeValid(): Boolean {
        val elapsedHours = (Date().time - savedTime) / (1000 * 60 * 60)
        Logger.log("LPS:1 elapsed = $elapsedHours")
        return elapsedHours <= LOCAL_DATA_EXPIRE_TIME
    }

    fun isDataValid(): Boolean {
        Logger.log("LPS:2 localPaths.size = ${localPaths.size}")
        // Data counts as valid only when it is not expired and holds at least one path.
        return isTimeValid() && localPaths.size >= 1
    }

    fun parseData() {
        val loPaths = mutableListOf<LocalPath>()
        Logger.log("LocalPathSource: parseData...")
        // The "" default makes a missing key decode to empty and return early.
        val encryptedJson =
            PreferenceManager.getDefaultSharedPreferences(MyApp.appContext).getString("DOK", "") as String
        val localJson = PathHelper.decode(encryptedJson)
        if (localJson.isEmpty()) {
            return
        }
        // A JSON parse that yields null leaves version, savedTime and the list unchanged.
        val localPathSource = PathHelper.fromJson(localJson, LocalPathSource::class.java)
        localPathSource?.let {
            this.version = it.version
            this.savedTime = it.savedTime
            // The expiry check uses the stored savedTime just copied in, not this instance's
            // creation time.
            if (this.isTimeValid()) {
                Logger.log("LocalPathSource: 在时效内，保存到 localPath")
                // Entries with an empty url are dropped.
                loPaths.addAll(it.localPaths.filter { lp -> lp.url.isNotEmpty() })
            } else {
                Logger.log("LocalPathSource: 超过时效，不保存")
            }
        }

        // The loaded paths are added to any entries the list already holds rather than replacing
        // them.
        this.localPaths.addAll(loPaths.toList())

        Logger.log(
            "LocalPathSource: version = $version, saveTime = ${
                DateUtils.formatMillis(
                    savedTime,
                    DateUtils.dateTimeFormat
                )
            },localPaths = ${this.localPaths.joinToString(transform = { it.url })}"
        )
    }

    fun saveData(data: MutableList<LocalPath>) {
        // The new instance starts with version 1 and the current time, so older stored versions
        // and save times are not carried over.
        val newLocalPathSource = LocalPathSource()
        newLocalPathSource.addLocalPaths(data)

        // 保存本地路径列表
        val localJson = Gson().toJson(newLocalPathSource)
        val encryptedJson = PathHelper.encode(localJson)
        // The same "DOK" key that parseData reads is used here.
        PreferenceHelper.save("DOK", encryptedJson)
    }
}
