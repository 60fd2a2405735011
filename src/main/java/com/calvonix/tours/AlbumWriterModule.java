/*
 * Exposes a React Native method that copies an image file into a named album under the shared
 * Pictures directory and resolves the promise with the new item's URI. write turns the path into a
 * File, then takes the MediaStore insert path on Android Q and later, or the direct-file path with
 * media scanning before that. Both paths go through copyFile, which streams the bytes with
 * copyStream. The source file is deleted only after a successful copy; any exception along the way
 * rejects the promise instead.
 */
package com.calvonix.tours;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.concurrent.SynchronousQueue;

public class AlbumWriterModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext mContext;

    AlbumWriterModule(ReactApplicationContext context) {
        super(context);

        mContext = context;
    }

    @Override
    public String getName() {
        return "AlbumWriterAndroid";
    }

    @ReactMethod
    public void write(String path, String album, Promise promise) {
        File file;
        Uri uri;

        try {
            if (path.startsWith("file://")) {
                file = new File(URI.create(path));
            } else if (path.startsWith("/")) {
                file = new File(path);
            } else {
                throw new IllegalArgumentException("Unsupported source: " + path);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uri = writeToScopedStorage(file, album);
            } else {
                uri = writeToLegacyStorage(file, album);
            }
        } catch (Exception ex) {
            promise.reject(ex);

            return;
        }

        // Runs only on success, so a failed write leaves the source in place; the result of delete
        // is not checked.
        file.delete();

        WritableNativeMap map = new WritableNativeMap();
        // The map has a single uri key, holding the MediaStore URI on Q and later or the scanner's
        // URI before that.
        map.putString("uri", uri.toString());
        promise.resolve(map);
    }

    private void copyFile(File source, File target) throws IOException {
        try (InputStream is = new FileInputStream(source);
             InputStream in = new BufferedInputStream(is);
             OutputStream os = new FileOutputStream(target);
             OutputStream out = new BufferedOutputStream(os)) {
            copyStream(in, out);
        }
    }

    private void copyFile(File source, Uri target) throws IOException {
        try (InputStream is = new FileInputStream(source);
             InputStream in = new BufferedInputStream(is);
             OutputStream out = mContext.getContentResolver().openOutputStream(target);
             OutputStream os = new BufferedOutputStream(out)) {
            copyStream(in, os);
        }
    }

    private void copyStream(InputStream in, OutputStream os) throws IOException {
        // Copies in 8 KiB chunks until read returns -1; closing the streams is left to the
        // callers' try-with-resources.
        byte[] buff = new byte[8 * 1024];

        int len;
        while ((len = in.read(buff)) != -1) {
            os.write(buff, 0, len);
        }
    }

    private void makeDirectoryExists(File dir) throws IOException {
        if (dir.isDirectory()) {
            return;
        }

        // A plain file with the album's name blocks the directory, so this fails at once instead
        // of attempting mkdirs.
        if (dir.exists()) {
            throw new IOException("Failed to create album directory");
        }

        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // Success is judged by the directory existing afterwards rather than by the mkdirs return
        // value.
        if (!dir.isDirectory()) {
            throw new IOException("Failed to create album directory");
        }
    }

    private Uri scanFile(File file) throws IOException {
        // Blocks the calling thread until the scanner callback hands over its result; the URI is
        // wrapped in an array because a SynchronousQueue rejects null elements and the scanner may
        // report a null URI.
        SynchronousQueue<Uri[]> queue = new SynchronousQueue<>();
        MediaScannerConnection.scanFile(mContext,
                new String[]{file.getPath()},
                null,
                (path, uri) -> {
                    // Retries the handoff when interrupted, so the waiting caller always receives
                    // a result.
                    while (true) {
                        try {
                            queue.put(new Uri[]{uri});
                            return;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Interrupts are logged and waiting resumes; a null URI in the handed-over array means the
        // scan failed.
        while (true) {
            Uri[] uris;
            try {
                uris = queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
                continue;
            }

            if (uris[0] == null) {
                throw new IOException("Failed to MediaScannerConnection#scanFile");
            }

            return uris[0];
        }
    }

    private Uri writeToLegacyStorage(File source, String album) throws IOException {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File albumDir = new File(pictures, album);

        makeDirectoryExists(albumDir);

        // Keeps the source file name; a file of the same name already in the album is overwritten,
        // since FileOutputStream truncates it.
        File newFile = new File(albumDir, source.getName());
        copyFile(source, newFile);

        return scanFile(newFile);
    }

    private Uri writeToScopedStorage(File source, String album) throws IOException {
        final ContentResolver resolver = mContext.getContentResolver();
        final Uri insertUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + album);
        // IS_PENDING set to 1 hides the entry from other apps while its bytes are still being
        // written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri newFile = resolver.insert(insertUri, values);
        if (newFile == null) {
            throw new IOException("Failed to add photo to media store");
        }

        try {
            copyFile(source, newFile);
        } catch (IOException e) {
            resolver.delete(newFile, null, null);
            throw e;
        }

        ContentValues updateValues = new ContentValues();
        updateValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
        // Clearing the pending flag publishes the image; when no row is updated the entry is
        // removed and the promise is rejected.
        int rows = resolver.update(newFile, updateValues, null, null);
        if (rows == 0) {
            resolver.delete(newFile, null, null);
            throw new IOException("Failed to update IS_PENDING attribute");
        }

        return newFile;
    }
}
