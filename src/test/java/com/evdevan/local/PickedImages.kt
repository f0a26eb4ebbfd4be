/*
 * A test content provider that answers each URI by its last path segment. A query returns a
 * one-row cursor holding that segment as the display name, and openFile opens the file of that
 * name in the context's cache folder with the requested mode. Every URI reports image/jpeg, and
 * insert, delete and update change nothing.
 */
package com.evdevan.local

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File

/** Plays the system picker's provider in tests: content://picked/NAME serves the file NAME of the test's cache folder. */
class PickedImages : ContentProvider() {
    /**
     * Throws if the provider has no context or the URI has no path segment.
     */
    private fun file(uri: Uri) = File(context!!.cacheDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.lastPathSegment)) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun getType(uri: Uri) = "image/jpeg"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object { fun uri(name: String): Uri = Uri.parse("content://picked/$name") }
}
