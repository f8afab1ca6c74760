/*
 * Holds app-wide channel state: the channel list, whose first entry is the current channel, plus
 * the data and media list last loaded from it. loadData blocks on the network.
 */
package app.styleable

import app.bridge.Channel
import app.net.HttpHelper
import app.net.PathHelper
import bean.MediaBean
import java.io.IOException

object ChannelManager {
    private const val DATA_FILE = "data.json"

    var deviceId = ""
    val mediaBeans = mutableListOf<MediaBean>()
    val channels = mutableListOf<Channel>()
    private var data: ChannelData? = null

    fun currentChannel(): Channel? = channels.firstOrNull()

    /**
     * Yields "" when there are no channels.
     */
    fun getChannel(): String = currentChannel()?.url ?: ""

    fun getData(): ChannelData? = data

    /**
     * Fetches the current channel's data file; its media list fills mediaBeans.
     */
    fun loadData(): ChannelData {
        val json = HttpHelper.request(PathHelper.joinPath(DATA_FILE, getChannel()), false, 15_000)
        // A body that parses to null throws here, leaving data and mediaBeans as they were.
        val loaded = PathHelper.fromJson(json, ChannelData::class.java) ?: throw IOException("bad channel data")
        data = loaded
        // mediaBeans is replaced only after a successful parse.
        mediaBeans.clear()
        mediaBeans.addAll(loaded.media)
        return loaded
    }
}

data class ChannelData(val newapp: AppInfo? = null, val newapptv: AppInfo? = null, val media: List<MediaBean> = listOf())

data class AppInfo(val appname: String = "")
