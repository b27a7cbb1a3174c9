/*
 * Test helpers that play the phone's part. They launch the app, fake GL support, write and snap
 * photos, open the editor and tap its list, and compare colours loosely. Every helper that waits
 * on the app goes through idleUntil, so it returns only once the awaited effect has happened.
 */
package com.calmelia.cameraforgoogle

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ConfigurationInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.ImageView

import java.io.File

import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The host's part, as a phone does it. */
object Host {

    @Suppress("UNCHECKED_CAST")
    fun launch(): ActivityController<out Activity> {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(activity, intent).setup()
    }

    /** The device runs OpenGL ES 2, as GPUImage asks. */
    fun openGlEs2(activity: Activity) {
        val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // reqGlEsVersion holds the major version in its high 16 bits, so 0x20000 is version 2.0.
        shadowOf(activityManager).setDeviceConfigurationInfo(ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
    }

    /** Runs the main loop until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            // Fails after 20 s with an IllegalStateException instead of hanging the run.
            check(System.currentTimeMillis() < deadline) { "timed out waiting on the main loop" }
            // The sleep lets background threads post their results; idle then runs every task
            // queued on the main looper.
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** A camera photo: `top` in its top width x width square, `bottom` below it. */
    fun photo(width: Int, height: Int, top: Int, bottom: Int = top): File {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Rows with y below width form the top square: for 40 x 60, rows 0 to 39.
        for (y in 0..height - 1) for (x in 0..width - 1) bitmap.setPixel(x, y, if (y < width) top else bottom)
        val file = File.createTempFile("photo", ".jpg")
        // Stored as JPEG, so colours come back only approximately, hence assertColor's tolerance.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file
    }

    /** Snaps and waits for the editor it starts. */
    fun snap(camera: Activity, photo: File): Intent {
        System.setProperty("camera.picture", photo.path)
        camera.findViewById<ImageView>(R.id.snap).performClick()
        idleUntil { shadowOf(camera).peekNextStartedActivity() != null }
        // Takes the started intent off the queue, so the next snap's peek sees only its own.
        return shadowOf(camera).nextStartedActivity
    }

    /** Opens the editor and waits for its photo or its error. */
    fun editor(intent: Intent): ImageMagicks {
        val controller = Robolectric.buildActivity(ImageMagicks::class.java, intent)
        // Set before setup, so it already holds while the editor is created.
        openGlEs2(controller.get())
        val editor = controller.setup().get()
        // Any toast ends the wait, so an error returns an editor with no preview drawable.
        idleUntil { editor.findViewById<ImageView>(R.id.preview).drawable != null || ShadowToast.getLatestToast() != null }
        return editor
    }

    fun editorAfterSnap(photo: File = photo(40, 60, Color.RED)) = editor(snap(launch().get(), photo))

    /** Taps the thumbnail at `position` in the editor's list. */
    fun tap(editor: ImageMagicks, position: Int) {
        val list = editor.findViewById<RecyclerView>(R.id.recyclerview)
        // Scrolls so the holder exists, then idles so the list lays it out before it is fetched.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    fun bitmap(view: ImageView) = (view.drawable as BitmapDrawable).bitmap

    fun assertColor(expected: Int, actual: Int) {
        // Compares red, green and blue only, each within 8, and ignores alpha: 0xFFFF0000 against
        // 0xFFF70305 passes.
        val near = listOf(16, 8, 0).all { Math.abs((expected shr it and 0xFF) - (actual shr it and 0xFF)) <= 8 }
        assertTrue("expected ${Integer.toHexString(expected)}, was ${Integer.toHexString(actual)}", near)
    }
}
