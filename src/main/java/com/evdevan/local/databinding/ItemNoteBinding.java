/*
 * Binds the item_note layout: a LinearLayout root with three TextViews that are looked up by ID.
 * The inflate overloads inflate the layout without attaching it, optionally add it to the parent,
 * and then hand the root to bind. bind either returns a binding holding all three views or throws
 * NullPointerException naming the first view it could not find.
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

public final class ItemNoteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView noteTags;

  @NonNull
  public final TextView noteText;

  @NonNull
  public final TextView noteTime;

  private ItemNoteBinding(@NonNull LinearLayout rootView, @NonNull TextView noteTags,
      @NonNull TextView noteText, @NonNull TextView noteTime) {
    this.rootView = rootView;
    this.noteTags = noteTags;
    this.noteText = noteText;
    this.noteTime = noteTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root stands alone, and the caller must add
    // it to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNoteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_note, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNoteBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order noteTags, noteText, noteTime. id tracks the current lookup, so the
    // error reports the first missing view: for example noteText when both it and noteTime are
    // absent.
    missingId: {
      id = R.id.noteTags;
      TextView noteTags = ViewBindings.findChildViewById(rootView, id);
      if (noteTags == null) {
        break missingId;
      }

      id = R.id.noteText;
      TextView noteText = ViewBindings.findChildViewById(rootView, id);
      if (noteText == null) {
        break missingId;
      }

      id = R.id.noteTime;
      TextView noteTime = ViewBindings.findChildViewById(rootView, id);
      if (noteTime == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a LinearLayout.
      return new ItemNoteBinding((LinearLayout) rootView, noteTags, noteText, noteTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
