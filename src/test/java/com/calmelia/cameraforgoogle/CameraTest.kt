/*
 * Drives the launcher activity under Robolectric the way a user would, by tapping its buttons. It
 * checks the CameraView stub's state, the editor intent, the photo stored in default shared
 * preferences, the timer countdown, the gallery pick and the storage-permission answers. Photos
 * come from the camera.picture system property, which the stub reads on each capture. Asynchronous
 * steps are awaited with Host.idleUntil.
 */
package com.calmelia.cameraforgoogle

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.flurgle.camerakit.CameraView
import com.github.zagum.switchicon.SwitchIconView

import java.util.concurrent.TimeUnit

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    /**
     * JUnit builds a new instance per test, so these initialisers launch a fresh activity for each
     * test; the cast fails if the launcher is not MainActivity.
     */
    private val controller = Host.launch()
    private val camera = controller.get() as MainActivity
    private val cameraView = camera.findViewById<CameraView>(R.id.cameraView)

    @Test
    fun launcherOpensTheCameraWhileOnScreen() {
        assertTrue(cameraView.isOpened && camera.findViewById<View>(R.id.snap).isShown)
        // The stub clears its opened flag only in stop, so this holds only if pausing the activity
        // reaches CameraView.stop.
        controller.pause()
        assertFalse(cameraView.isOpened)
    }

    @Test
    fun snapStoresThePhotoAndOpensTheEditor() {
        val photo = Host.photo(40, 60, Color.RED)
        System.setProperty("camera.picture", photo.path)
        camera.findViewById<ImageView>(R.id.snap).performClick()
        // Runs any fragment transaction the click queued, so the dialog exists before it is
        // checked.
        camera.supportFragmentManager.executePendingTransactions()
        assertTrue(camera.catView.dialog!!.isShowing)

        Host.idleUntil { shadowOf(camera).peekNextStartedActivity() != null }
        val editor = shadowOf(camera).nextStartedActivity
        assertEquals(ImageMagicks::class.java.name, editor.component!!.className)
        // Exactly one photo is handed on: the count extra is 1, and stacks0 holds the JPEG bytes
        // unchanged, Base64-encoded.
        assertEquals(1, editor.getIntExtra("stack_size", 0))
        val stored = PreferenceManager.getDefaultSharedPreferences(camera).getString("stacks0", "")
        assertArrayEquals(photo.readBytes(), Base64.decode(stored, Base64.DEFAULT))
        assertFalse(camera.catView.isAdded)
    }

    @Test
    fun snapAfterComingBackHandsOnlyTheNewPhoto() {
        // A second snap must restart the count: stack_size stays 1, and the editor shows the blue
        // photo, not the red one stored first.
        Host.snap(camera, Host.photo(40, 60, Color.RED))
        val second = Host.snap(camera, Host.photo(40, 60, Color.BLUE))
        assertEquals(1, second.getIntExtra("stack_size", 0))
        Host.assertColor(Color.BLUE, Host.bitmap(Host.editor(second).findViewById(R.id.preview)).getPixel(5, 5))
    }

    @Test
    fun timerCountsDownThenTakesThePhoto() {
        System.setProperty("camera.picture", Host.photo(40, 60, Color.RED).path)
        val count = camera.findViewById<TextView>(R.id.countDisplay)
        // Two clicks are needed before the timer icon reads enabled.
        camera.findViewById<View>(R.id.timers).performClick()
        camera.findViewById<View>(R.id.timers).performClick()
        assertTrue(camera.findViewById<SwitchIconView>(R.id.timers).isIconEnabled)
        for (shown in listOf("3", "2", "1")) {
            // Each one-second idle advances the paused main looper's clock and runs what falls
            // due, so the display steps 3, 2, 1.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            assertEquals(View.VISIBLE, count.visibility)
            assertEquals(shown, count.text.toString())
        }
        // The fourth second hides the count, turns the timer back off and takes the photo, which
        // starts the editor.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, count.visibility)
        assertFalse(camera.findViewById<SwitchIconView>(R.id.timers).isIconEnabled)
        Host.idleUntil { shadowOf(camera).peekNextStartedActivity() != null }
    }

    @Test
    fun focusFlashAndFacingChangeTheCamera() {
        // The stub only stores what setFocus gets, so these values are exactly what the activity
        // passed.
        camera.findViewById<View>(R.id.focus).performClick()
        assertEquals(3, cameraView.focus)
        camera.findViewById<View>(R.id.focus).performClick()
        assertEquals(1, cameraView.focus)
        camera.findViewById<View>(R.id.flash).performClick()
        assertEquals(CameraView.FLASH_ON, cameraView.flash)
        assertTrue(camera.findViewById<SwitchIconView>(R.id.flash).isIconEnabled)
        camera.findViewById<View>(R.id.camswich).performClick()
        assertEquals(CameraView.FACING_FRONT, cameraView.facing)
    }

    @Test
    fun galleryAsksStorageAndToastsThePickedImage() {
        camera.findViewById<View>(R.id.galleria).performClick()
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(camera).lastRequestedPermission.requestedPermissions)
        // The pick is wrapped in a chooser; the inner intent sits under EXTRA_INTENT.
        val chooser = shadowOf(camera).nextStartedActivityForResult.intent
        val pick = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("image/*", pick.type)
        shadowOf(camera).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/7")))
        // The toast is the text Done followed directly by the returned URI, with no space between
        // them.
        assertEquals("Donecontent://media/7", ShadowToast.getTextOfLatestToast())
    }

    /** Only a denial that may be asked again shows the rationale; each of its buttons closes it. */
    @Test
    fun permissionAnswersAreSorted() {
        // A null button means the rationale flag is off, so no dialog is expected; otherwise the
        // flag is on and that button is clicked.
        val answers = listOf(PackageManager.PERMISSION_GRANTED to null, PackageManager.PERMISSION_DENIED to null,
                PackageManager.PERMISSION_DENIED to DialogInterface.BUTTON_POSITIVE,
                PackageManager.PERMISSION_DENIED to DialogInterface.BUTTON_NEGATIVE)
        for ((result, button) in answers) {
            val camera = Host.launch().get()
            camera.findViewById<View>(R.id.galleria).performClick()
            val request = shadowOf(camera).lastRequestedPermission
            // The flag must be set before the answer is delivered for it to count.
            shadowOf(camera.packageManager).setShouldShowRequestPermissionRationale(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, button != null)
            // Clears the latest dialog, so a null below means this answer showed none.
            ShadowDialog.reset()
            camera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (button == null) {
                assertNull(dialog)
                continue
            }
            assertEquals(camera.getString(R.string.permissionTitle),
                    dialog!!.findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text.toString())
            dialog.getButton(button).performClick()
            ShadowLooper.idleMainLooper()
            assertFalse(dialog.isShowing)
            // Only the positive button issues a new request, seen as a different request object.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, shadowOf(camera).lastRequestedPermission !== request)
        }
    }
}
