/*
 * Binds the dialog_photo layout to typed references: a LinearLayout root holding three
 * MaterialButtons, two TextInputEditText fields, an ImageView and a TextView. Callers either
 * inflate the layout through one of the inflate overloads, which both end in bind, or pass a view
 * they already inflated to bind directly. bind resolves every child by resource ID before it
 * builds the object, so a binding either holds all seven views or is never created. Every field is
 * final and is set once in the private constructor.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.evdevan.local.R;

public final class DialogPhotoBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot, which returns it as the LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnSaveMeta;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final TextInputEditText editNote;

  @NonNull
  public final TextInputEditText editTags;

  @NonNull
  public final ImageView fullImage;

  @NonNull
  public final TextView fullInfo;

  private DialogPhotoBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnDelete,
      @NonNull MaterialButton btnSaveMeta, @NonNull MaterialButton btnShare,
      @NonNull TextInputEditText editNote, @NonNull TextInputEditText editTags,
      @NonNull ImageView fullImage, @NonNull TextView fullInfo) {
    this.rootView = rootView;
    this.btnDelete = btnDelete;
    this.btnSaveMeta = btnSaveMeta;
    this.btnShare = btnShare;
    this.editNote = editNote;
    this.editTags = editTags;
    this.fullImage = fullImage;
    this.fullInfo = fullInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached to
    // anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attaching and attaches afterwards with addView, so bind
    // always receives this layout's own root rather than the parent. Passing true for
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPhotoBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets each failed lookup jump straight to the error path. id is updated
    // before every lookup, so it still holds the ID that failed: if btnSaveMeta is absent, id is
    // R.id.btnSaveMeta when the block is left, and the later views are not checked.
    missingId: {
      id = R.id.btnDelete;
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnSaveMeta;
      MaterialButton btnSaveMeta = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveMeta == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.editNote;
      TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
      if (editNote == null) {
        break missingId;
      }

      id = R.id.editTags;
      TextInputEditText editTags = ViewBindings.findChildViewById(rootView, id);
      if (editTags == null) {
        break missingId;
      }

      id = R.id.fullImage;
      ImageView fullImage = ViewBindings.findChildViewById(rootView, id);
      if (fullImage == null) {
        break missingId;
      }

      id = R.id.fullInfo;
      TextView fullInfo = ViewBindings.findChildViewById(rootView, id);
      if (fullInfo == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, even when all seven
      // children were found.
      return new DialogPhotoBinding((LinearLayout) rootView, btnDelete, btnSaveMeta, btnShare,
          editNote, editTags, fullImage, fullInfo);
    }
    // Reached only through a break. It turns the failing ID into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
