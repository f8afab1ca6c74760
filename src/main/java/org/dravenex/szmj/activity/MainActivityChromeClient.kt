/*
 * Feeds page-loading events from the web view back into MainActivity. Progress updates the
 * activity's stored progress value and its progress bar. At 100 it asks the activity to cancel a
 * pending load and resets its title flag. Received titles are stored on the activity and then
 * dispatched.
 */
package org.dravenex.szmj.activity

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.appcompat.widget.LinearLayoutCompat
import org.dravenex.szmj.extend.VideoEnabledWebView
import app.net.Logger
import video.VideoWebChromeClient

class MainActivityChromeClient internal constructor(loadingView: View, private val activity: MainActivity, nonVideoLayout: LinearLayoutCompat, videoLayout: RelativeLayout, webView: VideoEnabledWebView) : VideoWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView) {
    override fun onProgressChanged(view: WebView?, loadingProgress: Int) {
        Logger.debug(MainActivity.getTag(activity), "PRG: loadingProgress=$loadingProgress");

        activity.index = loadingProgress

        val binding = MainActivity.getBinding(activity)
        binding.loadingLayout.progressBar.setProgress(loadingProgress);//设置进度值
        // At 100 the bar is hidden; any lower value shows it again, for example when a new page
        // starts loading.
        binding.loadingLayout.progressBar.setVisibility(if (loadingProgress == 100) View.GONE else View.VISIBLE);

        super.onProgressChanged(view, loadingProgress)
        // This runs after the base class has handled the progress, so the pending-load cancel and
        // the titleSet reset happen last.
        if (100 == loadingProgress) {
            MainActivity.callCancelPendingLoad(activity)
            activity.titleSet = false
        }
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A null title is stored as an empty string, so articleTitle is never null when the title
        // is dispatched.
        activity.articleTitle = title ?: ""
        Logger.info("onReceivedTitle: " + activity.articleTitle);
        MainActivity.callDispatchTitle(activity)
    }
}
