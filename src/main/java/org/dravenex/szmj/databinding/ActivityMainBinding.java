// Written in the form that view binding generates for layout/activity_main.xml.
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import org.dravenex.szmj.R;
import org.dravenex.szmj.extend.VideoEnabledWebView;

/**
 * Holds the main layout's views: the loading overlay as a nested binding, the video and non-video
 * layouts, and the WebView.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * A nested binding rather than a view, because the loading layout is included into this one; its
   * progressBar is reached through it.
   */
  @NonNull
  public final LayoutLoadingBinding loadingLayout;

  @NonNull
  public final LinearLayoutCompat nonVideoLayout;

  @NonNull
  public final RelativeLayout videoLayout;

  @NonNull
  public final VideoEnabledWebView webView;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LayoutLoadingBinding loadingLayout,
      @NonNull LinearLayoutCompat nonVideoLayout, @NonNull RelativeLayout videoLayout,
      @NonNull VideoEnabledWebView webView) {
    this.rootView = rootView;
    this.loadingLayout = loadingLayout;
    this.nonVideoLayout = nonVideoLayout;
    this.videoLayout = videoLayout;
    this.webView = webView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the caller adds getRoot() to the hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; attaching is left to the addView below when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The included layout's root is found by the include's id loadingLayout and handed to
    // LayoutLoadingBinding.bind, which finds the progress bar beneath it; every other view is
    // found by id and cast to its type, and a view of the wrong type throws ClassCastException.
    return new ActivityMainBinding((FrameLayout) rootView,
        LayoutLoadingBinding.bind(rootView.findViewById(R.id.loadingLayout)),
        (LinearLayoutCompat) rootView.findViewById(R.id.nonVideoLayout),
        (RelativeLayout) rootView.findViewById(R.id.videoLayout),
        (VideoEnabledWebView) rootView.findViewById(R.id.webView));
  }
}
