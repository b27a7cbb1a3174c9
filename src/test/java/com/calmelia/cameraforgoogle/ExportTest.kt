/*
 * Checks the editor's export sheet after a filter is applied. Save writes a PNG into the cameraz
 * folder of external storage, has it scanned, and shows a green or red snackbar. Share sends that
 * PNG through a chooser, and Rate opens the store page. Each path first asks for the storage
 * permission, whose rationale dialog is tested on its own.
 */
package com.calmelia.cameraforgoogle

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaScannerConnection

@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /**
     * Built per test instance, so each test works on its own freshly snapped editor.
     */
    private val editor = Host.editorAfterSnap()

    /** Applies a filter, then opens the sheet from the saves icon and taps one of its items. */
    private fun export(item: String) {
        Host.tap(editor, 0)
        Host.idleUntil { editor.findViewById<View>(R.id.preview).visibility == View.VISIBLE }
        editor.findViewById<View>(R.id.saves).performClick()
        // Lets the queued permission request and the sheet dialog appear before they are checked.
        ShadowLooper.idleMainLooper()
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                shadowOf(editor).lastRequestedPermission.requestedPermissions)
        find(ShadowDialog.getLatestDialog().window!!.decorView, item)!!.performClick()
        ShadowLooper.idleMainLooper()
    }

    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        // Depth-first search in child order; the first TextView with exactly that text wins.
        view is ViewGroup -> (0..view.childCount - 1).mapNotNull { find(view.getChildAt(it), text) }.firstOrNull()
        else -> null
    }

    /**
     * single() fails unless the folder holds exactly one file, so a test may save only once.
     */
    private fun saved() = File(Environment.getExternalStorageDirectory(), "cameraz").listFiles()!!.single()

    @Test
    fun saveWritesWhatTheEditorShowsAndSaysSo() {
        val start = Date().time / 1000
        export("Save")
        val file = saved()
        // The name is stamped with the save time in 12-hour form, so every second from start to
        // now is allowed; a save that straddles two seconds still matches.
        val names = (start..Date().time / 1000).map { "photo" + SimpleDateFormat("dd-MM-yyyy-hh-mm-ss").format(Date(it * 1000)) + ".png" }
        assertTrue(file.name, file.name in names)
        val candid = editor.findViewById<View>(R.id.candid)
        val png = BitmapFactory.decodeFile(file.path)
        // The PNG must be the size of the candid view, not of the photo.
        assertEquals(candid.width, png.width)
        assertEquals(candid.height, png.height)
        val pixels = IntArray(png.width * png.height)
        png.getPixels(pixels, 0, png.width, 0, 0, png.width, png.height)
        // Some pixel must be near pure red, the colour of the default photo after filter 0.
        assertTrue(pixels.any { Color.red(it) > 240 && Color.green(it) < 16 && Color.blue(it) < 16 })
        assertEquals(setOf(file.path), ShadowMediaScannerConnection.getSavedPaths())
        // The snackbar's text sits two levels below the view that holds its background colour.
        val snack = find(editor.findViewById(R.id.constantine), editor.getString(R.string.success))!!.parent.parent as View
        assertEquals(ContextCompat.getColor(editor, R.color.colorGreen), (snack.background as ColorDrawable).color)
    }

    @Test
    fun saveThatCannotOpenTheFileSaysSo() {
        // A plain file stands where the folder should be, so the PNG cannot be written there.
        File(Environment.getExternalStorageDirectory(), "cameraz").writeText("")
        export("Save")
        val snack = editor.findViewById<View>(android.support.design.R.id.snackbar_text).parent.parent as View
        assertEquals(ContextCompat.getColor(editor, R.color.colorRed), (snack.background as ColorDrawable).color)
    }

    @Test
    fun rationaleOkAsksAgain() {
        editor.AskPermission()
        val request = shadowOf(editor).lastRequestedPermission
        shadowOf(editor.packageManager).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], true)
        // -1 is PackageManager.PERMISSION_DENIED; with the rationale flag on, the dialog shows,
        // and OK must send a new request.
        editor.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertNotSame(request, shadowOf(editor).lastRequestedPermission)
    }

    @Test
    fun shareSendsTheSavedPngOnceItIsScanned() {
        export("Share")
        val chooser = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("file://" + saved().path), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun onlyPngIsShared() {
        // A type other than png starts no activity at all.
        editor.ShareProduct("jpg", "/sdcard/cameraz/photo.jpg")
        assertNull(shadowOf(editor).nextStartedActivity)
    }

    @Test
    fun rateOpensTheStorePage() {
        export("Rate")
        val store = shadowOf(editor).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.calmelia.cameraforgoogle", store.dataString)
    }
}
