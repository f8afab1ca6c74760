/*
 * Stores the application context and a shared DbHandler in the companion object when the process
 * starts, then runs AppInitializer, so other code can reach both statically once onCreate has run.
 */
package org.dravenex.szmj

import android.content.Context
import androidx.multidex.MultiDexApplication
import db.DbHandler
import player.Util
import util.AppInitializer

class MyApp : MultiDexApplication() {

    private lateinit var userAgent: String
    private var defaultPath = ""

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        dbHandler = DbHandler(appContext)

        val appNameEn = resources.getString(R.string.app_name_en)
        userAgent= Util.getUserAgent(this, appNameEn)

        AppInitializer.init(this)
    }


    companion object {
        var isReady : Boolean = false

        /**
         * Set in onCreate, so reading it before the application's onCreate throws an
         * uninitialized-property error.
         */
        lateinit var dbHandler : DbHandler

        lateinit var appContext: Context
    }
}
