/*
 * A stored path record, holding a url, a check protocol and a pathV value, becomes a Channel. The
 * url is classified as CF, IP or FAN, and the id is drawn from the counter that matches its type.
 */
package org.dravenex.szmj.helper

import androidx.annotation.Keep
import app.bridge.Channel
import app.bridge.PathCounter
import app.bridge.PathType
import app.bridge.Protocol
import util.IpChecker
import app.net.PathHelper

@Keep
data class LocalPath(
    val url: String = "",
    val checkMethod: Protocol = Protocol.HTTPS,
    val pathV: Int = 0
) {
    fun toPath(pathIndex: PathCounter, responseTime: Long): Channel {
        // CF is chosen when the url contains the fixed string decoded here; otherwise an
        // IP-literal url gives IP, and any other url gives FAN.
        val pathType = if (url.contains((PathHelper.decode("4bad96dffdbefb8b9135884da0a234ebd6fcd85a67f744cdf2a2b50aaf04fb4d9a")))) {
            PathType.CF
        } else {
            if (IpChecker.isIpUrl(url)) {
                PathType.IP
            } else {
                PathType.FAN
            }
        }
        val id = when (pathType) {
            // The post-increment returns the counter's current value and then advances it, so with
            // cfId = 0 the first CF path gets id 0 and the next one gets 1.
            PathType.CF -> pathIndex.cfId++
            PathType.IP -> pathIndex.ipId++
            else -> pathIndex.fanId++
        }
        // CF and IP paths share one media source label, while FAN paths get the other.
        val mediaSource = when (pathType) {
            PathType.CF, PathType.IP -> {
                "SRC_MEDIA_BROWSE"
            }

            else -> {
                "SRC_OTHERS"
            }
        }
        return Channel(
            mediaSource,
            pathType,
            id,
            url,
            checkMethod,
            responseTime = responseTime,
            pathV = pathV
        )
    }

    fun toSimpleString(): String {
        return "url = $url, checkMethod = ${checkMethod.name}"
    }
}
