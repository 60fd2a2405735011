// Stand-in for Android's media scanner, whose Robolectric shadow never calls back: adds each file to
// the media store stand-in and calls the listener from another thread, as the scanner does, with
// the file's content URI, or null for a file that isn't there. robolectric.properties names it.
package host;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        new Thread(() -> {
            for (String path : paths) {
                Uri uri = null;
                if (new File(path).isFile()) {
                    String mimeType = URLConnection.guessContentTypeFromName(path);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, path);
                    // Every type but video, audio included, lands among images here. Android's
                    // scanner files audio under its own collection.
                    uri = context.getContentResolver().insert(
                            mimeType != null && mimeType.startsWith("video/")
                                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            values);
                }
                if (callback != null) {
                    callback.onScanCompleted(path, uri);
                }
            }
        }).start();
    }
}
