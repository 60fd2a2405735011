/*
 * Describes an image by width, height, byte size, MIME type and, optionally, its raw bytes.
 * fromFileUri asks the media scanner for a content URI and hands it to fromContentUri, which reads
 * the fields from a MediaStore query. Whenever a step fails or finds nothing, the chain falls back
 * to fromInputStream, which reads the whole resource, picks JPEG or PNG from its first two bytes
 * and decodes only the bounds. init must be given the Application before any lookup, because the
 * scanner and content resolver both come from that shared static field.
 */
package ricoh.api.reactnativelocalserver;

import android.app.Application;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class MediaInfo {
    private static final String TAG = "MediaInfo";

    /**
     * Upper bound on how long filePathToContentUri blocks while it waits for the scanner callback.
     */
    private static final int MEDIASCAN_TIMEOUT = 1000; // [msec]

    /**
     * Shared by all instances and set only through init, so it is null until init runs.
     */
    private static Application mApplication;

    private final int mWidth;
    private final int mHeight;
    private final long mSize;
    private final MimeType mMimeType;
    /**
     * Raw file bytes, filled only by fromInputStream and null for MediaStore results.
     */
    private final byte[] mData;

    MediaInfo(int width, int height, long size, MimeType mimeType) {
        this(width, height, size, mimeType, null);
    }

    MediaInfo(int width, int height, long size, MimeType mimeType, byte[] data) {
        mWidth = width;
        mHeight = height;
        mSize = size;
        mMimeType = mimeType;
        mData = data;
    }

    static void init(Application application) {
        mApplication = application;
    }

    /**
     * Returns null for a null path, when the scan does not report back in time, or when the
     * waiting thread is interrupted. The MIME type given to the scanner comes from the file
     * extension.
     */
    private static Uri filePathToContentUri(String path) {
        if (path == null) {
            return null;
        }

        // The URI is wrapped in a one-element array because a LinkedBlockingQueue rejects null
        // elements and the scanner may report a null URI, so the wrapper still lets that null end
        // the wait.
        final BlockingQueue<Uri[]> queue = new LinkedBlockingQueue<>();

        MimeType mimeType = MimeType.fromPath(path);
        MediaScannerConnection.scanFile(mApplication,
                new String[]{path}, new String[]{mimeType.getName()},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        try {
                            queue.put(new Uri[]{uri});
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

        try {
            // Blocks the caller for up to 1000 ms, and a null result means the timeout passed.
            Uri[] uriArray = queue.poll(MEDIASCAN_TIMEOUT, TimeUnit.MILLISECONDS);
            return uriArray != null ? uriArray[0] : null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the resource twice: once fully into memory for the size, type and stored data, then
     * again as a stream for the bitmap bounds.
     */
    private static MediaInfo fromInputStream(Uri contentUri) throws IOException {
        byte[] rawdata = IOUtils.readUriToByteArray(contentUri);
        // The signature check needs two bytes, so an empty or one-byte resource fails here.
        if (rawdata.length < 2) {
            throw new IOException("File is too short: uri=" + contentUri);
        }

        MimeType mimeType;
        if (rawdata[0] == (byte) 0xFF && rawdata[1] == (byte) 0xD8) {
            mimeType = MimeType.JPEG;
        } else if (rawdata[0] == (byte) 0x89 && rawdata[1] == (byte) 0x50) {
            mimeType = MimeType.PNG;
        } else {
            throw new IOException("Unable to determine file type: uri=" + contentUri
                    + ", sign=" + Arrays.toString(new byte[]{rawdata[0], rawdata[1]}));
        }

        try (InputStream inputStream = IOUtils.openBufferedInputStream(contentUri)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only dimensions are decoded, so no pixel memory is allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);

            MediaInfo mediaInfo = new MediaInfo(
                    options.outWidth, options.outHeight, rawdata.length, mimeType, rawdata);
            Log.d(TAG, "Successful fromInputStream: uri=" + contentUri + ", mediaInfo=" + mediaInfo);
            return mediaInfo;
        }
    }

    /**
     * A null cursor, an empty cursor and any exception, including a missing column from
     * getColumnIndexOrThrow, all fall through to reading the bytes directly, which may still throw
     * IOException. An unrecognized MIME string becomes UNKNOWN rather than failing.
     */
    static MediaInfo fromContentUri(Uri contentUri) throws IOException {
        String[] columns = {
                MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.SIZE,
        };
        try (Cursor cursor = mApplication.getContentResolver().query(contentUri, columns, null, null, null, null)) {
            if (cursor == null) {
                Log.w(TAG, "ContentResolver#query returns null: uri=" + contentUri);
            } else if (cursor.moveToFirst()) {
                return new MediaInfo(
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.WIDTH)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.HEIGHT)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)),
                        MimeType.fromName(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE))));
            } else {
                Log.w(TAG, "Cursor#moveToFirst failed: uri=" + contentUri);
            }
        } catch (Exception e) {
            Log.w(TAG, "uri=" + contentUri, e);
        }

        return fromInputStream(contentUri);
    }

    /**
     * Any failure on the content-URI path, including an IOException from its own byte fallback, is
     * logged and retried by reading the file URI directly.
     */
    static MediaInfo fromFileUri(Uri fileUri) throws IOException {
        if (!"file".equals(fileUri.getScheme())) {
            throw new IllegalArgumentException("Uri scheme is not \"file://\"");
        }

        Uri contentUri = filePathToContentUri(fileUri.getPath());
        if (contentUri != null) {
            try {
                return fromContentUri(contentUri);
            } catch (Exception e) {
                Log.w(TAG, "uri=" + fileUri, e);
            }
        }
        return fromInputStream(fileUri);
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    long getSize() {
        return mSize;
    }

    byte[] getData() {
        return mData;
    }

    MimeType getMimeType() {
        return mMimeType;
    }

    @Override
    public String toString() {
        // mData is left out so that logging does not dump the file bytes.
        return "MediaInfo{"
                + "mWidth=" + mWidth
                + ", mHeight=" + mHeight
                + ", mSize=" + mSize
                + ", mMimeType=" + mMimeType
                + '}';
    }
}
