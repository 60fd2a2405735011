/*
 * Drives the app's native modules by name through the Robolectric application's ReactNativeHost,
 * the same way JavaScript reaches them. It covers the local server's port, the album writer's move
 * into Pictures, the item dialog and the generated unimodule package list. Results come back
 * through one Promise that records each resolve or reject in order. A fake MediaStore provider is
 * installed before each test.
 */
package com.calvonix.tours;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.calvonix.tours.generated.BasePackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableNativeMap;

import expo.modules.constants.ConstantsPackage;
import expo.modules.filesystem.FileSystemPackage;
import expo.modules.imageloader.ImageLoaderPackage;
import expo.modules.keepawake.KeepAwakePackage;
import expo.modules.permissions.PermissionsPackage;

import host.MediaStoreProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.unimodules.core.interfaces.Package;

import ricoh.api.reactnativelocalserver.Http;

/** The jobs that the app's start registers, reached as JavaScript reaches them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Each value the promise resolves with and each throwable it rejects with, in the order they
     * arrive.
     */
    private final List<Object> mAnswers = new ArrayList<>();
    private final Promise mPromise = new Promise() {
        @Override
        public void resolve(Object value) {
            mAnswers.add(value);
        }

        @Override
        public void reject(Throwable throwable) {
            mAnswers.add(throwable);
        }
    };

    @Before
    public void setUp() {
        // Registers the fake provider under the MediaStore authority, so the content resolver's
        // inserts and reads go to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static NativeModule module(String name) {
        // Looks up the module by its JavaScript name on the app's own host, so the test uses the
        // instance that the app's packages registered.
        return ((ReactApplication) RuntimeEnvironment.getApplication()).getReactNativeHost().getNativeModule(name);
    }

    @Test
    public void portConstantIsWhereTheStartedServerAnswers() throws Exception {
        Object port = ((ReactContextBaseJavaModule) module("LocalServer")).getConstants().get("PORT");
        // Any unserved path answers 404, which shows that a server is listening on the advertised
        // port. Http.get retries while the server is still starting.
        assertEquals(404, Http.get("http://127.0.0.1:" + port + "/nowhere").status);
    }

    @Test
    public void writeMovesPhotoIntoTheAlbumThroughTheMediaStore() throws Exception {
        byte[] photo = {1, 2, 3};
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(source.toPath(), photo);

        ((AlbumWriterModule) module("AlbumWriterAndroid")).write("file://" + source.getPath(), "Tours", mPromise);

        // The answer is already recorded when write returns, so the first entry is a map whose uri
        // names the new media entry.
        Uri uri = Uri.parse(((WritableNativeMap) mAnswers.get(0)).getString("uri"));
        assertArrayEquals(photo, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes());
        // The same bytes also land in Pictures/Tours, under the source's file name.
        assertArrayEquals(photo, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "Tours/photo.jpg").toPath()));
        // The source file is moved, not copied.
        assertFalse(source.exists());
    }

    @Test
    public void writeRejectsAnUnsupportedSource() {
        ((AlbumWriterModule) module("AlbumWriterAndroid")).write("content://media/1", "Tours", mPromise);
        // A content URI is refused as a source; the rejection carries an IllegalArgumentException.
        assertTrue(mAnswers.get(0) instanceof IllegalArgumentException);
    }

    @Test
    public void itemDialogShowsTheItemsWithTheCurrentTintedAndCallsBackTheTappedRow() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialogModule) module("AlertDialogAndroid")).itemDialog(
                1, JavaOnlyArray.of("One", "Two", "Three"), "Pick", args -> mAnswers.addAll(Arrays.asList(args)));
        // The dialog is shown through the main looper, so the pending tasks are run before the
        // dialog is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pick", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ListAdapter rows = dialog.getListView().getAdapter();
        assertEquals(3, rows.getCount());
        for (int i = 0; i < 3; i++) {
            Spanned row = (Spanned) rows.getItem(i);
            ForegroundColorSpan[] tints = row.getSpans(0, row.length(), ForegroundColorSpan.class);
            assertEquals(Arrays.asList("One", "Two", "Three").get(i), row.toString());
            // Only row 1, the current index passed in, carries a tint span. The other rows are
            // plain text.
            assertEquals(i == 1 ? 1 : 0, tints.length);
            if (i == 1) {
                assertEquals(0xfffc5252, tints[0].getForegroundColor());
            }
        }

        // Tapping the third row calls back once, with its index 2 as the only argument.
        shadowOf(dialog.getListView()).performItemClick(2);
        assertEquals(Arrays.<Object>asList(2), mAnswers);
    }

    @Test
    public void basePackageListGivesTheFivePackagesNewEachCall() {
        // Two lists from separate BasePackageList objects, to show the list is rebuilt on each
        // call.
        List<Package> first = new BasePackageList().getPackageList();
        List<Package> second = new BasePackageList().getPackageList();
        List<Class<?>> expected = Arrays.asList(ConstantsPackage.class, FileSystemPackage.class,
                ImageLoaderPackage.class, KeepAwakePackage.class, PermissionsPackage.class);
        assertEquals(5, first.size());
        for (int i = 0; i < 5; i++) {
            assertEquals(expected.get(i), first.get(i).getClass());
            // The classes match in this order, but no package instance is shared between the two
            // lists.
            assertNotSame(first.get(i), second.get(i));
        }
    }
}
