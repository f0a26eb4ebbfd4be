/*
 * Robolectric tests for the album screen. Each test seeds photos through TestSupport's import or
 * PhotoStore directly, opens GalleryActivity, and drives its grid cells, day headers, tag chips,
 * note panel, selection bar and toolbar menu. It then checks either the views or the store. Grid
 * children are sorted by adapter position rather than child index before any assertion on order.
 * Timestamps are offsets from now: seconds apart stay on today, one day back lands under
 * yesterday, and five days back gets a dated header.
 */
package com.evdevan.local

import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evdevan.local.TestSupport.app
import com.evdevan.local.TestSupport.idle
import com.evdevan.local.TestSupport.idleUntil
import com.evdevan.local.TestSupport.import
import com.evdevan.local.TestSupport.jpegFile
import com.evdevan.local.TestSupport.latestDialog
import com.evdevan.local.TestSupport.pickItem
import com.evdevan.local.TestSupport.press
import com.evdevan.local.TestSupport.views
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.zip.ZipFile

/**
 * The tall qualifier gives the grid room to lay out every header and cell at once. cells() and
 * headers() only see children that have actually been laid out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class GalleryActivityTest {
    /**
     * Tests seed and inspect photos through this store. Activity actions such as delete, rename
     * and restore are checked by reading it back.
     */
    private val store = PhotoStore(app)
    // a minute into the day at the earliest, so photos a few seconds apart share today
    private val now = maxOf(System.currentTimeMillis(), Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 1) }.timeInMillis)
    /**
     * One day in milliseconds, 86,400,000. The tests use it to place photos on yesterday or five
     * days back.
     */
    private val day = 24 * 3600 * 1000L

    /**
     * setup() drives the activity through create, start and resume. Idling afterward lets queued
     * loading work finish before any view is read.
     */
    private fun open(): GalleryActivity = Robolectric.buildActivity(GalleryActivity::class.java).setup().get().also { idle() }

    private fun GalleryActivity.grid() = findViewById<RecyclerView>(R.id.photoGrid)
    /** The grid's photo cells, in adapter order. */
    private fun GalleryActivity.cells(): List<View> {
        // Idles first, so adapter changes made by a preceding click or filter are laid out before
        // children are counted.
        idle()
        val g = grid()
        // Headers have no photoThumb, so this filter keeps only photo cells.
        return (0 until g.childCount).map { g.getChildAt(it) }.filter { it.findViewById<View>(R.id.photoThumb) != null }
            .sortedBy { g.getChildAdapterPosition(it) }
    }
    private fun View.label() = findViewById<TextView>(R.id.photoLabel).text.toString()
    private fun GalleryActivity.headers() = views(grid()).filter { it.id == R.id.headerText }
        .sortedBy { grid().getChildAdapterPosition(it) }
    private fun GalleryActivity.chips() = views(findViewById<ChipGroup>(R.id.tagChips)).filterIsInstance<Chip>()
    /**
     * first throws NoSuchElementException when no chip has this exact text, including its count
     * suffix.
     */
    private fun GalleryActivity.chip(text: String) = chips().first { it.text.toString() == text }
    /**
     * Keeps the day headers together with the note texts in view order, so assertions see each
     * header followed by its notes.
     */
    private fun GalleryActivity.notes() = views(findViewById(R.id.noteList)).filter { it.id == R.id.noteText || it.id == R.id.headerText }
        .map { (it as TextView).text.toString() }
    /**
     * Triggers the menu item directly, without opening the overflow, then idles so any dialog or
     * started activity is in place.
     */
    private fun GalleryActivity.menu(id: Int) { findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(id, 0); idle() }
    /**
     * Waits until the most recent toast has exactly this text; earlier toasts do not count.
     */
    private fun waitToast(text: String) = idleUntil("toast $text") { ShadowToast.getTextOfLatestToast() == text }
    /**
     * A set of file names, so the checks ignore order.
     */
    private fun names() = store.allPhotos().map { it.file.name }.toSet()

    @Test
    fun timelineGroupsDaysNewestFirstThreeToARowWithTimeTagAndThumbnail() {
        // The first open has an empty store, so the empty view shows.
        assertEquals(View.VISIBLE, open().findViewById<View>(R.id.emptyView).visibility)
        // Four photos one second apart, each tagged 工地 then 其他. Only 工地 appears later in the first
        // cell's label.
        repeat(4) { import("t$it.jpg", now - it * 1000, tags = listOf("工地", "其他")) }
        import("y.jpg", now - day, tags = listOf("验收"))
        import("o.jpg", now - 5 * day)
        val a = open()
        assertEquals(View.GONE, a.findViewById<View>(R.id.emptyView).visibility)
        // Same pattern and locale the screen uses for days that are neither today nor yesterday.
        val older = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now - 5 * day)
        // Days run newest first, and each header carries its photo count.
        assertEquals(listOf("今天（4 张）▾", "昨天（1 张）▾", "$older（1 张）▾"), a.headers().map { (it as TextView).text.toString() })
        val cells = a.cells()
        assertEquals(6, cells.size)
        // The first three cells share a top, which shows three cells per row.
        assertEquals(listOf(cells[0].top, cells[0].top, cells[0].top), cells.take(3).map { it.top })
        // The fourth of today's photos wraps to a new row directly under the first.
        assertTrue(cells[3].top > cells[0].top && cells[3].left == cells[0].left)
        // The label is the capture time plus #工地; the second tag, 其他, is not shown.
        assertEquals(SimpleDateFormat("HH:mm", Locale.CHINA).format(now) + " #工地", cells[0].label())
        assertTrue(cells[4].label().endsWith(" #验收"))
        // Thumbnails arrive asynchronously, so the test waits until all six cells have a drawable.
        idleUntil("thumbnails") { a.cells().all { it.findViewById<ImageView>(R.id.photoThumb).drawable != null } }
    }

    @Test
    fun tagChipsFilterGridAndNotesAndLongPressRenamesOrDeletes() {
        import("a.jpg", now, tags = listOf("工地"))
        import("b.jpg", now - 1000, tags = listOf("工地", "验收"), note = "验收备注")
        import("c.jpg", now - 2000, note = "c备注")
        val a = open()
        // The all chip comes first, then each tag with the number of photos carrying it.
        assertEquals(listOf("全部", "工地(2)", "验收(1)"), a.chips().map { it.text.toString() })
        a.chip("验收(1)").performClick()
        // The filter narrows the grid to b.jpg, the only photo with 验收.
        assertEquals(1, a.cells().size)
        // The note list is filtered too. c备注 is absent because c.jpg lacks the tag, and the day
        // header counts only the one note.
        assertEquals(listOf("今天（1 条备注）", "验收备注"), a.notes())

        fun rename(from: String, to: String) {
            // Long-pressing a chip opens a list dialog; item 0 is rename, which opens a dialog
            // with a text field.
            a.chip(from).performLongClick(); latestDialog().pickItem(0)
            views(latestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText(to)
            latestDialog().press(BUTTON_POSITIVE)
        }
        // An empty name, a name already in use, and a name containing a slash are each refused,
        // leaving the tags below unchanged.
        for (bad in listOf("", "工地", "a/b")) rename("工地(2)", bad)
        assertEquals(listOf("工地" to 2, "验收" to 1), store.allTags())
        // Unlike a/b, this input is accepted and stored as 现场. The surrounding spaces and the
        // trailing slash are dropped rather than rejected.
        rename("工地(2)", " 现场/ ")
        assertEquals(listOf("全部", "现场(2)", "验收(1)"), a.chips().map { it.text.toString() })

        // Item 1 of the chip's dialog deletes the tag after a confirmation.
        a.chip("验收(1)").performLongClick(); latestDialog().pickItem(1); latestDialog().press(BUTTON_POSITIVE)
        assertEquals(listOf("全部", "现场(2)"), a.chips().map { it.text.toString() })
        // 验收 was the active filter; once it is gone, the grid shows all three photos again.
        assertEquals(3, a.cells().size)
        // Read oldest first: c.jpg never had a tag, b.jpg lost 验收 and kept the renamed 现场, and
        // a.jpg has 现场.
        assertEquals(listOf(emptyList(), listOf("现场"), listOf("现场")), store.allPhotos().reversed().map { it.tags })
    }

    @Test
    fun notesPanelOpensFromHandleOrFlingListsNotesByDayAndClosesByBackNavigationOrDrag() {
        val noted = import("n.jpg", now, note = "今天备注")
        import("e.jpg", now - 1000)
        import("o.jpg", now - 5 * day, note = "旧备注")
        val a = open()
        val panel = a.findViewById<View>(R.id.notePanel)
        // The panel rests shifted right by its own width, fully off-screen.
        val width = panel.width.toFloat()
        assertTrue(width > 0 && panel.translationX == width)
        // Advances the main looper 400 ms so the panel's slide animation runs to its end.
        fun settle() = shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))

        a.findViewById<View>(R.id.edgeHandle).performClick(); settle()
        assertEquals(0f, panel.translationX)
        val older = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(now - 5 * day)
        // e.jpg has no note, so it adds nothing. Days run newest first, with a note count in each
        // header.
        assertEquals(listOf("今天（1 条备注）", "今天备注", "$older（1 条备注）", "旧备注"), a.notes())
        (views(a.findViewById(R.id.noteList)).first { it.id == R.id.noteText }.parent as View).performClick()
        assertEquals(noted.file.absolutePath, shadowOf(a).nextStartedActivity.getStringExtra("photo_path"))

        // Back closes an open panel instead of finishing the activity.
        a.onBackPressedDispatcher.onBackPressed(); settle()
        assertEquals(width, panel.translationX); assertTrue(!a.isFinishing)

        // a leftward fling over the grid opens it, the toolbar's navigation closes it
        val t = SystemClock.uptimeMillis()
        val grid = a.grid()
        // The finger goes down at x=380 and moves 60 px left every 10 ms. It lifts at x=80,
        // covering 300 px in 60 ms.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 380f, 300f, 0))
        for (i in 1..5) grid.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 380f - i * 60, 300f, 0))
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 80f, 300f, 0)); settle()
        assertEquals(0f, panel.translationX)
        // The toolbar's navigation button is its first ImageButton.
        views(a.findViewById(R.id.toolbar)).filterIsInstance<ImageButton>().first().performClick(); settle()
        assertEquals(width, panel.translationX); assertTrue(!a.isFinishing)

        // a rightward drag on the open panel, below its rows, moves it with the finger and closes it
        a.findViewById<View>(R.id.edgeHandle).performClick(); settle()
        val root = a.window.decorView
        // x is 20 px inside the open panel's left edge, and y is 20 px above the window's bottom.
        val x = root.width - width + 20f; val y = root.height - 20f
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..4) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + i * 40, y, 0))
            // The panel tracks the finger one to one: after i moves of 40 px, it is shifted by
            // i*40.
            assertEquals(i * 40f, panel.translationX)
        }
        // Released after a 160 px drag, the panel finishes closing to its full width.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + 160, y, 0)); settle()
        assertEquals(width, panel.translationX)

        // With the panel already closed, back finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun selectionTogglesSelectAllTakesTheFilteredAndDeleteMovesToTrash() {
        import("a.jpg", now, tags = listOf("工地")); import("b.jpg", now - 1000, tags = listOf("工地")); import("c.jpg", now - 2000)
        val a = open()
        val bar = a.findViewById<View>(R.id.selectionBar)
        // The bar stays hidden until a long press starts selection.
        assertEquals(View.GONE, bar.visibility)
        a.cells()[0].performLongClick(); idle()
        assertEquals(View.VISIBLE, bar.visibility)
        // In selection mode every cell shows its check overlay, not only the selected ones.
        assertTrue(a.cells().all { it.findViewById<View>(R.id.checkOverlay).visibility == View.VISIBLE })
        a.cells()[1].performClick()
        // The long-pressed cell plus the clicked one gives two.
        assertEquals("已选 2 张", a.supportActionBar!!.title)
        // Unchecking both leaves nothing selected, which ends selection mode and hides the bar.
        a.cells()[0].performClick(); a.cells()[1].performClick()
        assertEquals(View.GONE, bar.visibility)

        a.chip("工地(2)").performClick()
        a.cells()[0].performLongClick(); idle()
        // Select all takes only the two cells the 工地 filter shows, leaving c.jpg out.
        a.findViewById<View>(R.id.btnSelAll).performClick()
        assertEquals("已选 2 张", a.supportActionBar!!.title)
        a.findViewById<View>(R.id.btnSelDelete).performClick()
        latestDialog().press(BUTTON_POSITIVE)
        // The toast reports deleted over attempted.
        waitToast("已删除 2/2 张")
        assertEquals(setOf("c.jpg"), names())
        // Deleted photos move to the trash rather than vanishing from the store.
        assertEquals(setOf("a.jpg", "b.jpg"), store.trashedPhotos().map { it.file.name }.toSet())
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun exportCopiesSelectedPhotosOrADayIntoDcimOfTheSystemGallery() {
        import("a.jpg", now); import("b.jpg", now - 1000); import("o.jpg", now - 5 * day)
        val a = open()
        // Long-press starts selection with cell 0, and a plain click adds cell 1: a.jpg and b.jpg.
        a.cells()[0].performLongClick(); a.cells()[1].performClick()
        a.findViewById<View>(R.id.btnSelExport).performClick()
        waitToast("已导出 2/2 张到 系统相册/DCIM/工作相机")
        // Header 0 is today, so header 1 is o.jpg's dated day. Item 0 of its dialog exports that
        // whole day.
        a.headers()[1].performClick(); latestDialog().pickItem(0)
        waitToast("已导出 1/1 张到 系统相册/DCIM/工作相机")
        // Robolectric's content resolver shadow records each insert with its URI and values.
        val inserted = shadowOf(app.contentResolver).insertStatements
        assertTrue(inserted.all { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        // Display names keep the album's file names, in the order the two exports ran.
        assertEquals(listOf("a.jpg", "b.jpg", "o.jpg"), inserted.map { it.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME) })
        assertTrue(inserted.all { it.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH) == "DCIM/工作相机" })
    }

    @Test
    fun shareSendsSelectedPhotosOrADayThroughTheFileProvider() {
        val p1 = import("a.jpg", now); val p2 = import("b.jpg", now - 1000); val old = import("o.jpg", now - 5 * day)
        val a = open()
        // Each call takes the next started activity, so it must follow exactly one share. Even a
        // single photo goes out as ACTION_SEND_MULTIPLE inside a chooser.
        fun shared(): List<Uri> {
            val chooser = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
            return send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        a.cells()[0].performLongClick(); a.cells()[1].performClick()
        a.findViewById<View>(R.id.btnSelShare).performClick()
        val uris = shared()
        assertTrue(uris.all { it.authority == "com.evdevan.local.fileprovider" })
        // Reading each URI back through the resolver yields the photo's bytes, in selection order.
        assertEquals(listOf(p1, p2).map { it.file.readBytes().toList() },
            uris.map { u -> app.contentResolver.openInputStream(u)!!.use { it.readBytes().toList() } })
        // Item 1 of the day header's dialog shares that day, here only o.jpg.
        a.headers()[1].performClick(); latestDialog().pickItem(1)
        assertEquals(old.file.readBytes().toList(), app.contentResolver.openInputStream(shared().single())!!.use { it.readBytes().toList() })
    }

    @Test
    fun importCopiesPickedImagesIntoTheAlbumWithTheirNames() {
        // Registers the PickedImages provider under the picked authority, so the URIs handed back
        // below can be opened.
        Robolectric.setupContentProvider(PickedImages::class.java, "picked")
        // The first file is dated a day back. The header check at the end shows the import kept
        // that date.
        jpegFile("现场1.jpg", now - day); jpegFile("现场2.jpg")
        val a = open()
        a.menu(R.id.action_import)
        // The import menu starts a picker for a result. The test answers it with two URIs carried
        // in ClipData.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        val picked = Intent().apply {
            clipData = ClipData.newRawUri(null, PickedImages.uri("现场1.jpg")).apply { addItem(ClipData.Item(PickedImages.uri("现场2.jpg"))) }
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked)
        waitToast("已导入 2 张到工作相机")
        // Imported photos keep their picked names.
        assertEquals(setOf("现场1.jpg", "现场2.jpg"), names())
        assertEquals(2, a.cells().size)
        assertEquals("昨天（1 张）▾", (a.headers()[1] as TextView).text.toString())
    }

    @Test
    fun backupWritesEveryPhotoWithItsDataToTheChosenDocument() {
        // Saves with one tag and coordinates; the next call sets the note, widens the tags and
        // adds an address.
        val p = store.save(TestSupport.jpeg(), listOf("工地"), 31.2, 121.5)
        store.updateNoteAndTags(p, "备注一", listOf("工地", "验收"), "一号楼")
        import("b.jpg", now - day)
        val a = open()
        a.menu(R.id.action_backup)
        val create = shadowOf(a).nextStartedActivityForResult.intent
        // The suggested name is the prefix, an 8-digit date, a dash and a 4-digit time, ending in
        // .zip.
        assertTrue(create.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("工作相机备份-\\d{8}-\\d{4}\\.zip")))
        val zip = File(app.cacheDir, "backup.zip")
        // The chosen document is a file URI in the cache directory, which the test can open as a
        // zip afterward.
        shadowOf(a).receiveResult(create, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        waitToast("已备份 2 张照片（含备注、标签、位置）")
        ZipFile(zip).use { z ->
            assertEquals(setOf("meta.json", p.file.name, "b.jpg"), z.entries().toList().map { it.name }.toSet())
            assertArrayEquals(p.file.readBytes(), z.getInputStream(z.getEntry(p.file.name)).readBytes())
            val meta = JSONArray(z.getInputStream(z.getEntry("meta.json")).reader().readText())
            // meta.json is a JSON array with one object per photo, matched by its name field.
            val m = (0 until meta.length()).map { meta.getJSONObject(it) }.first { it.getString("name") == p.file.name }
            // Latitude and longitude come back as numbers, and tags as a JSON array in their saved
            // order.
            assertEquals(listOf("备注一", "一号楼", 31.2, 121.5, "[\"工地\",\"验收\"]"),
                listOf(m.get("note"), m.get("address"), m.get("lat"), m.get("lng"), m.getJSONArray("tags").toString()))
        }
    }

    @Test
    fun restoreMergesABackupSkippingNamesItHasAndReportsNoBackup() {
        val a1 = import("a.jpg", now, note = "留着"); val b = import("b.jpg", now - 1000, tags = listOf("验收"), note = "找回")
        // The backup is taken while both photos exist; b.jpg is then purged so that only it is
        // missing.
        val zip = File(app.cacheDir, "b.zip").apply { outputStream().use { store.backupToStream(it) } }
        store.purge(b)
        val a = open()
        fun restore(file: File) {
            // Restore asks for confirmation before starting the document picker.
            a.menu(R.id.action_restore); latestDialog().press(BUTTON_POSITIVE)
            val pick = shadowOf(a).nextStartedActivityForResult.intent
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        restore(zip)
        // a.jpg's name is already present, so it is skipped and keeps its own note; only b.jpg
        // comes back.
        waitToast("已恢复 1 张，跳过 1 张重复（本机已有）")
        assertEquals(2, a.cells().size)
        val back = store.allPhotos().first { it.file.name == "b.jpg" }
        // The restored photo gets back its tags and note from the backup.
        assertEquals(listOf("验收") to "找回", back.tags to back.note)
        assertEquals("留着", store.allPhotos().first { it.file.name == a1.file.name }.note)
        // A plain JPEG is not a backup archive, so restore reports that the file cannot be read.
        restore(jpegFile("x.jpg"))
        waitToast("恢复失败：无法读取所选文件")
    }

    @Test
    fun aboutShowsTheVersionAndTheMenuOpensTagsTrashAndAPhotoTheViewer() {
        import("a.jpg", now, tags = listOf("工地")); val b = import("b.jpg", now - 1000)
        val a = open()
        // The toolbar menu holds six items.
        assertEquals(6, a.findViewById<MaterialToolbar>(R.id.toolbar).menu.size())
        a.menu(R.id.action_about)
        assertTrue(views(latestDialog().window!!.decorView).any { it is TextView && it.text.toString() == "工作相机 V1.0" })
        a.menu(R.id.action_tags)
        assertEquals(TagManagerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        a.menu(R.id.action_trash)
        assertEquals(TrashActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Cell 1 is b.jpg, the older photo. Without a filter, no filter_tag is passed.
        a.cells()[1].performClick()
        shadowOf(a).nextStartedActivity.let {
            assertEquals(PhotoViewActivity::class.java.name, it.component!!.className)
            assertEquals(b.file.absolutePath, it.getStringExtra("photo_path"))
            assertEquals(null, it.getStringExtra("filter_tag"))
        }
        a.chip("工地(1)").performClick()
        a.cells()[0].performClick()
        // With a tag chip active, the viewer also receives that tag.
        assertEquals("工地", shadowOf(a).nextStartedActivity.getStringExtra("filter_tag"))
    }
}
