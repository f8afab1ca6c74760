package util

import android.app.Application
import app.bridge.PathCounter
import app.styleable.ChannelManager
import org.dravenex.szmj.MyApp
import org.dravenex.szmj.R
import org.dravenex.szmj.helper.LocalPath
import org.dravenex.szmj.helper.LocalPathSource

object AppInitializer {
    /**
     * The saved paths while they are valid, else the default path setting, which is then saved;
     * each path becomes a channel.
     */
    fun init(app: Application) {
        val source = LocalPathSource()
        source.parseData()
        val paths = if (source.isDataValid()) {
            source.localPaths
        } else {
            app.resources.getStringArray(R.array.default_paths).map { LocalPath(it) }.toMutableList()
                .also { source.saveData(it) }
        }
        val counter = PathCounter()
        ChannelManager.channels.clear()
        paths.mapTo(ChannelManager.channels) { it.toPath(counter, 0) }
        MyApp.isReady = true
    }
}
