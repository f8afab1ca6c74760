package app.io

import android.os.Environment
import org.dravenex.szmj.MyApp

object StoragePaths {
    /**
     * The app's download folder, ending in "/".
     */
    fun base(): String = MyApp.appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.absolutePath + "/"
}
