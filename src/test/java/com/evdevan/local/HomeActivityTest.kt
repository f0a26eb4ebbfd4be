/*
 * Checks that the package's launch intent targets HomeActivity, and that its camera and album
 * cards start MainActivity and GalleryActivity.
 */
package com.evdevan.local

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    @Test
    fun launcherStartsAndItsCardsOpenCameraAndGallery() {
        val app = RuntimeEnvironment.getApplication()
        // The package manager resolves this from the manifest's launcher entry, so the assertion
        // below checks that entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)

        // Built with the launch intent itself, as the launcher would start it.
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        home.findViewById<android.view.View>(R.id.cardCamera).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<android.view.View>(R.id.cardAlbum).performClick()
        assertEquals(GalleryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
