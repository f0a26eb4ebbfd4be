/*
 * View binding for the camera screen: a FrameLayout root holding the CameraX preview surface and
 * the capture, gallery, lens, location and tag buttons. inflate loads the layout unattached, and
 * bind resolves each child in a fixed order, building the binding only when all six are present. A
 * missing view ends bind with a NullPointerException naming its resource.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.evdevan.local.R;

/**
 * Holds the views of the camera layout. Every field is non-null once bind returns.
 */
public final class ActivityMainBinding implements ViewBinding {
    public final MaterialButton btnCapture;
    public final MaterialButton btnGallery;
    public final MaterialButton btnLens;
    public final MaterialButton btnLocation;
    public final MaterialButton btnTag;
    private final FrameLayout rootView;
    /**
     * CameraX PreviewView, the surface the camera preview is shown on.
     */
    public final PreviewView viewFinder;

    /**
     * Private; only bind constructs it, after every lookup has succeeded.
     */
    private ActivityMainBinding(FrameLayout rootView, MaterialButton btnCapture, MaterialButton btnGallery, MaterialButton btnLens, MaterialButton btnLocation, MaterialButton btnTag, PreviewView viewFinder) {
        this.rootView = rootView;
        this.btnCapture = btnCapture;
        this.btnGallery = btnGallery;
        this.btnLens = btnLens;
        this.btnLocation = btnLocation;
        this.btnTag = btnTag;
        this.viewFinder = viewFinder;
    }

    @Override
    public FrameLayout getRoot() {
        // Returns the FrameLayout root.
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // Passes a null parent and false, so nothing is attached and no container layout
        // parameters apply.
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Always inflated with attach false; the explicit addView below attaches it when
        // requested, and parent must then be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // Lookups run from btnCapture first to viewFinder last; the first one missing decides the
        // error message.
        int id = R.id.btnCapture;
        MaterialButton btnCapture = ViewBindings.findChildViewById(rootView, id);
        if (btnCapture != null) {
            id = R.id.btnGallery;
            MaterialButton btnGallery = ViewBindings.findChildViewById(rootView, id);
            if (btnGallery != null) {
                id = R.id.btnLens;
                MaterialButton btnLens = ViewBindings.findChildViewById(rootView, id);
                if (btnLens != null) {
                    id = R.id.btnLocation;
                    MaterialButton btnLocation = ViewBindings.findChildViewById(rootView, id);
                    if (btnLocation != null) {
                        id = R.id.btnTag;
                        MaterialButton btnTag = ViewBindings.findChildViewById(rootView, id);
                        if (btnTag != null) {
                            id = R.id.viewFinder;
                            PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
                            if (viewFinder != null) {
                                // The cast requires the layout's root to be a FrameLayout.
                                return new ActivityMainBinding((FrameLayout) rootView, btnCapture, btnGallery, btnLens, btnLocation, btnTag, viewFinder);
                            }
                        }
                    }
                }
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        // The resource name, such as "com.evdevan.local:id/viewFinder", identifies the view the
        // layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
