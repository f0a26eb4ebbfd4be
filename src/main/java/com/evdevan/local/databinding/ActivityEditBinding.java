/*
 * Inflates the activity_edit layout and resolves ten child views by ID: three buttons, the image,
 * three text inputs, an info text, a chip group for tag suggestions and the toolbar. inflate hands
 * the new view to bind, which looks each one up in a fixed order. The binding is built through the
 * private constructor only when all ten are found. A missing view stops the lookup at that point
 * with a NullPointerException naming its resource, so views later in the order are not checked.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.evdevan.local.R;

public final class ActivityEditBinding implements ViewBinding {
    public final MaterialButton btnCrop;
    public final MaterialButton btnRotate;
    public final MaterialButton btnSaveMeta;
    public final TextInputEditText editAddr;
    public final ImageView editImage;
    public final TextInputEditText editNote;
    public final TextInputEditText editTags;
    public final TextView fullInfo;
    /**
     * Private, and returned by getRoot as the same LinearLayout the constructor was given.
     */
    private final LinearLayout rootView;
    public final ChipGroup tagSuggest;
    public final MaterialToolbar toolbar;

    private ActivityEditBinding(LinearLayout rootView, MaterialButton btnCrop, MaterialButton btnRotate, MaterialButton btnSaveMeta, TextInputEditText editAddr, ImageView editImage, TextInputEditText editNote, TextInputEditText editTags, TextView fullInfo, ChipGroup tagSuggest, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.btnCrop = btnCrop;
        this.btnRotate = btnRotate;
        this.btnSaveMeta = btnSaveMeta;
        this.editAddr = editAddr;
        this.editImage = editImage;
        this.editNote = editNote;
        this.editTags = editTags;
        this.fullInfo = fullInfo;
        this.tagSuggest = tagSuggest;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Overload with no parent: the view is inflated without layout params from a parent and is
     * returned without being added anywhere.
     */
    public static ActivityEditBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Passing parent with attachToRoot false lets the inflater build layout params from it without
     * attaching. The explicit addView then attaches only when asked, and needs a non-null parent
     * in that case.
     */
    public static ActivityEditBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_edit, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Views are looked up in field declaration order, and the nesting means each lookup runs only
     * after the previous one succeeded.
     */
    public static ActivityEditBinding bind(View rootView) {
        int id = R.id.btnCrop;
        MaterialButton btnCrop = ViewBindings.findChildViewById(rootView, id);
        if (btnCrop != null) {
            id = R.id.btnRotate;
            MaterialButton btnRotate = ViewBindings.findChildViewById(rootView, id);
            if (btnRotate != null) {
                id = R.id.btnSaveMeta;
                MaterialButton btnSaveMeta = ViewBindings.findChildViewById(rootView, id);
                if (btnSaveMeta != null) {
                    id = R.id.editAddr;
                    TextInputEditText editAddr = ViewBindings.findChildViewById(rootView, id);
                    if (editAddr != null) {
                        id = R.id.editImage;
                        ImageView editImage = ViewBindings.findChildViewById(rootView, id);
                        if (editImage != null) {
                            id = R.id.editNote;
                            TextInputEditText editNote = ViewBindings.findChildViewById(rootView, id);
                            if (editNote != null) {
                                id = R.id.editTags;
                                TextInputEditText editTags = ViewBindings.findChildViewById(rootView, id);
                                if (editTags != null) {
                                    id = R.id.fullInfo;
                                    TextView fullInfo = ViewBindings.findChildViewById(rootView, id);
                                    if (fullInfo != null) {
                                        id = R.id.tagSuggest;
                                        ChipGroup tagSuggest = ViewBindings.findChildViewById(rootView, id);
                                        if (tagSuggest != null) {
                                            id = R.id.toolbar;
                                            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                            if (toolbar != null) {
                                                // The cast requires the layout's root to be a
                                                // LinearLayout; a different root type throws
                                                // ClassCastException here instead of the
                                                // missing-view error.
                                                return new ActivityEditBinding((LinearLayout) rootView, btnCrop, btnRotate, btnSaveMeta, editAddr, editImage, editNote, editTags, fullInfo, tagSuggest, toolbar);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null, and id then holds that view's ID. For example,
        // if editNote is absent, the message names editNote rather than toolbar.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
