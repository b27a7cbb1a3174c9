/*
 * Stand-in for the phone's GPU that GPUImage draws with offscreen. Robolectric loads javax.microedition's EGL
 * outside its sandbox, where it can't be shadowed, so GPUImage's PixelBuffer is made and torn down here
 * without EGL, with a stand-in GL10. Shaders are not run: glReadPixels hands back the image last uploaded
 * with GLUtils.texImage2D, bottom-up as in GL.
 */
package device;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

public class ShadowGpu {

    private static volatile Bitmap uploaded;

    @Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer", isInAndroidSdk = false)
    public static class Surface {
        @RealObject
        private Object pixelBuffer;

        @Implementation
        protected void __constructor__(int width, int height) {
            ReflectionHelpers.setField(pixelBuffer, "mWidth", width);
            ReflectionHelpers.setField(pixelBuffer, "mHeight", height);
            // Every GL10 call except glReadPixels does nothing and returns null, where real GL
            // would draw and report state.
            ReflectionHelpers.setField(pixelBuffer, "mGL", Proxy.newProxyInstance(GL10.class.getClassLoader(),
                    new Class<?>[] {GL10.class}, (proxy, method, args) -> {
                        if (method.getName().equals("glReadPixels")) {
                            readPixels((int) args[0], (int) args[1], (int) args[2], (int) args[3], (IntBuffer) args[6]);
                        }
                        return null;
                    }));
            ReflectionHelpers.setField(pixelBuffer, "mThreadOwner", Thread.currentThread().getName());
        }

        /** Draws the renderer's last queued work (its clean-up), as PixelBuffer does before releasing EGL. */
        @Implementation
        protected void destroy() {
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(pixelBuffer, "mRenderer");
            GL10 gl = ReflectionHelpers.getField(pixelBuffer, "mGL");
            renderer.onDrawFrame(gl);
            // No EGL surface or context is released afterwards, since none was ever made.
            renderer.onDrawFrame(gl);
        }

        private static void readPixels(int x, int y, int width, int height, IntBuffer out) {
            Bitmap image = uploaded;
            for (int row = 0; row < height; row++) {
                // GL counts rows from the bottom, so with a 4-row image and y 0, the first row
                // read is image row 3; pixels outside the image read as 0.
                int imageRow = image.getHeight() - 1 - (y + row);
                for (int col = 0; col < width; col++) {
                    boolean inside = imageRow >= 0 && x + col < image.getWidth();
                    out.put(row * width + col, inside ? image.getPixel(x + col, imageRow) : 0);
                }
            }
        }
    }

    @Implements(GLUtils.class)
    public static class Utils {
        @Implementation
        protected static int native_texImage2D(int target, int level, int internalFormat, Bitmap bitmap, int type,
                                               int border) {
            // The bitmap is kept rather than uploaded to a texture, and the last upload wins for
            // every buffer.
            uploaded = bitmap;
            return 0;
        }
    }
}
