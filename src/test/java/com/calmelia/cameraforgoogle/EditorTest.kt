/*
 * Checks the editor activity ImageMagicks after a snap. It covers how the editor crops and shows
 * the photo and builds its filter thumbnails. It also covers running a tapped filter behind a
 * loading view, reporting a missing photo, switching between the filter and style lists, and
 * mapping the blend bar to the overlay's alpha. Each test opens its own editor through Host, which
 * waits for the photo or a toast before returning.
 */
package com.calmelia.cameraforgoogle

import android.content.Intent
import android.graphics.Color
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.github.zagum.switchicon.SwitchIconView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EditorTest {

    /**
     * Shorthand for findViewById, with the view type inferred from the call site.
     */
    private fun <T : View> ImageMagicks.view(id: Int) = findViewById<T>(id)

    @Test
    fun editorShowsThePhotoCroppedSquareFromTheTopWithFiltersOn() {
        // A 48 x 80 photo, red in its top 48 x 48 and blue below; the preview must be that top
        // square, so (24, 40) is red.
        val editor = Host.editorAfterSnap(Host.photo(48, 80, Color.RED, Color.BLUE))
        val shown = Host.bitmap(editor.view(R.id.preview))
        assertEquals(48, shown.width)
        assertEquals(48, shown.height)
        Host.assertColor(Color.RED, shown.getPixel(24, 40))
        assertTrue(editor.view<SwitchIconView>(R.id.filters).isIconEnabled)
        assertEquals(editor.gpuList.size, editor.view<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)
        // 17 distinct colours at (48, 48) means no two filter thumbnails match there, and each
        // thumbnail must be at least 49 pixels on a side.
        assertEquals(17, editor.arraylist.map { it.bitmap.getPixel(48, 48) }.toSet().size)
    }

    @Test
    fun filterTapsShowTheLoadingViewThenTheResult() {
        val editor = Host.editorAfterSnap()
        for (position in listOf(6, 0)) {
            Host.tap(editor, position)
            // A second filter call while one runs must change nothing: the checks below still
            // expect the tapped position's result.
            editor.FilterMan(3) // while it runs: ignored
            assertEquals(View.VISIBLE, editor.view<View>(R.id.progressviewz).visibility)
            assertEquals("Applying Filter", editor.view<TextView>(R.id.percentman).text.toString())
            // While the filter runs, the loading view shows the tapped thumbnail.
            assertEquals(editor.arraylist[position].bitmap.getPixel(48, 48),
                    Host.bitmap(editor.view(R.id.progressman)).getPixel(48, 48))
            Host.idleUntil { editor.view<View>(R.id.preview).visibility == View.VISIBLE }
            assertEquals(View.GONE, editor.view<View>(R.id.progressviewz).visibility)
            assertEquals(View.GONE, editor.view<View>(R.id.previewSet).visibility)
            assertEquals(View.GONE, editor.view<View>(R.id.seekview).visibility)
            val filtered = Host.bitmap(editor.view(R.id.preview))
            // The default photo is 40 x 60, so the filtered square is 40 wide; its red survives
            // within Host.assertColor's tolerance.
            assertEquals(40, filtered.width)
            Host.assertColor(Color.RED, filtered.getPixel(20, 20))
        }
    }

    @Test
    fun editorWithoutFramesToastsTheError() {
        // An intent with no extras gives the editor no photo; Host.editor returns once the toast
        // appears.
        val editor = Host.editor(Intent(RuntimeEnvironment.getApplication(), ImageMagicks::class.java))
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertNull(editor.view<ImageView>(R.id.preview).drawable)
    }

    /** Only one tab is on; a tap that turns its own tab off leaves the list as it was. */
    @Test
    fun tabsSwitchTheList() {
        val editor = Host.editorAfterSnap()
        val accent = ContextCompat.getColor(editor, R.color.colorAccent)
        val faint = ContextCompat.getColor(editor, R.color.colorFaint)
        editor.view<View>(R.id.styles).performClick()
        assertTrue(editor.view<SwitchIconView>(R.id.styles).isIconEnabled)
        assertFalse(editor.view<SwitchIconView>(R.id.filters).isIconEnabled)
        assertEquals(accent, editor.view<TextView>(R.id.styles_text).currentTextColor)
        assertEquals(faint, editor.view<TextView>(R.id.filters_text).currentTextColor)
        // 26 style items replace the filter list.
        assertEquals(26, editor.view<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)

        val styles = editor.adapter
        editor.view<View>(R.id.styles).performClick()
        assertFalse(editor.view<SwitchIconView>(R.id.styles).isIconEnabled)
        // The same adapter object stays, and the type preference still reads style.
        assertSame(styles, editor.adapter)
        assertEquals("style", PreferenceManager.getDefaultSharedPreferences(editor).getString("type", ""))

        editor.view<View>(R.id.filters).performClick()
        assertTrue(editor.view<SwitchIconView>(R.id.filters).isIconEnabled)
        assertEquals(accent, editor.view<TextView>(R.id.filters_text).currentTextColor)
        assertEquals(17, editor.view<RecyclerView>(R.id.recyclerview).adapter!!.itemCount)
    }

    @Test
    fun blendBarSetsTheOverlayAlpha() {
        val editor = Host.editorAfterSnap()
        // Setting progress from code still reaches the bar's listener; 120 becomes the overlay's
        // alpha unchanged.
        editor.view<SeekBar>(R.id.seeker).progress = 120
        assertEquals(120, editor.view<ImageView>(R.id.previewSet).imageAlpha)
    }
}
