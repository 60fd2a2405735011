/*
 * Static helpers that copy and read data through the Android ContentResolver, so file paths and
 * content Uris are handled the same way. File arguments become file Uris, the private open helpers
 * open and buffer streams, and copyStream moves the bytes. init must be called before any method
 * that opens a File or Uri, since those opens go through mContentResolver, which stays null until
 * then.
 */
package ricoh.api.reactnativelocalserver;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IOUtils {
    /**
     * Shared by all callers and replaced by each init call.
     */
    private static ContentResolver mContentResolver;

    private IOUtils() {
    }

    static void init(final ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    static void copyFile(final File source, final File destinationFile)
            throws IOException {
        copyFile(Uri.fromFile(source), Uri.fromFile(destinationFile));
    }

    static void copyFile(final File source, final Uri destinationFile)
            throws IOException {
        copyFile(Uri.fromFile(source), destinationFile);
    }

    static void copyFile(final URL url, final File destinationFile)
            throws IOException {
        // The connection is disconnected only on failure; else only its stream is closed by the
        // try block.
        final HttpURLConnection connection = (HttpURLConnection)
                url.openConnection();
        // Resources close in reverse order, out first, so the BufferedOutputStream flushes its
        // last bytes to the destination.
        try (final InputStream in = new BufferedInputStream(
                connection.getInputStream());
             final OutputStream out = openBufferedOutputStream
                     (destinationFile)) {
            copyStream(in, out);
        } catch (final IOException e) {
            connection.disconnect();
            throw e;
        }
    }

    /**
     * The source is opened before the destination; if opening the destination fails,
     * try-with-resources still closes the input already opened.
     */
    static void copyFile(final Uri source, final Uri destinationFile)
            throws IOException {
        try (final InputStream in = openBufferedInputStream(source);
             final OutputStream out = openBufferedOutputStream
                     (destinationFile)) {
            copyStream(in, out);
        }
    }

    static void copyStream(final InputStream in, final OutputStream out)
            throws IOException {
        // With an 8 KiB buffer, a 20000-byte input whose reads each fill the buffer moves as 8192,
        // 8192 and 3616 bytes before read returns -1. Neither stream is flushed or closed here, so
        // the callers own both.
        final byte[] buffer = new byte[8 * 1024];
        for (; ; ) {
            final int count = in.read(buffer);
            if (count == -1) {
                break;
            }
            out.write(buffer, 0, count);
        }
    }

    static InputStream openBufferedInputStream(final Uri uri) throws
            FileNotFoundException {
        return new BufferedInputStream(openInputStream(uri));
    }

    public static byte[] readFileToByteArray(final File fileEntry)
            throws IOException {
        return readUriToByteArray(Uri.fromFile(fileEntry));
    }

    /**
     * The whole content is held in memory with no size limit, so a large file takes that much
     * heap.
     */
    static byte[] readUriToByteArray(final Uri uri) throws IOException {
        try (final InputStream in = openBufferedInputStream(uri)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            copyStream(in, out);
            return out.toByteArray();
        }
    }

    static byte[] toByteArray(final Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, and the bytes are always JPEG whatever format
        // the bitmap came from.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end but leaves it open, so closing it is up to the caller.
     */
    static byte[] toByteArray(final InputStream inputStream)
            throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(inputStream, out);
        return out.toByteArray();
    }

    public static void writeByteArrayToFile(final byte[] data, final File file)
            throws IOException {
        // Closing the buffered stream flushes it, and a failed write still closes it through
        // try-with-resources.
        try (final OutputStream out = openBufferedOutputStream(file)) {
            out.write(data);
        }
    }

    private static OutputStream openBufferedOutputStream(final File file)
            throws FileNotFoundException {
        return openBufferedOutputStream(Uri.fromFile(file));
    }

    private static OutputStream openBufferedOutputStream(final Uri uri)
            throws FileNotFoundException {
        final OutputStream outputStream =
                mContentResolver.openOutputStream(uri);
        // openOutputStream may return null, so null is turned into FileNotFoundException and
        // callers only need to handle IOException.
        if (outputStream == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return new BufferedOutputStream(outputStream);
    }

    private static InputStream openInputStream(final Uri uri) throws
            FileNotFoundException {
        final InputStream inputStream = mContentResolver.openInputStream(uri);
        if (inputStream == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return inputStream;
    }
}
