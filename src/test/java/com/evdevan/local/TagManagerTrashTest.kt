/*
 * Exercises the tag manager and trash screens under Robolectric, against photos imported into a
 * shared PhotoStore. The tag test seeds three tagged photos and reads the list rows. It then
 * renames and deletes tags through long-press dialogs, checking toasts, the redrawn list and the
 * stored tags. The trash test deletes four photos and backdates one deletion record, then walks
 * restore, purge and empty-all through confirmation dialogs.
 */
package com.evdevan.local

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevan.local.TestSupport.app
import com.evdevan.local.TestSupport.idle
import com.evdevan.local.TestSupport.idleUntil
import com.evdevan.local.TestSupport.import
import com.evdevan.local.TestSupport.latestDialog
import com.evdevan.local.TestSupport.pickItem
import com.evdevan.local.TestSupport.press
import com.evdevan.local.TestSupport.views
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TagManagerTrashTest {
    private val store = PhotoStore(app)
    private val now = System.currentTimeMillis()

    /**
     * Runs the main looper first so pending adapter updates have laid out children; only attached
     * rows are returned.
     */
    private fun RecyclerView.rows(): List<View> { idle(); return (0 until childCount).map { getChildAt(it) } }

    @Test
    fun tagManagerListsCountsOpensATagAndRenamesOrDeletesIt() {
        val empty = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.emptyView).visibility)
        import("a.jpg", now, tags = listOf("验收")); import("b.jpg", now - 1000, tags = listOf("工地", "验收")); import("c.jpg", now - 2000, tags = listOf("工地", "其他"))
        val a = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        val list = a.findViewById<RecyclerView>(R.id.tagList)
        fun shown() = list.rows().map { it.findViewById<TextView>(R.id.tagName).text.toString() + " " + it.findViewById<TextView>(R.id.tagCount).text }
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyView).visibility)
        // Counts come from the seeded photos: two photos each for the first two tags, one for the
        // last, and the tag with one photo is listed after them.
        assertEquals(listOf("工地 2 张", "验收 2 张", "其他 1 张"), shown())

        list.rows()[2].performClick()
        assertEquals(PhotoViewActivity::class.java.name, shadowOf(a).nextStartedActivity.let {
            assertEquals("其他", it.getStringExtra("filter_tag")); it.component!!.className })

        // Item 0 of the long-press menu opens a dialog whose first EditText takes the new name.
        fun rename(row: Int, to: String) {
            list.rows()[row].performLongClick(); latestDialog().pickItem(0)
            views(latestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText(to)
            latestDialog().press(BUTTON_POSITIVE)
        }
        // A blank name, the row's own current name and a name with a slash are all refused with
        // the same toast.
        for (bad in listOf(" ", "工地", "甲/乙")) {
            rename(0, bad)
            assertEquals("标签名无效（不能包含 /）", ShadowToast.getTextOfLatestToast())
        }
        // Renaming to a tag that already exists merges them: c already had it and keeps a single
        // copy, so the merged tag counts two photos.
        rename(0, "其他")
        assertEquals("已更新 2 张照片的标签", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("其他 2 张", "验收 2 张"), shown())

        // Item 1 of the menu deletes row 1's tag after confirmation, taking it off a and b.
        list.rows()[1].performLongClick(); latestDialog().pickItem(1); latestDialog().press(BUTTON_POSITIVE)
        assertEquals(listOf("其他 2 张"), shown())
        // Newest first: a loses its only tag, and b and c each keep just the merged one.
        assertEquals(listOf(emptyList(), listOf("其他"), listOf("其他")), store.allPhotos().map { it.tags })
    }

    @Test
    fun trashListsDeletedPhotosRestoresPurgesEmptiesAndForgetsAfterThirtyDays() {
        val hour = 3600 * 1000L
        val a = import("a.jpg", now - 3 * hour, tags = listOf("工地"), note = "恢复我")
        val b = import("b.jpg", now - 2 * hour); val c = import("c.jpg", now - hour); val d = import("d.jpg", now)
        // The short sleep gives each deletion a distinct time, which fixes the
        // most-recently-deleted-first order.
        listOf(a, b, c, d).forEach { store.delete(it); Thread.sleep(5) }
        val meta = File(File(app.filesDir, "trash"), "d.jpg.json")
        // Rewrites d's deletedAt in its JSON record to 31 days ago, past the 30-day limit, so the
        // trash screen leaves it out.
        meta.writeText(JSONObject(meta.readText()).put("deletedAt", now - 31L * 24 * 3600 * 1000).toString())

        val t = Robolectric.buildActivity(TrashActivity::class.java).setup().get()
        val grid = t.findViewById<RecyclerView>(R.id.trashGrid)
        assertEquals(3, grid.rows().size)
        // most recently deleted first, each with its time
        assertEquals(listOf(c, b, a).map { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(it.timeMillis) },
            grid.rows().map { it.findViewById<TextView>(R.id.photoLabel).text.toString() })

        // Row 2 is a, the earliest deleted, and restoring it brings back its tags and note.
        grid.rows()[2].performClick()
        latestDialog().press(BUTTON_POSITIVE)
        assertEquals("已恢复到相册", ShadowToast.getTextOfLatestToast())
        val back = store.allPhotos().single()
        assertEquals(Triple("a.jpg", listOf("工地"), "恢复我"), Triple(back.file.name, back.tags, back.note))

        // The negative button on row 0, which is c, deletes it for good, taking both its file and
        // its JSON from the trash folder.
        grid.rows()[0].performClick(); latestDialog().press(BUTTON_NEGATIVE)
        assertEquals(listOf("b.jpg"), store.trashedPhotos().map { it.file.name })
        assertTrue(!File(File(app.filesDir, "trash"), "c.jpg").exists() && !File(File(app.filesDir, "trash"), "c.jpg.json").exists())

        // Menu item id 1 asks for confirmation and then empties the whole trash.
        t.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(1, 0); idle()
        latestDialog().press(BUTTON_POSITIVE)
        assertEquals(t.getString(R.string.trash_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, t.findViewById<View>(R.id.emptyView).visibility)
        // The folder empties in the background, and the wait also covers d's files, which the list
        // no longer showed.
        idleUntil("trash folder emptied") { File(app.filesDir, "trash").list()!!.isEmpty() }
    }
}
