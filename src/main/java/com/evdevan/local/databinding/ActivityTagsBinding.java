/*
 * View binding for the tag manager layout, giving typed access to its toolbar, tag list and
 * empty-state text under a LinearLayout root. bind resolves all three by ID and throws with the
 * missing view's resource name if any is absent.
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
 * Holds the views of the tag manager layout. Every field is non-null once bind returns.
 */
public final class ActivityTagsBinding implements ViewBinding {
    public final TextView emptyView;
    private final LinearLayout rootView;
    /**
     * RecyclerView listing the tags.
     */
    public final RecyclerView tagList;
    public final MaterialToolbar toolbar;

    /**
     * Private; bind is the only way to construct one.
     */
    private ActivityTagsBinding(LinearLayout rootView, TextView emptyView, RecyclerView tagList, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.tagList = tagList;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityTagsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityTagsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates unattached, then adds the root to parent only when attachToParent is true,
        // which then needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_tags, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityTagsBinding bind(View rootView) {
        // The lookups run emptyView, tagList, toolbar; the first missing one is the one reported.
        int id = R.id.emptyView;
        TextView emptyView = ViewBindings.findChildViewById(rootView, id);
        if (emptyView != null) {
            id = R.id.tagList;
            RecyclerView tagList = ViewBindings.findChildViewById(rootView, id);
            if (tagList != null) {
                id = R.id.toolbar;
                MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                if (toolbar != null) {
                    // Requires the layout's root to be a LinearLayout, or the cast throws.
                    return new ActivityTagsBinding((LinearLayout) rootView, emptyView, tagList, toolbar);
                }
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
