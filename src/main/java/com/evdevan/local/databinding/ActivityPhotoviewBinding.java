/*
 * View binding for the photo viewer layout: a toolbar, a ViewPager2 of pages, an info text, and
 * edit and delete buttons under a LinearLayout root. bind finds each by ID in order and returns a
 * binding only when all five exist; otherwise it throws, naming the first missing ID.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.evdevan.local.R;

/**
 * Holds the views of the viewer layout. Every field is non-null once bind returns.
 */
public final class ActivityPhotoviewBinding implements ViewBinding {
    public final MaterialButton btnDelete;
    public final MaterialButton btnEdit;
    public final TextView fullInfo;
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    /**
     * The pager that hosts the viewer pages.
     */
    public final ViewPager2 viewer;

    /**
     * Private, so each instance comes from bind.
     */
    private ActivityPhotoviewBinding(LinearLayout rootView, MaterialButton btnDelete, MaterialButton btnEdit, TextView fullInfo, MaterialToolbar toolbar, ViewPager2 viewer) {
        this.rootView = rootView;
        this.btnDelete = btnDelete;
        this.btnEdit = btnEdit;
        this.fullInfo = fullInfo;
        this.toolbar = toolbar;
        this.viewer = viewer;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityPhotoviewBinding inflate(LayoutInflater inflater) {
        // Convenience form: no parent, nothing attached.
        return inflate(inflater, null, false);
    }

    public static ActivityPhotoviewBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so bind sees the layout's root; when attachToParent is true it is
        // added to parent afterwards, which must then be non-null.
        View root = inflater.inflate(R.layout.activity_photoview, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityPhotoviewBinding bind(View rootView) {
        // btnDelete is looked up first and viewer last; any null short-circuits to the exception.
        int id = R.id.btnDelete;
        MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
        if (btnDelete != null) {
            id = R.id.btnEdit;
            MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
            if (btnEdit != null) {
                id = R.id.fullInfo;
                TextView fullInfo = ViewBindings.findChildViewById(rootView, id);
                if (fullInfo != null) {
                    id = R.id.toolbar;
                    MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                    if (toolbar != null) {
                        id = R.id.viewer;
                        ViewPager2 viewer = ViewBindings.findChildViewById(rootView, id);
                        if (viewer != null) {
                            // Casting the root to LinearLayout throws ClassCastException if the
                            // layout's root is another type.
                            return new ActivityPhotoviewBinding((LinearLayout) rootView, btnDelete, btnEdit, fullInfo, toolbar, viewer);
                        }
                    }
                }
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        // Example message: "Missing required view with ID: com.evdevan.local:id/viewer".
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
