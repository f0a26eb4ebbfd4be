/*
 * View binding for the home layout, holding its two card containers; inflate loads the layout and
 * bind resolves each card by ID, throwing with the missing one's resource name.
 */
package com.evdevan.local.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdevan.local.R;

/**
 * Holds the views of the home layout. Every field is non-null once bind returns.
 */
public final class ActivityHomeBinding implements ViewBinding {
    public final LinearLayout cardAlbum;
    public final LinearLayout cardCamera;
    private final LinearLayout rootView;

    /**
     * Reached only from bind, once both cards have been found.
     */
    private ActivityHomeBinding(LinearLayout rootView, LinearLayout cardAlbum, LinearLayout cardCamera) {
        this.rootView = rootView;
        this.cardAlbum = cardAlbum;
        this.cardCamera = cardCamera;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityHomeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached so bind works on the layout's own root; addView then attaches it
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_home, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityHomeBinding bind(View rootView) {
        int id = R.id.cardAlbum;
        // cardAlbum is checked before cardCamera, so when both are missing the message names
        // cardAlbum.
        LinearLayout cardAlbum = ViewBindings.findChildViewById(rootView, id);
        if (cardAlbum != null) {
            id = R.id.cardCamera;
            LinearLayout cardCamera = ViewBindings.findChildViewById(rootView, id);
            if (cardCamera != null) {
                // The root is cast to LinearLayout, matching the return type of getRoot.
                return new ActivityHomeBinding((LinearLayout) rootView, cardAlbum, cardCamera);
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
