/*
 * Robolectric tests for the camera screen. They cover the permission request and its refusal, a
 * start with no usable lens, lens cycling, the tag dialog, the location toggle, and where a saved
 * photo ends up. Lenses are faked through the camera manager shadow. A capture is stood in for by
 * saving a JPEG through the activity's store with its current tags and lastLocationOrNull result.
 * The result is then followed into the gallery and the viewer.
 */
package com.evdevan.local

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.evdevan.local.TestSupport.app
import com.evdevan.local.TestSupport.idleUntil
import com.evdevan.local.TestSupport.import
import com.evdevan.local.TestSupport.jpeg
import com.evdevan.local.TestSupport.latestDialog
import com.evdevan.local.TestSupport.press
import com.evdevan.local.TestSupport.views
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

/** Camera screen: Robolectric's camera manager lists the lenses; no frames can be taken here. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Registers a camera ID with its facing and a single focal length.
     */
    private fun addCamera(id: String, facing: Int, focal: Float) {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(ch).apply {
            set(CameraCharacteristics.LENS_FACING, facing)
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        }
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, ch)
    }

    /**
     * Grants only the listed permissions before setup, so onCreate sees exactly those.
     */
    private fun start(vararg granted: String): MainActivity {
        shadowOf(app).grantPermissions(*granted)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun withoutCameraPermissionItAsksAndARefusalShowsGrantCamera() {
        val a = start()
        val req = shadowOf(a).lastRequestedPermission
        // With nothing granted, camera and fine location are requested together in one request.
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION), req.requestedPermissions)
        // Refusing both leaves a toast asking for the camera permission.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals(a.getString(R.string.grant_camera), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withPermissionTheCameraStartsAndOnlyTellsWhenNoLensBinds() {
        // no camera device here: the provider starts, binding finds no lens
        val a = start(Manifest.permission.CAMERA)
        // No camera is registered, so the first toast comes when binding finds no lens.
        idleUntil("the camera's start") { ShadowToast.shownToastCount() > 0 }
        assertEquals("相机启动失败，请重启应用", ShadowToast.getTextOfLatestToast())
        assertTrue(!a.isFinishing)
    }

    @Test
    fun lensButtonStepsMainBackThenOtherBackThenFrontRestartingTheCamera() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 1.8f)
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 2.2f)
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, 4.4f)
        val a = start(Manifest.permission.CAMERA)
        // Reports the cameraId of the option at lensIndex in lensOptions. For the front option it
        // is null.
        fun lens(): String? = a.field<List<Any>>("lensOptions")[a.field<Int>("lensIndex")].field("cameraId")
        // The first start produces exactly one toast.
        idleUntil("first start") { ShadowToast.shownToastCount() == 1 }
        val seen = mutableListOf(lens())
        repeat(3) { i ->
            a.findViewById<View>(R.id.btnLens).performClick()
            // the lens toast, then the restarted provider's own message
            idleUntil("restart ${i + 1}") { ShadowToast.shownToastCount() == 3 + 2 * i }
            seen += lens()
        }
        // The camera starts on lens 2, steps to lens 0, then to the front option, and the third
        // press wraps back to lens 2.
        assertEquals(listOf("2", "0", null, "2"), seen)
    }

    @Test
    fun tagDialogChipsAreTheMostUsedTagsAndToggleTheirNames() {
        import("a.jpg", tags = listOf("工地")); import("b.jpg", tags = listOf("工地", "验收"))
        val a = start(Manifest.permission.CAMERA)
        fun open(): Pair<EditText, List<Chip>> {
            a.findViewById<View>(R.id.btnTag).performClick()
            val root = latestDialog().window!!.decorView
            return views(root).filterIsInstance<EditText>().first() to views(root).filterIsInstance<Chip>()
        }
        val (input, chips) = open()
        // The chips offer tags by use: 工地, on two photos, before 验收, on one.
        assertEquals(listOf("工地", "验收"), chips.map { it.text.toString() })
        assertTrue(chips.none { it.isChecked })
        // Tapping a chip writes its name into the field; tapping it again removes it.
        chips[1].performClick(); assertEquals("验收", input.text.toString())
        chips[1].performClick(); assertEquals("", input.text.toString())
        chips[0].performClick(); assertEquals("工地", input.text.toString())
        latestDialog().press(android.content.DialogInterface.BUTTON_POSITIVE)
        // Confirming stores the field's text as the activity's tags.
        assertEquals(listOf("工地"), a.field<List<String>>("tags"))
        // On reopening, the chip for each current tag is checked.
        assertEquals(listOf(true, false), open().second.map { it.isChecked })
    }

    @Test
    fun locationButtonFlipsTextAndColourAndAsksForPermissionWhenTurnedOn() {
        val a = start(Manifest.permission.CAMERA)
        val btn = a.findViewById<MaterialButton>(R.id.btnLocation)
        // Location starts on, shown in the accent colour.
        assertEquals(a.getString(R.string.location_on), btn.text.toString())
        assertEquals(ContextCompat.getColor(a, R.color.accent), btn.currentTextColor)
        btn.performClick()
        assertEquals(a.getString(R.string.location_off), btn.text.toString())
        assertEquals(ContextCompat.getColor(a, R.color.text_secondary), btn.currentTextColor)
        val before = shadowOf(a).lastRequestedPermission
        // Only CAMERA was granted, so turning location back on makes a new request for fine
        // location alone.
        btn.performClick()
        assertEquals(a.getString(R.string.location_on), btn.text.toString())
        val req = shadowOf(a).lastRequestedPermission
        assertTrue(req !== before)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), req.requestedPermissions)
    }

    @Test
    fun captureSavesWithTheTagsAndLastLocationAndShowsInTheGallery() {
        val lm = app.getSystemService(LocationManager::class.java)
        // Enables GPS and gives it a last fix, the one lastLocationOrNull should return.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47; time = 1000 })
        val a = start(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)
        a.findViewById<View>(R.id.btnTag).performClick()
        views(latestDialog().window!!.decorView).filterIsInstance<EditText>().first().setText("巡检")
        latestDialog().press(android.content.DialogInterface.BUTTON_POSITIVE)

        // what the shutter's callback does with a captured JPEG
        val (lat, lng) = a.call<Pair<Double?, Double?>>("lastLocationOrNull")
        a.field<PhotoStore>("store").save(jpeg(), a.field("tags"), lat, lng)
        a.findViewById<View>(R.id.btnLocation).performClick()
        // With location switched off, the same call yields a pair of nulls.
        assertEquals(null to null, a.call<Pair<Double?, Double?>>("lastLocationOrNull"))

        a.findViewById<View>(R.id.btnGallery).performClick()
        // The gallery is built from the intent the gallery button started.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val grid = gallery.findViewById<RecyclerView>(R.id.photoGrid)
        val label = views(grid).filterIsInstance<TextView>().first { it.id == R.id.photoLabel }
        assertTrue(label.text.endsWith("#巡检"))
        (label.parent as View).performClick()
        val viewer = Robolectric.buildActivity(PhotoViewActivity::class.java, shadowOf(gallery).nextStartedActivity).setup().get()
        val info = viewer.findViewById<TextView>(R.id.fullInfo).text.toString()
        // The viewer shows the coordinates with five decimals together with the tag.
        assertTrue(info, info.contains("31.23000, 121.47000") && info.contains("巡检"))
    }
}
