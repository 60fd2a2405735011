// Stand-in for Android's media store, which Robolectric lacks: the provider for authority "media",
// keeping a row for each file on the device's storage that is added to it. Register it with
// Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY); it puts the
// public folders (Pictures, Movies, ...) in the storage's directory, as they are on a device.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowEnvironment;

public class MediaStoreProvider extends ContentProvider {
    /** The row of id N holds the file at N - 1. */
    private final List<File> mFiles = new ArrayList<>();

    @Override
    public boolean onCreate() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        return true;
    }

    /**
     * Adds the file at DATA, as the scanner does, or a new file named DISPLAY_NAME in RELATIVE_PATH
     * of the storage, as an app does; a file that has a row keeps it.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString(MediaStore.MediaColumns.DATA);
        File file = path != null ? new File(path) : new File(
                Environment.getExternalStoragePublicDirectory(
                        values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)),
                values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        if (!mFiles.contains(file)) {
            mFiles.add(file);
        }
        //noinspection ResultOfMethodCallIgnored
        file.getParentFile().mkdirs();
        return ContentUris.withAppendedId(uri, mFiles.indexOf(file) + 1);
    }

    private synchronized File getFile(Uri uri) {
        long id = ContentUris.parseId(uri);
        return id >= 1 && id <= mFiles.size() ? mFiles.get((int) id - 1) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = getFile(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports 1 for a known row but applies none of the values, unlike Android's media store.
        return getFile(uri) == null ? 0 : 1;
    }

    /**
     * WIDTH, HEIGHT, MIME_TYPE and SIZE, read from the stored file.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File file = getFile(uri);
        if (file == null || !file.isFile()) {
            return cursor;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(MediaStore.MediaColumns.WIDTH, Math.max(options.outWidth, 0));
        row.add(MediaStore.MediaColumns.HEIGHT, Math.max(options.outHeight, 0));
        row.add(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        row.add(MediaStore.MediaColumns.SIZE, file.length());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing. Android's media store removes the item and its row.
        return 0;
    }
}
