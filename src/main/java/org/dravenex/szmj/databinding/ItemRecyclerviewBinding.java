// Written in the form that view binding generates for layout/item_recyclerview.xml.
package org.dravenex.szmj.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import org.dravenex.szmj.R;

/**
 * Binding whose layout is a lone RecyclerView, so the root and recyclerView fields hold the same
 * view.
 */
public final class ItemRecyclerviewBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView recyclerView;

  private ItemRecyclerviewBinding(@NonNull RecyclerView rootView, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecyclerviewBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching; the caller must add getRoot() to the hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecyclerviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the addView below attaches the view when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.item_recyclerview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecyclerviewBinding bind(@NonNull View rootView) {
    // The root is itself the RecyclerView, so it is passed for both arguments with no
    // findViewById; a root of another type fails the cast.
    return new ItemRecyclerviewBinding((RecyclerView) rootView, (RecyclerView) rootView);
  }
}
