/*
 * Wraps the item_viewer_page layout, whose root is a ZoomImageView with no bound children, so the
 * binding exposes only that view, through getRoot.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.evdevan.local.R;
import com.evdevan.local.ZoomImageView;

public final class ItemViewerPageBinding implements ViewBinding {
  @NonNull
  private final ZoomImageView rootView;

  private ItemViewerPageBinding(@NonNull ZoomImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ZoomImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemViewerPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemViewerPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to the parent here rather than by the inflater, so bind receives the
    // ZoomImageView and not the parent.
    View root = inflater.inflate(R.layout.item_viewer_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemViewerPageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The cast throws ClassCastException if the layout's root is any other view type.
    return new ItemViewerPageBinding((ZoomImageView) rootView);
  }
}
