/*
 * A full-screen VideoView with a media controller starts playing as soon as the activity is
 * created.
 */
package org.dravenex.szmj.activity

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import app.net.UrlUtils
import app.styleable.ChannelManager

/**
 * Plays MediaUrl, resolved against the current channel, under the title MediaTitle.
 */
class PlayerZxMediaActivity : SimpleBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing MediaTitle leaves the title empty.
        title = intent.getStringExtra("MediaTitle") ?: ""
        val videoView = VideoView(this)
        setContentView(videoView)
        videoView.setMediaController(MediaController(this).apply { setAnchorView(videoView) })
        // A missing MediaUrl is passed on as "". The channel is read at creation time.
        videoView.setVideoURI(Uri.parse(UrlUtils.buildUrl(ChannelManager.getChannel(), intent.getStringExtra("MediaUrl") ?: "")))
        videoView.start()
    }
}
