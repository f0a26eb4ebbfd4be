/*
 * Drives the photo viewer, the edit screen and the crop screen under Robolectric, using real JPEG
 * files imported into a PhotoStore, and checks both what each screen shows and what it writes back
 * to disk. Each test builds its photos with TestSupport.import and launches screens through
 * start(), which passes the path and an optional tag as intent extras. Images decode off the main
 * thread, so tests wait on the main looper with idleUntil before reading pixels or drawables. The
 * touch helpers build multi-pointer MotionEvents, so pinch, pan and crop-rectangle drags go
 * through the views' own touch handling. Child screens are built from the intent their parent
 * started, and their results reach the parent only through an explicit receiveResult.
 */
package com.evdevan.local

import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.evdevan.local.TestSupport.app
import com.evdevan.local.TestSupport.idleUntil
import com.evdevan.local.TestSupport.import
import com.evdevan.local.TestSupport.isRed
import com.evdevan.local.TestSupport.latestDialog
import com.evdevan.local.TestSupport.press
import com.evdevan.local.TestSupport.views
import com.google.android.material.chip.Chip
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoViewEditCropTest {
    /**
     * A PhotoStore on the same application context the screens use, so assertions read the files
     * and metadata the screens wrote.
     */
    private val store = PhotoStore(app)
    /**
     * Base time for imports; subtracting from it sets each photo's taken time and so its place in
     * the newest-first order.
     */
    private val now = System.currentTimeMillis()

    /**
     * Builds an activity of type T and takes it through setup (create, start, resume, visible),
     * with the path and tag as the "photo_path" and "filter_tag" extras; a null argument puts a
     * null extra.
     */
    private inline fun <reified T : Activity> start(path: String?, tag: String? = null): T =
        Robolectric.buildActivity(T::class.java, Intent(app, T::class.java).putExtra("photo_path", path).putExtra("filter_tag", tag))
            .setup().get()

    /**
     * ViewPager2's first child is its internal RecyclerView, and the current page counts as ready
     * only once its drawable is set, because decoding finishes later.
     */
    private fun PhotoViewActivity.page(): ZoomImageView {
        val pager = findViewById<ViewPager2>(R.id.viewer)
        val rv = pager.getChildAt(0) as RecyclerView
        idleUntil("page") { (rv.layoutManager!!.findViewByPosition(pager.currentItem) as? ImageView)?.drawable != null }
        return rv.layoutManager!!.findViewByPosition(pager.currentItem) as ZoomImageView
    }
    private fun Activity.info() = findViewById<TextView>(R.id.fullInfo).text.toString()
    /**
     * Horizontal scale of the image matrix, which is how a fitted picture and a zoomed one differ.
     */
    private fun ImageView.scale() = FloatArray(9).also { imageMatrix.getValues(it) }[Matrix.MSCALE_X]
    private fun ImageView.shown() = (drawable as BitmapDrawable).bitmap

    /**
     * Builds one event with one pointer per pair, pointer ids 0, 1, … in argument order. Every
     * event gets downTime t and eventTime t + 20, so the view sees no time pass between the steps
     * of a gesture.
     */
    private fun touch(v: View, action: Int, t: Long, vararg pts: Pair<Float, Float>) {
        val props = Array(pts.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pts.size) { MotionEvent.PointerCoords().apply { x = pts[it].first; y = pts[it].second; pressure = 1f; size = 1f } }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, action, pts.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    /**
     * One finger goes down, makes a single move and lifts at the same instant, so the whole drag
     * arrives as one jump from `from` to `to`.
     */
    private fun drag(v: View, from: Pair<Float, Float>, to: Pair<Float, Float>) {
        val t = SystemClock.uptimeMillis()
        touch(v, MotionEvent.ACTION_DOWN, t, from); touch(v, MotionEvent.ACTION_MOVE, t, to); touch(v, MotionEvent.ACTION_UP, t, to)
    }

    @Test
    fun viewerShowsThePhotoWithItsInfoFiltersByTagAndPinchZooms() {
        import("a.jpg", now, tags = listOf("工地"))
        // b has coordinates and a blank address, so its location line is the coordinates printed
        // with five decimals.
        val b = store.updateNoteAndTags(store.save(TestSupport.jpeg(), listOf("验收"), 31.2, 121.5), "备注", listOf("验收", "工地"), "")
        val c = import("c.jpg", now - 2000, tags = listOf("工地"))
        // c gets an address, and its location line shows that text instead of coordinates.
        store.updateNoteAndTags(c, "", c.tags, "一号楼")
        val v = start<PhotoViewActivity>(b.file.absolutePath)
        assertEquals("照片 1/3", v.supportActionBar!!.title)
        assertTrue(v.info(), v.info().matches(Regex("时间：\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n位置：31.20000, 121.50000\n备注：备注\n标签：验收 工地")))

        // All three photos carry this tag, so the filtered list still holds three, and c, with the
        // oldest time, comes last.
        val f = start<PhotoViewActivity>(c.file.absolutePath, "工地")
        assertEquals("照片 3/3", f.supportActionBar!!.title)
        // c has an empty note, so no note line appears between location and tags.
        assertTrue(f.info().endsWith("\n位置：一号楼\n标签：工地"))

        val page = v.page()
        val fitted = page.scale()
        val t = SystemClock.uptimeMillis()
        touch(page, MotionEvent.ACTION_DOWN, t, 70f to 150f)
        // The pointer-index bits carry 1, the index of the second finger going down.
        touch(page, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 70f to 150f, 250f to 150f)
        for (i in 1..8) touch(page, MotionEvent.ACTION_MOVE, t, 70f - i * 9 to 150f - i * 18, 250f + i * 9 to 150f + i * 30)
        // The fingers start 180 px apart and end at (-2,6) and (322,390), about 502 px apart, a
        // spread of roughly 2.8 times, so the scale has to end above twice the fitted scale.
        touch(page, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, -2f to 6f, 322f to 390f)
        touch(page, MotionEvent.ACTION_UP, t, -2f to 6f)
        assertTrue("${page.scale()} / $fitted", page.scale() > fitted * 2)
        // zoomed, one finger pans the picture and the pager stays on its page
        fun transX() = FloatArray(9).also { page.imageMatrix.getValues(it) }[Matrix.MTRANS_X]
        val x0 = transX()
        drag(page, 200f to 150f, 160f to 150f)
        // A 40 px leftward drag must move the translation by the same 40 px, so the zoomed picture
        // follows the finger one to one.
        assertEquals(x0 - 40, transX(), 0.5f)
        // The pager is still on item 0, so the zoomed page kept the drag instead of the pager
        // turning the page.
        assertEquals(0, v.findViewById<ViewPager2>(R.id.viewer).currentItem)
        page.resetZoom()
        assertEquals(fitted, page.scale(), 0.001f)
    }

    @Test
    fun deleteInTheViewerMovesToTrashAndTheLastOneClosesIt() {
        import("a.jpg", now, note = "一"); val b = import("b.jpg", now - 1000, note = "二"); import("c.jpg", now - 2000, note = "三")
        val v = start<PhotoViewActivity>(b.file.absolutePath)
        v.findViewById<View>(R.id.btnDelete).performClick(); latestDialog().press(BUTTON_POSITIVE)
        assertEquals(listOf("b.jpg"), store.trashedPhotos().map { it.file.name })
        // Deleting b, the middle one, leaves two photos and shows c, the one that followed b, as
        // the second of two.
        assertEquals("照片 2/2", v.supportActionBar!!.title)
        assertTrue(v.info().endsWith("备注：三"))
        // Deleting the remaining two empties the store, and the viewer finishes itself when
        // nothing is left to show.
        repeat(2) { v.findViewById<View>(R.id.btnDelete).performClick(); latestDialog().press(BUTTON_POSITIVE) }
        assertEquals(emptyList<Any>(), store.allPhotos())
        assertTrue(v.isFinishing)
    }

    @Test
    fun aPageBoundAgainBeforeItsDecodeEndsDrawsNoFreedBitmapAndKeepsTheLastPhoto() {
        val a = import("a.jpg", now); val b = import("b.jpg", now - 1000)
        val gate = java.util.concurrent.CountDownLatch(1)
        var lateA: Bitmap? = null
        // The loader blocks only for a, until the gate opens, and then records a's bitmap, so a's
        // decode can be held open while b is bound.
        val adapter = PhotoViewActivity.ViewerAdapter(listOf(a, b)) { p ->
            store.decodeForViewer(p).also { if (p == a) { gate.await(); lateA = it } }
        }
        val page = adapter.onCreateViewHolder(android.widget.FrameLayout(app), 0)
        // Placing the holder's image in a live activity attaches it, so it can measure and draw.
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(page.image)
        adapter.onBindViewHolder(page, 1); idleUntil("b") { page.image.drawable != null }
        // a rebind (a notify after edit or delete) while b is still on screen
        adapter.onBindViewHolder(page, 0)
        // Draws the view while a's decode is still pending, so a bitmap that the rebind had freed
        // would be drawn here.
        page.image.draw(Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)))
        // swiped on to b before a's decode ends: a's late result must not replace b
        adapter.onBindViewHolder(page, 1); idleUntil("b again") { page.image.drawable != null }
        val b2 = page.image.shown()
        gate.countDown()
        // Waits until a's late bitmap is either recycled or put on screen; the assertion that
        // follows accepts only the first, with b2 still shown and not recycled.
        idleUntil("late a") { lateA?.let { it.isRecycled || page.image.shown() === it } == true }
        assertTrue(page.image.shown() === b2 && !b2.isRecycled)
    }

    @Test
    fun editSavesNoteTagsAndAddressOffersUsedTagsAndTheViewerRefreshes() {
        import("x.jpg", now, tags = listOf("丙"))
        val p = import("p.jpg", now - 1000)
        val v = start<PhotoViewActivity>(p.file.absolutePath)
        v.findViewById<View>(R.id.btnEdit).performClick()
        // The viewer starts the editor for a result; the same intent builds EditActivity and later
        // carries the result back.
        val editIntent = shadowOf(v).nextStartedActivityForResult.intent
        val e = Robolectric.buildActivity(EditActivity::class.java, editIntent).setup().get()
        val tags = e.findViewById<TextView>(R.id.editTags)
        // Only x carries a tag, so the suggestions hold exactly one chip, and single() fails if
        // there are more or none.
        val chip = views(e.findViewById(R.id.tagSuggest)).filterIsInstance<Chip>().single()
        assertEquals("丙", chip.text.toString())
        tags.text = "甲 乙"
        // A click appends the chip's tag after a space, and a second click removes it again,
        // leaving the typed text.
        chip.performClick(); assertEquals("甲 乙 丙", tags.text.toString())
        chip.performClick(); assertEquals("甲 乙", tags.text.toString())
        // The spaces around the note go away on save, as the saved note and the redisplayed field
        // both show.
        e.findViewById<TextView>(R.id.editNote).text = " 检查完毕 "
        e.findViewById<TextView>(R.id.editAddr).text = "二号楼"
        e.findViewById<View>(R.id.btnSaveMeta).performClick()

        val saved = store.allPhotos().first { it.file == p.file }
        assertEquals(Triple("检查完毕", listOf("甲", "乙"), "二号楼"), Triple(saved.note, saved.tags, saved.address))
        assertEquals("检查完毕", e.findViewById<TextView>(R.id.editNote).text.toString())
        assertTrue(e.info().contains("二号楼"))
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        // The viewer refreshes only when given the editor's OK result; its info then ends with
        // address, note and tags, in that order.
        shadowOf(v).receiveResult(editIntent, Activity.RESULT_OK, null)
        assertTrue(v.info().endsWith("\n位置：二号楼\n备注：检查完毕\n标签：甲 乙"))
    }

    @Test
    fun rotateTurnsExifOrientationClockwiseAndEveryScreenShowsItTurned() {
        val p = import("r.jpg", now)
        val e = start<EditActivity>(p.file.absolutePath)
        val image = e.findViewById<ImageView>(R.id.editImage)
        idleUntil("image") { image.drawable != null }
        // where each turn shows the red (left) half: waiting for it lets that turn's load end before the next turn
        val redAt = listOf(20 to 5, 75 to 20, 20 to 75, 5 to 20)
        val seen = redAt.mapIndexed { i, (x, y) ->
            e.findViewById<View>(R.id.btnRotate).performClick()
            // Turns 1 and 3 (index 0 and 2) leave the picture portrait, and turns 2 and 4 leave it
            // landscape.
            idleUntil("turn ${i + 1}") { image.shown().let { (it.height > it.width) == (i % 2 == 0) && isRed(it.getPixel(x, y)) } }
            // The turn is written to the file's EXIF orientation tag, which cycles from 90 through
            // 270 and back to normal after four turns.
            ExifInterface(p.file).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)
        }
        assertEquals(listOf(ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_ROTATE_180,
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_NORMAL), seen)
        p.file.setLastModified(p.file.lastModified() - 60_000)   // the gallery cached it a minute before the next rotate
        // Thumbnail taken while the photo is still landscape, before the fifth turn.
        val thumbBefore = store.thumb(p)!!
        e.findViewById<View>(R.id.btnRotate).performClick()
        idleUntil("turned image") { image.shown().height > image.shown().width }
        assertTrue(isRed(image.shown().getPixel(20, 5)))
        // A fresh viewer on the same file also shows the picture turned.
        assertTrue(start<PhotoViewActivity>(p.file.absolutePath).page().shown().let { it.height > it.width })
        val g = Robolectric.buildActivity(GalleryActivity::class.java).setup().get()
        val thumb = views(g.findViewById(R.id.photoGrid)).first { it.id == R.id.photoThumb } as ImageView
        idleUntil("gallery thumbnail") { thumb.drawable != null }
        // The earlier thumbnail was landscape and the gallery's is portrait, so the gallery does
        // not reuse the thumbnail made before the turn.
        assertTrue(thumbBefore.width > thumbBefore.height && thumb.shown().height > thumb.shown().width)
    }

    @Test
    fun cropMovesAndResizesTheRectangleRotatesAndOverwritesThePhotoWithThatPart() {
        val p = import("c.jpg", now)
        val original = p.file.readBytes()
        val e = start<EditActivity>(p.file.absolutePath)
        e.findViewById<View>(R.id.btnCrop).performClick()
        val cropIntent = shadowOf(e).nextStartedActivityForResult.intent
        val c = Robolectric.buildActivity(CropActivity::class.java, cropIntent).setup().get()
        TestSupport.idle()
        val overlay = c.findViewById<View>(R.id.cropOverlay)
        // Maps the photo's 80×40 pixel rectangle through the image matrix to find where the photo
        // lies in view pixels.
        val img = RectF(0f, 0f, 80f, 40f).also { c.findViewById<ImageView>(R.id.cropImage).imageMatrix.mapRect(it) }
        val k = img.width() / 80   // view pixels per photo pixel
        // Top-left corner of the starting crop rectangle, 10% in from the image's corner on each
        // side.
        val (l, top) = img.left + img.width() * 0.1f to img.top + img.height() * 0.1f
        // Dragging the corner past the image clamps it to photo pixel (0,0).
        drag(overlay, l to top, img.left - 10 to img.top - 10)                               // corner: to the image's corner
        // x = 72 is the starting right edge (90% of 80), and dragging it to 40 leaves a rectangle
        // 40 wide.
        drag(overlay, img.left + 72 * k to img.top + 18 * k, img.left + 40 * k to img.top + 18 * k) // right edge: to the middle
        // Dragging inside moves the whole rectangle 4 photo pixels down, from rows 0–36 to rows
        // 4–40, which reaches the image's bottom edge.
        drag(overlay, img.left + 20 * k to img.top + 18 * k, img.left + 20 * k to img.top + 22 * k) // inside: 4 down
        c.findViewById<View>(R.id.btnCrop).performClick()
        assertTrue(c.isFinishing); assertEquals(Activity.RESULT_OK, shadowOf(c).resultCode)

        val cut = BitmapFactory.decodeFile(p.file.path)
        // The corner drag makes the top 0 while the bottom stays at 90% of 40, which is 36; the
        // right edge goes to 40; the move keeps the size, so the cut is 40×36.
        assertEquals(40 to 36, cut.width to cut.height)
        // The cut lies wholly inside the red left half.
        assertTrue(isRed(cut.getPixel(5, 5)) && isRed(cut.getPixel(30, 30)))
        // The photo file is overwritten, while the bytes from before the crop are kept under
        // originals/ with the same name.
        assertArrayEquals(original, File(File(app.filesDir, "originals"), "c.jpg").readBytes())
        shadowOf(e).receiveResult(cropIntent, Activity.RESULT_OK, null)
        val image = e.findViewById<ImageView>(R.id.editImage)
        idleUntil("cropped picture") { image.drawable != null && image.shown().width == 40 }

        // rotate, then apply the start rectangle: a portrait cut; the kept original stays the first one
        val c2 = Robolectric.buildActivity(CropActivity::class.java, cropIntent).setup().get()
        c2.findViewById<View>(R.id.btnRotate).performClick(); TestSupport.idle()
        c2.findViewById<View>(R.id.btnCrop).performClick()
        BitmapFactory.decodeFile(p.file.path).let { assertTrue(it.height > it.width) }
        // A second crop leaves the kept original as the first crop stored it.
        assertArrayEquals(original, File(File(app.filesDir, "originals"), "c.jpg").readBytes())

        // For a path with no file, the crop screen finishes at once and shows a toast.
        val bad = start<CropActivity>(File(app.filesDir, "none.jpg").path)
        assertTrue(bad.isFinishing); assertEquals("无法打开照片", ShadowToast.getTextOfLatestToast())
    }
}
