/*
 * Binds the item_photo layout: a FrameLayout root containing two ImageViews and a TextView. A
 * binding is built only through bind, which the inflate overloads call after inflating. Each child
 * must exist under the root, or bind throws before any binding is created.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdevan.local.R;

public final class ItemPhotoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView checkOverlay;

  @NonNull
  public final TextView photoLabel;

  @NonNull
  public final ImageView photoThumb;

  private ItemPhotoBinding(@NonNull FrameLayout rootView, @NonNull ImageView checkOverlay,
      @NonNull TextView photoLabel, @NonNull ImageView photoThumb) {
    this.rootView = rootView;
    this.checkOverlay = checkOverlay;
    this.photoLabel = photoLabel;
    this.photoThumb = photoThumb;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed for layout params, but attaching is left false here, so the view
    // returned is this layout's root and not the parent, which is what bind expects. Setting
    // attachToParent without a parent throws at addView.
    View root = inflater.inflate(R.layout.item_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPhotoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.checkOverlay;
      ImageView checkOverlay = ViewBindings.findChildViewById(rootView, id);
      if (checkOverlay == null) {
        break missingId;
      }

      id = R.id.photoLabel;
      TextView photoLabel = ViewBindings.findChildViewById(rootView, id);
      if (photoLabel == null) {
        break missingId;
      }

      id = R.id.photoThumb;
      ImageView photoThumb = ViewBindings.findChildViewById(rootView, id);
      if (photoThumb == null) {
        break missingId;
      }

      // Reached only when all three lookups succeeded. The root cast throws ClassCastException if
      // the layout's root is not a FrameLayout.
      return new ItemPhotoBinding((FrameLayout) rootView, checkOverlay, photoLabel, photoThumb);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
