/*
 * Stand-in for the TensorFlow engine behind the old org.tensorflow.contrib.android API that the app calls
 * (the served tensorflow-android has another API and only Android native libraries, and the style model is
 * not shipped). It opens the model asset, keeps the fed nodes, and computes each requested output from the
 * fed image [1, w, h, 3] and style vector: every style lays its own colour cast over the image, a mix of
 * styles the mix of their casts.
 */
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TensorFlowInferenceInterface {

    private static final String ASSET_PREFIX = "file:///android_asset/";

    private final Map<String, float[]> nodes = new HashMap<>();
    private final Map<String, int[]> dims = new HashMap<>();

    public int initializeTensorFlow(AssetManager assetManager, String model) {
        String name = model.startsWith(ASSET_PREFIX) ? model.substring(ASSET_PREFIX.length()) : model;
        try (InputStream graph = assetManager.open(name)) {
            // The bytes are read and dropped, never parsed, while the library imports them as a
            // TensorFlow graph.
            while (graph.read() != -1) {
                // loads the whole graph
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        return 0;
    }

    public void fillNodeFloat(String inputName, int[] dimensions, float[] values) {
        nodes.put(inputName, values.clone());
        dims.put(inputName, dimensions.clone());
    }

    public void runInference(String[] outputNames) {
        float[] image = null;
        float[] style = null;
        // Inputs are picked by shape, not by name, and no graph runs; the library executes the
        // model to compute each named output, whereas here every name gets the same array.
        for (Map.Entry<String, int[]> node : dims.entrySet()) {
            int[] shape = node.getValue();
            if (shape.length == 4 && shape[3] == 3) {
                image = nodes.get(node.getKey());
            } else if (shape.length == 1) {
                style = nodes.get(node.getKey());
            }
        }
        float[] cast = new float[3];
        for (int s = 0; s < style.length; s++) {
            int color = Color.HSVToColor(new float[] {360f * s / style.length, 0.8f, 0.9f});
            cast[0] += style[s] * Color.red(color) / 255f;
            cast[1] += style[s] * Color.green(color) / 255f;
            cast[2] += style[s] * Color.blue(color) / 255f;
        }
        float[] output = new float[image.length];
        for (int i = 0; i < image.length; i++) {
            output[i] = (image[i] + cast[i % 3]) / 2;
        }
        for (String outputName : outputNames) {
            nodes.put(outputName, output);
        }
    }

    public void readNodeFloat(String outputName, float[] values) {
        System.arraycopy(nodes.get(outputName), 0, values, 0, values.length);
    }
}
