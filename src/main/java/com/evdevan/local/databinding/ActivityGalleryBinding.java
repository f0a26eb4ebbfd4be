/*
 * View binding for the gallery layout: inflate loads the layout and bind looks up each required
 * child by ID, failing fast with the resource name of the first one missing. The fields give typed
 * access to the toolbar, tag chips, photo grid, selection bar buttons, note panel and empty-state
 * texts, and getRoot returns the root LinearLayout.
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.evdevan.local.R;

/**
 * Holds the views of the gallery layout. Every field is non-null once bind returns.
 */
public final class ActivityGalleryBinding implements ViewBinding {
    public final MaterialButton btnSelAll;
    public final MaterialButton btnSelCancel;
    public final MaterialButton btnSelDelete;
    public final MaterialButton btnSelExport;
    public final MaterialButton btnSelShare;
    public final View edgeHandle;
    public final TextView emptyNotes;
    public final TextView emptyView;
    public final RecyclerView noteList;
    public final LinearLayout notePanel;
    public final RecyclerView photoGrid;
    /**
     * Root of the inflated layout, exposed only through getRoot.
     */
    private final LinearLayout rootView;
    public final LinearLayout selectionBar;
    public final ChipGroup tagChips;
    public final MaterialToolbar toolbar;

    /**
     * Private, so instances come only from bind after every lookup has succeeded.
     */
    private ActivityGalleryBinding(LinearLayout rootView, MaterialButton btnSelAll, MaterialButton btnSelCancel, MaterialButton btnSelDelete, MaterialButton btnSelExport, MaterialButton btnSelShare, View edgeHandle, TextView emptyNotes, TextView emptyView, LinearLayout notePanel, RecyclerView noteList, RecyclerView photoGrid, LinearLayout selectionBar, ChipGroup tagChips, MaterialToolbar toolbar) {
        this.rootView = rootView;
        this.btnSelAll = btnSelAll;
        this.btnSelCancel = btnSelCancel;
        this.btnSelDelete = btnSelDelete;
        this.btnSelExport = btnSelExport;
        this.btnSelShare = btnSelShare;
        this.edgeHandle = edgeHandle;
        this.emptyNotes = emptyNotes;
        this.emptyView = emptyView;
        this.notePanel = notePanel;
        this.noteList = noteList;
        this.photoGrid = photoGrid;
        this.selectionBar = selectionBar;
        this.tagChips = tagChips;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        // Returns the same root view that was passed to bind.
        return this.rootView;
    }

    public static ActivityGalleryBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout parameters from a container; the caller attaches
        // it, for example with setContentView.
        return inflate(inflater, null, false);
    }

    public static ActivityGalleryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so bind runs on the layout's own root; when asked, addView
        // attaches it afterwards, which needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_gallery, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityGalleryBinding bind(View rootView) {
        // Each ID is looked up in turn; a null result skips the remaining lookups and falls
        // through to the exception below.
        int id = R.id.btnSelAll;
        // findChildViewById searches below rootView and skips the root itself, so the root's own
        // ID is never matched here.
        MaterialButton btnSelAll = ViewBindings.findChildViewById(rootView, id);
        if (btnSelAll != null) {
            id = R.id.btnSelCancel;
            MaterialButton btnSelCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnSelCancel != null) {
                id = R.id.btnSelDelete;
                MaterialButton btnSelDelete = ViewBindings.findChildViewById(rootView, id);
                if (btnSelDelete != null) {
                    id = R.id.btnSelExport;
                    MaterialButton btnSelExport = ViewBindings.findChildViewById(rootView, id);
                    if (btnSelExport != null) {
                        id = R.id.btnSelShare;
                        MaterialButton btnSelShare = ViewBindings.findChildViewById(rootView, id);
                        if (btnSelShare != null) {
                            id = R.id.edgeHandle;
                            View edgeHandle = ViewBindings.findChildViewById(rootView, id);
                            if (edgeHandle != null) {
                                id = R.id.emptyNotes;
                                TextView emptyNotes = ViewBindings.findChildViewById(rootView, id);
                                if (emptyNotes != null) {
                                    id = R.id.emptyView;
                                    TextView emptyView = ViewBindings.findChildViewById(rootView, id);
                                    if (emptyView != null) {
                                        id = R.id.notePanel;
                                        LinearLayout notePanel = ViewBindings.findChildViewById(rootView, id);
                                        if (notePanel != null) {
                                            id = R.id.noteList;
                                            RecyclerView noteList = ViewBindings.findChildViewById(rootView, id);
                                            if (noteList != null) {
                                                id = R.id.photoGrid;
                                                RecyclerView photoGrid = ViewBindings.findChildViewById(rootView, id);
                                                if (photoGrid != null) {
                                                    id = R.id.selectionBar;
                                                    LinearLayout selectionBar = ViewBindings.findChildViewById(rootView, id);
                                                    if (selectionBar != null) {
                                                        id = R.id.tagChips;
                                                        ChipGroup tagChips = ViewBindings.findChildViewById(rootView, id);
                                                        if (tagChips != null) {
                                                            id = R.id.toolbar;
                                                            MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                                            if (toolbar != null) {
                                                                // The cast assumes the layout's root is a
                                                                // LinearLayout; any other root type throws
                                                                // ClassCastException here.
                                                                return new ActivityGalleryBinding((LinearLayout) rootView, btnSelAll, btnSelCancel, btnSelDelete, btnSelExport, btnSelShare, edgeHandle, emptyNotes, emptyView, notePanel, noteList, photoGrid, selectionBar, tagChips, toolbar);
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
                    }
                }
            }
        }
        // id still holds the last ID looked up, which is the missing one.
        String name = rootView.getResources().getResourceName(id);
        // The resource name, such as "com.evdevan.local:id/toolbar", points straight at the view
        // the layout lacks.
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }
}
