package org.dravenex.szmj.extend

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The WebView whose full-screen video VideoWebChromeClient shows.
 */
class VideoEnabledWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs)
