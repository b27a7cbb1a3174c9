/*
 * Turns a bitmap into a styled copy by running a TensorFlow model. Pixels are unpacked into RGB
 * floats and fed in with a one-hot style vector. The model's float output is then packed back into
 * opaque pixels. The caller supplies both buffers, and each call overwrites them.
 */
package com.calmelia.cameraforgoogle

import android.graphics.Bitmap

import org.tensorflow.contrib.android.TensorFlowInferenceInterface

class Styler {

    private val INPUT_NODE = "input:0"
    private val STYLE_NODE = "style_num"
    private val OUTPUT_NODE = "transformer/expand/conv3/conv/Sigmoid"

    /**
     * Length of the style vector; position must lie in 0 until 26, or the one-hot write throws.
     */
    private val NUM_STYLES = 26

    /**
     * Runs the style model on the bitmap with style `position` and returns the styled copy, the same
     * size. intValues holds one pixel per int and floatValues three floats (R, G, B in 0..1) per pixel.
     * Without an inference interface there is nothing to run, and the result is null.
     */
    fun Painters(bitmap: Bitmap, intValues: IntArray, floatValues: FloatArray,
                 inferenceInterface: TensorFlowInferenceInterface?, position: Int): Bitmap? {
        val inference = inferenceInterface ?: return null
        val width = bitmap.width
        val height = bitmap.height

        // intValues needs room for width * height pixels and floatValues for three times that, or
        // the copies below run past their ends.
        bitmap.getPixels(intValues, 0, width, 0, 0, width, height)
        for (i in 0..width * height - 1) {
            val pixel = intValues[i]
            // Example: 0xFF336699 gives 0.2, 0.4, 0.6; alpha is dropped on the way in.
            floatValues[i * 3] = ((pixel shr 16) and 0xFF) / 255.0f
            floatValues[i * 3 + 1] = ((pixel shr 8) and 0xFF) / 255.0f
            floatValues[i * 3 + 2] = (pixel and 0xFF) / 255.0f
        }

        // One-hot: the chosen style alone, at full weight.
        val styleValues = FloatArray(NUM_STYLES)
        styleValues[position] = 1.0f

        inference.fillNodeFloat(INPUT_NODE, intArrayOf(1, width, height, 3), floatValues)
        inference.fillNodeFloat(STYLE_NODE, intArrayOf(NUM_STYLES), styleValues)
        inference.runInference(arrayOf(OUTPUT_NODE))
        // The output overwrites floatValues, so the input floats are gone after this call.
        inference.readNodeFloat(OUTPUT_NODE, floatValues)

        for (i in 0..width * height - 1) {
            // Each float is scaled by 255 and truncated, with alpha forced to 0xFF: 0, 0.5 and 1
            // give 0xFF007FFF, since 127.5 truncates to 0x7F.
            intValues[i] = (0xFF000000.toInt()
                    or ((floatValues[i * 3] * 255).toInt() shl 16)
                    or ((floatValues[i * 3 + 1] * 255).toInt() shl 8)
                    or (floatValues[i * 3 + 2] * 255).toInt())
        }
        val styled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        styled.setPixels(intValues, 0, width, 0, 0, width, height)
        return styled
    }
}
