package com.evdevan.local

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.exifinterface.media.ExifInterface
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

/** Shared helpers of the screen tests: real JPEG files, the main looper, dialogs and views. */
object TestSupport {
    val app get() = RuntimeEnvironment.getApplication()

    /** A JPEG whose left half is red and right half blue, so a turn or a cut shows in its pixels. */
    fun jpeg(w: Int = 80, h: Int = 40): ByteArray {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.RED)
            drawRect(w / 2f, 0f, w.toFloat(), h.toFloat(), Paint().apply { color = Color.BLUE })
        }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    }

    /** A JPEG file carrying an EXIF date, which import takes as the photo's time. */
    fun jpegFile(name: String, takenMillis: Long? = null): File {
        val f = File(app.cacheDir, name).apply { parentFile!!.mkdirs(); writeBytes(jpeg()) }
        if (takenMillis != null) ExifInterface(f).apply {
            setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(takenMillis))
            saveAttributes()
        }
        return f
    }

    fun import(name: String, takenMillis: Long? = null, tags: List<String> = emptyList(), note: String = ""): PhotoStore.Photo {
        val store = PhotoStore(app)
        val p = jpegFile(name, takenMillis).inputStream().use { store.importFromStream(it, name) }
        return store.updateNoteAndTags(p, note, tags, "")
    }

    fun isRed(c: Int) = Color.red(c) > 200 && Color.blue(c) < 60
    fun isBlue(c: Int) = Color.blue(c) > 200 && Color.red(c) < 60

    /** Runs the main looper, moving the clock on, until the condition holds (background threads included). */
    fun idleUntil(what: String = "condition", cond: () -> Boolean) {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun latestDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    fun AlertDialog.press(which: Int) { getButton(which).performClick(); idle() }

    fun AlertDialog.pickItem(index: Int) {
        listView.performItemClick(listView.adapter.getView(index, null, listView), index, index.toLong()); idle()
    }

    /** Every view under root, depth first. */
    fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()
}

/** Reads a private field of a screen, for state that the host can't show (no camera frames here). */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

/** Calls a private method of a screen without arguments. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.call(name: String): T = javaClass.getDeclaredMethod(name).apply { isAccessible = true }.invoke(this) as T
