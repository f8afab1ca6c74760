/*
 * Moves a page's full-screen video view into videoLayout while hiding nonVideoLayout, and reverses
 * this when the WebView or a back press ends full screen. The view and callback from
 * onShowCustomView are kept until onHideCustomView, which removes the view and tells the WebView
 * it is gone.
 */
package video

import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import org.dravenex.szmj.extend.VideoEnabledWebView

/**
 * Shows a page's full-screen video in videoLayout, hiding nonVideoLayout, and back out.
 */
open class VideoWebChromeClient(
    private val nonVideoLayout: View,
    private val videoLayout: ViewGroup,
    private val loadingView: View?,
    private val webView: VideoEnabledWebView?
) : WebChromeClient() {
    var isVideoFullscreen = false
        private set
    private var videoView: View? = null
    private var videoCallback: CustomViewCallback? = null

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // A second full-screen request while one is showing is refused by ending it at once.
        if (isVideoFullscreen) {
            callback.onCustomViewHidden()
            return
        }
        isVideoFullscreen = true
        videoView = view
        videoCallback = callback
        nonVideoLayout.visibility = View.INVISIBLE
        videoLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        videoLayout.visibility = View.VISIBLE
    }

    override fun onHideCustomView() {
        // This guard makes repeated hides, from the WebView or from onBackPressed, do nothing.
        if (!isVideoFullscreen) return
        isVideoFullscreen = false
        videoLayout.visibility = View.INVISIBLE
        videoLayout.removeView(videoView)
        nonVideoLayout.visibility = View.VISIBLE
        videoCallback?.onCustomViewHidden()
        videoView = null
        videoCallback = null
        // Focus returns to the page so key input reaches it again.
        webView?.requestFocus()
    }

    override fun getVideoLoadingProgressView(): View? = loadingView

    /**
     * Leaves full screen; false when not in full screen.
     */
    fun onBackPressed(): Boolean {
        if (!isVideoFullscreen) return false
        onHideCustomView()
        return true
    }
}
