/*
 * Inflates or accepts the trash screen's layout and exposes its empty-state text, toolbar and
 * photo grid as fields. Both inflate overloads end in bind, which looks the three views up by ID
 * in a fixed order and throws NullPointerException naming the first one it cannot find. The root
 * is cast to LinearLayout, so the layout's top view must be one.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.evdevan.local.R;

/**
 * Holds the views of the trash layout. Every field is non-null once bind returns.
 */
public final class ActivityTrashBinding implements ViewBinding {
    public final TextView emptyView;
    private final LinearLayout rootView;
    public final MaterialToolbar toolbar;
    public final RecyclerView trashGrid;

    private ActivityTrashBinding(LinearLayout rootView, TextView emptyView, MaterialToolbar toolbar, RecyclerView trashGrid) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.toolbar = toolbar;
        this.trashGrid = trashGrid;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityTrashBinding inflate(LayoutInflater inflater) {
        // Passing a null parent means the inflated root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    public static ActivityTrashBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The attach flag is always false here, so parent only supplies layout params. The addView
        // below does the attaching, which means parent must be non-null whenever attachToParent is
        // true.
        View root = inflater.inflate(R.layout.activity_trash, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityTrashBinding bind(View rootView) {
        // The lookups run emptyView, then toolbar, then trashGrid, and the nested ifs stop at the
        // first miss. If toolbar is absent, for example, trashGrid is never searched for.
        int id = R.id.emptyView;
        TextView emptyView = ViewBindings.findChildViewById(rootView, id);
        if (emptyView != null) {
            id = R.id.toolbar;
            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
            if (toolbar != null) {
                id = R.id.trashGrid;
                RecyclerView trashGrid = ViewBindings.findChildViewById(rootView, id);
                if (trashGrid != null) {
                    // A root that is not a LinearLayout fails here with ClassCastException rather
                    // than the missing-view error.
                    return new ActivityTrashBinding((LinearLayout) rootView, emptyView, toolbar, trashGrid);
                }
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
