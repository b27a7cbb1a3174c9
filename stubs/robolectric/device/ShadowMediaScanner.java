/*
 * Stand-in for the phone's media scanner (a device service): Robolectric's shadow records the scanned files
 * but never answers; this one also answers each file on the main loop with a media uri, as the scanner does
 * once a file is in the media store.
 */
package device;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner extends ShadowMediaScannerConnection {

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            // The id is the path's position plus one, not a media store row, so each call numbers
            // its files from 1 again.
            Uri uri = Uri.parse("content://media/external/images/media/" + (i + 1));
            new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
        }
    }
}
