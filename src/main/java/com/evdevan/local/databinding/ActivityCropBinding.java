/*
 * Inflates the activity_crop layout and looks up its three buttons, image, crop overlay and
 * toolbar by ID. Each view is kept in a final field beside the LinearLayout root. Both inflate
 * overloads end in bind, which checks every child in turn. Only when all six are found does bind
 * call the private constructor, so a built instance never holds a null view.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evdevan.local.CropOverlayView;
import com.evdevan.local.R;

public final class ActivityCropBinding implements ViewBinding {
    public final MaterialButton btnCancel;
    public final MaterialButton btnCrop;
    public final MaterialButton btnRotate;
    public final ImageView cropImage;
    public final CropOverlayView cropOverlay;
    /**
     * Kept private and exposed through getRoot, which returns it typed as LinearLayout rather than
     * a plain View.
     */
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;

    private ActivityCropBinding(LinearLayout rootView, MaterialButton btnCancel, MaterialButton btnCrop, MaterialButton btnRotate, ImageView cropImage, CropOverlayView cropOverlay, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.btnCrop = btnCrop;
        this.btnRotate = btnRotate;
        this.cropImage = cropImage;
        this.cropOverlay = cropOverlay;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityCropBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflating with attachToRoot false lets the parent's layout params still apply, and the view
     * is then added by hand. The parent must be non-null when attachToParent is true, since
     * addView is called on it.
     */
    public static ActivityCropBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_crop, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityCropBinding bind(View rootView) {
        // The id variable is reassigned before each lookup, so when a check fails it still holds
        // the ID of the first missing view, which the message below reports by resource name.
        int id = R.id.btnCancel;
        MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
        if (btnCancel != null) {
            id = R.id.btnCrop;
            MaterialButton btnCrop = ViewBindings.findChildViewById(rootView, id);
            if (btnCrop != null) {
                id = R.id.btnRotate;
                MaterialButton btnRotate = ViewBindings.findChildViewById(rootView, id);
                if (btnRotate != null) {
                    id = R.id.cropImage;
                    ImageView cropImage = ViewBindings.findChildViewById(rootView, id);
                    if (cropImage != null) {
                        id = R.id.cropOverlay;
                        CropOverlayView cropOverlay = ViewBindings.findChildViewById(rootView, id);
                        if (cropOverlay != null) {
                            id = R.id.toolbar;
                            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                            if (toolbar != null) {
                                // The cast assumes the layout's root is a LinearLayout; any other
                                // root type fails here with a ClassCastException.
                                return new ActivityCropBinding((LinearLayout) rootView, btnCancel, btnCrop, btnRotate, cropImage, cropOverlay, toolbar);
                            }
                        }
                    }
                }
            }
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
