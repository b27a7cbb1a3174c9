/*
 * Tests style transfer in two ways. Through the editor, it taps style thumbnails and checks the
 * overlay and blend bar. Directly, it feeds Styler.Painters a fake model to check how pixels are
 * unpacked and packed.
 */
package com.calmelia.cameraforgoogle

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.tensorflow.contrib.android.TensorFlowInferenceInterface

@RunWith(RobolectricTestRunner::class)
class StyleTest {

    @Test
    fun styleTapsLayTheStyledPhotoOverTheOriginal() {
        val editor = Host.editorAfterSnap()
        editor.findViewById<View>(R.id.styles).performClick()
        // 26 distinct colours at (48, 48) means every style thumbnail differs there.
        assertEquals(26, editor.arraylist.map { it.bitmap.getPixel(48, 48) }.toSet().size)
        val styled = listOf(2, 5).map { position ->
            Host.tap(editor, position)
            assertEquals("Transfering Style", editor.findViewById<TextView>(R.id.percentman).text.toString())
            Host.idleUntil { editor.findViewById<View>(R.id.progressviewz).visibility == View.GONE }
            assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.seekview).visibility)
            assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.previewSet).visibility)
            Host.assertColor(Color.RED, Host.bitmap(editor.findViewById(R.id.preview)).getPixel(20, 20))
            // The last expression is the lambda's value, so styled holds each tap's overlay pixel
            // while the preview keeps the red original.
            Host.bitmap(editor.findViewById(R.id.previewSet)).getPixel(20, 20)
        }
        // Both styles must change the red photo and must differ from each other.
        assertNotEquals(Color.RED, styled[0])
        assertNotEquals(styled[0], styled[1])
    }

    /** Painters feeds the pixels as RGB floats and a one-hot style, and reads the output back as pixels. */
    @Test
    fun paintersRunsTheModelOnThePixels() {
        val fed = HashMap<String, FloatArray>()
        val model = object : TensorFlowInferenceInterface() {
            override fun fillNodeFloat(name: String, dims: IntArray, values: FloatArray) {
                // Cloned because Painters reuses its float buffer and overwrites it with the
                // output.
                fed[name] = values.clone()
            }

            override fun runInference(outputNames: Array<String>) {}

            override fun readNodeFloat(name: String, values: FloatArray) {
                // Every pixel reads back as 0, 0.5, 1, which packs to 0xFF007FFF.
                for (i in values.indices) values[i] = (i % 3) / 2f
            }
        }
        val photo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        // 0x33, 0x66 and 0x99 over 255 give 0.2, 0.4 and 0.6.
        photo.eraseColor(0xFF336699.toInt())
        val styled = Styler().Painters(photo, IntArray(1), FloatArray(3), model, 7)!!
        assertArrayEquals(floatArrayOf(0.2f, 0.4f, 0.6f), fed["input:0"], 0.001f)
        assertEquals(7, fed["style_num"]!!.indexOfFirst { it == 1f })
        assertEquals(0xFF007FFF.toInt(), styled.getPixel(0, 0))
    }
}
