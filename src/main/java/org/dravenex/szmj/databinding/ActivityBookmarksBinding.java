// Written in the form that view binding generates for layout/activity_bookmarks.xml.
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import org.dravenex.szmj.R;

/**
 * Holds the views of the bookmarks layout, looked up once in bind so callers need no findViewById
 * of their own.
 */
public final class ActivityBookmarksBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Looked up under the root by the id fragment_container_bookmark.
   */
  @NonNull
  public final FrameLayout fragmentContainerBookmark;

  private ActivityBookmarksBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout fragmentContainerBookmark) {
    this.rootView = rootView;
    this.fragmentContainerBookmark = fragmentContainerBookmark;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add getRoot() to a view
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets its layout params; attaching happens just in the
    // addView below, and only when asked, so the view is never added twice.
    View root = inflater.inflate(R.layout.activity_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookmarksBinding bind(@NonNull View rootView) {
    // The casts assume the root and the looked-up child are FrameLayouts; any other type throws
    // ClassCastException here.
    return new ActivityBookmarksBinding((FrameLayout) rootView,
        (FrameLayout) rootView.findViewById(R.id.fragment_container_bookmark));
  }
}
