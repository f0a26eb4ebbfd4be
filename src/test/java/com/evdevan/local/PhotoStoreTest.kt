/*
 * Tests PhotoStore directly. Backup and restore merge by file name, tag rename and delete report
 * how many photos changed, and the trash drops entries deleted more than thirty days ago. Imports
 * of the same name get a suffix, and decoding applies EXIF rotation within a size cap.
 */
package com.evdevan.local

import androidx.exifinterface.media.ExifInterface
import com.evdevan.local.TestSupport.app
import com.evdevan.local.TestSupport.import
import com.evdevan.local.TestSupport.isBlue
import com.evdevan.local.TestSupport.isRed
import com.evdevan.local.TestSupport.jpeg
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

/** The store's own rules that the album rests on. */
@RunWith(RobolectricTestRunner::class)
class PhotoStoreTest {
    private val store = PhotoStore(app)

    @Test
    fun restoreSkipsNamesItHasAndRefusesWhatIsNoBackup() {
        val kept = import("a.jpg", tags = listOf("工地"), note = "留")
        val gone = store.updateNoteAndTags(import("b.jpg"), "备注", listOf("验收"), "一号楼")
        // backupToStream returns the number of photos written, here both.
        val zip = ByteArrayOutputStream().also { assertEquals(2, store.backupToStream(it)) }.toByteArray()
        store.purge(gone)
        store.updateNoteAndTags(kept, "改过", emptyList(), "")

        // The returned pair is restored then skipped: b.jpg comes back, while a.jpg exists and
        // keeps its newer note.
        assertEquals(1 to 1, store.restoreFromStream(ByteArrayInputStream(zip)))
        val byName = store.allPhotos().associateBy { it.file.name }
        assertEquals(listOf("验收"), byName.getValue("b.jpg").tags)
        assertEquals("一号楼", byName.getValue("b.jpg").address)
        assertEquals("改过", byName.getValue("a.jpg").note)

        // Input that is not a backup archive, whether an image or plain text, gives null rather
        // than a count.
        assertNull(store.restoreFromStream(ByteArrayInputStream(jpeg())))
        assertNull(store.restoreFromStream(ByteArrayInputStream("not a zip".toByteArray())))
    }

    @Test
    fun renameKeepsATagOnceAndCountsOnlyChangedPhotos() {
        val both = import("both.jpg", tags = listOf("旧", "新"))
        import("old.jpg", tags = listOf("旧"))
        import("other.jpg", tags = listOf("别的"))
        // Both photos holding 旧 count as changed, and other.jpg does not. both.jpg already had 新,
        // so it ends with a single 新.
        assertEquals(2, store.renameTag("旧", "新"))
        assertEquals(listOf("新"), store.allPhotos().first { it.file.name == both.file.name }.tags)
        assertEquals(listOf("新" to 2, "别的" to 1), store.allTags())
        // Deleting 新 touches the two photos that carry it.
        assertEquals(2, store.deleteTag("新"))
        assertEquals(listOf("别的" to 1), store.allTags())
    }

    @Test
    fun trashKeepsPhotosThirtyDaysAndImportNeverOverwrites() {
        // A second import under the same name gets _1 appended instead of replacing the first.
        val old = import("x.jpg"); val fresh = import("x.jpg")
        assertEquals(listOf("x.jpg", "x_1.jpg"), listOf(old, fresh).map { it.file.name })
        assertTrue(store.delete(old)); assertTrue(store.delete(fresh))
        // Each trashed photo has a JSON file beside it, named after the photo, that holds
        // deletedAt.
        val meta = File(File(app.filesDir, "trash"), "x.jpg.json")
        // Backdates x.jpg's deletion by 31 days, past the thirty-day limit.
        meta.writeText(JSONObject(meta.readText()).put("deletedAt", System.currentTimeMillis() - 31L * 24 * 3600 * 1000).toString())

        val trash = store.trashedPhotos()
        // Listing the trash drops the expired photo and also removes its file from disk.
        assertEquals(listOf("x_1.jpg"), trash.map { it.file.name })
        assertTrue(!File(File(app.filesDir, "trash"), "x.jpg").exists())
        assertTrue(store.restore(trash.single()))
        // Restore moves x_1.jpg back into the album.
        assertEquals(listOf("x_1.jpg"), store.allPhotos().map { it.file.name })
    }

    @Test
    fun decodingTurnsByExifOrientationAndStaysWithinMaxSide() {
        // An 800×400 JPEG whose left half is red and right half is blue, as the check below relies
        // on.
        val p = store.save(jpeg(800, 400), emptyList(), null, null)
        ExifInterface(p.file).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes()
        }
        val bmp = store.decodeForViewer(p, 100)!!
        // Turned by 90° it is 400×800; scaled so the longer side is 100, it becomes 50×100.
        assertEquals(50, bmp.width); assertEquals(100, bmp.height)
        // turned clockwise: the red left half is now on top
        assertTrue(isRed(bmp.getPixel(25, 10))); assertTrue(isBlue(bmp.getPixel(25, 90)))
        // A path with no file behind it gives null.
        assertNull(store.decodeForViewer(p.copy(file = File(app.filesDir, "missing.jpg"))))
    }
}
