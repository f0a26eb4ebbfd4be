/*
 * Binds the item_tag layout: a LinearLayout root with three TextViews. Both inflate overloads end
 * in bind, and bind stops at the first child it cannot find, so a returned binding always holds
 * non-null references in every field.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdevan.local.R;

public final class ItemTagBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tagArrow;

  @NonNull
  public final TextView tagCount;

  @NonNull
  public final TextView tagName;

  private ItemTagBinding(@NonNull LinearLayout rootView, @NonNull TextView tagArrow,
      @NonNull TextView tagCount, @NonNull TextView tagName) {
    this.rootView = rootView;
    this.tagArrow = tagArrow;
    this.tagCount = tagCount;
    this.tagName = tagName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTagBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTagBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_tag, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTagBinding bind(@NonNull View rootView) {
    int id;
    // Lookups go tagArrow, tagCount, tagName. Because id is overwritten before each one, the
    // thrown message names the view that failed: for example tagCount when tagArrow exists but
    // tagCount does not. Views after the failed one are not checked at all.
    missingId: {
      id = R.id.tagArrow;
      TextView tagArrow = ViewBindings.findChildViewById(rootView, id);
      if (tagArrow == null) {
        break missingId;
      }

      id = R.id.tagCount;
      TextView tagCount = ViewBindings.findChildViewById(rootView, id);
      if (tagCount == null) {
        break missingId;
      }

      id = R.id.tagName;
      TextView tagName = ViewBindings.findChildViewById(rootView, id);
      if (tagName == null) {
        break missingId;
      }

      return new ItemTagBinding((LinearLayout) rootView, tagArrow, tagCount, tagName);
    }
    // getResourceName turns the numeric ID into its full resource name for the message. It throws
    // Resources.NotFoundException if these resources do not know the ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
