package ricoh.api.reactnativelocalserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import host.MediaStoreProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import ricoh.api.reactnativelocalserver.metadata.Xmp;

/** The local server's HTTP jobs, on the server that the app starts. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerHttpTest {
    /**
     * Six bytes that start with the JPEG SOI marker 0xffd8 followed by filler. The save paths must
     * store them unchanged.
     */
    private static final byte[] PHOTO = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4};

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + PortFinder.PORT + "/" + path;
    }

    private static File storage(String directory, String name, byte[] content) throws Exception {
        // Writes into the named public folder, creating its parent folders first, and returns the
        // file.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    private static byte[] read(Uri uri) throws Exception {
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    @Test
    public void unservedPathAnswers404AndPut405WithMessageAndStackTrace() throws Exception {
        Http notFound = Http.get(url("nowhere"));
        assertEquals(404, notFound.status);
        // A 404 message is the requested path; a 405 message is the method.
        assertEquals("/nowhere", notFound.json().getString("message"));
        assertTrue(notFound.json().getString("stackTrace").contains("NotFoundException"));

        // The path is the same one that GET finds missing, but here only the method is refused.
        Http put = Http.request("PUT", url("nowhere"), null, null);
        assertEquals(405, put.status);
        assertEquals("PUT", put.json().getString("message"));
        assertTrue(put.json().getString("stackTrace").contains("MethodNotAllowedException"));
    }

    @Test
    public void bundleResourceAnswersTheAssetWithItsType() throws Exception {
        Http response = Http.get(url("bundle-resources://app/sample.mp4"));
        // The asset's type comes back in Content-Type, here video/mp4 for the .mp4 file.
        assertEquals("video/mp4", response.connection.getContentType());
        assertArrayEquals(RuntimeEnvironment.getApplication().getAssets().open("sample.mp4").readAllBytes(), response.body);
    }

    @Test
    public void photoAnswersItsBytesAsStored() throws Exception {
        byte[] jpeg = RuntimeEnvironment.getApplication().getAssets().open("sample.jpg").readAllBytes();
        File file = storage(Environment.DIRECTORY_PICTURES, "stored.jpg", jpeg);
        Http byFile = Http.get(url("file://" + file.getPath()));
        assertArrayEquals(jpeg, byFile.body);
        // Answers carry a wildcard CORS header.
        assertEquals("*", byFile.connection.getHeaderField("Access-Control-Allow-Origin"));

        // The same file, registered in MediaStore by its data path, is also served by content URI.
        // With a maxsize of 5376, the bytes come back exactly as stored.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        assertArrayEquals(jpeg, Http.get(url(uri + "?maxsize=5376")).body);
    }

    @Test
    public void resizedPhotoKeepsItsMetadataWithTheNewSize() throws Exception {
        // A plain 400 by 200 blue JPEG is given an EXIF Make and a GPano XMP block, so the resize
        // has to carry both over.
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        File file = storage(Environment.DIRECTORY_PICTURES, "pano.jpg", out.toByteArray());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "RICOH");
        exif.saveAttributes();
        Xmp xmp = new Xmp();
        xmp.setProjectionType("equirectangular");
        xmp.setFullPanoWidthPixels(400);
        xmp.setFullPanoHeightPixels(200);
        xmp.setCroppedAreaImageWidthPixels(400);
        xmp.setCroppedAreaImageHeightPixels(200);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        // The XMP is spliced in right after the two SOI bytes, ahead of all existing segments.
        try (OutputStream fileOut = Files.newOutputStream(file.toPath())) {
            fileOut.write(jpeg, 0, 2);
            fileOut.write(xmp.toByteArray());
            fileOut.write(jpeg, 2, jpeg.length - 2);
        }

        // maxsize=100 bounds the longer side: 400 by 200 scales by 100/400 to 100 by 50.
        byte[] resized = Http.get(url("file://" + file.getPath() + "?maxsize=100")).body;

        Bitmap image = BitmapFactory.decodeByteArray(resized, 0, resized.length);
        assertEquals(100, image.getWidth());
        assertEquals(50, image.getHeight());
        ExifInterface resizedExif = new ExifInterface(new ByteArrayInputStream(resized));
        // Make survives the resize, while the EXIF size and all four XMP sizes now give the new
        // 100 by 50.
        assertEquals("RICOH", resizedExif.getAttribute(ExifInterface.TAG_MAKE));
        assertEquals(100, resizedExif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(50, resizedExif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
        Xmp resizedXmp = new Xmp(Xmp.splitJpeg(resized).getXmp());
        assertEquals("equirectangular", resizedXmp.getProjectionType());
        assertEquals(Integer.valueOf(100), resizedXmp.getFullPanoWidthPixels());
        assertEquals(Integer.valueOf(50), resizedXmp.getFullPanoHeightPixels());
        assertEquals(Integer.valueOf(100), resizedXmp.getCroppedAreaImageWidthPixels());
        assertEquals(Integer.valueOf(50), resizedXmp.getCroppedAreaImageHeightPixels());
    }

    @Test
    public void videoAnswersWholeOrAtMost20MiBFromTheRangeStart() throws Exception {
        // The file is 16 bytes longer than 20 MiB, so a range starting at byte 8 still has 20 MiB
        // plus 8 bytes left and reaches the cap.
        byte[] video = new byte[20 * 1024 * 1024 + 16];
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(video);
        File file = storage(Environment.DIRECTORY_MOVIES, "long.mp4", video);

        Http whole = Http.get(url("file://" + file.getPath()));
        // Without a Range header, the whole file comes back with status 200, even though it is
        // over the cap.
        assertEquals(200, whole.status);
        assertArrayEquals(video, whole.body);

        Http range = Http.get(url("file://" + file.getPath()), "Range", "bytes=8-");
        assertEquals(206, range.status);
        // The range is cut to 20 MiB. 20 MiB is 20971520 bytes, so last is 8 + 20971520 - 1 =
        // 20971527, and the total stays the file length, 20971536.
        int last = 8 + 20 * 1024 * 1024 - 1;
        assertEquals("bytes 8-" + last + "/" + video.length, range.connection.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(video, 8, last + 1), range.body);
    }

    @Test
    public void boundedStreamTakesNoBytePastItsBound() throws Exception {
        ByteArrayInputStream source = new ByteArrayInputStream(new byte[] {0, 1, 2, 3, 4, 5});
        // The bound is 3 of 6 bytes. The first read returns 3 although 10 were asked for, and the
        // next read is end of stream. The source's next byte is still 3, so nothing past the bound
        // was consumed.
        BoundedInputStream bounded = new BoundedInputStream(source, 3);
        assertEquals(3, bounded.read(new byte[10], 0, 10));
        assertEquals(-1, bounded.read(new byte[10], 0, 10));
        assertEquals(3, source.read());
    }

    @Test
    public void postedPhotoIsSavedInPicturesFromBlobBase64OrUrl() throws Exception {
        byte[] jpeg = RuntimeEnvironment.getApplication().getAssets().open("sample.jpg").readAllBytes();
        // One photo is sent each way: a multipart blob with a Make field, a base64 form field, and
        // a URL that the server fetches from its own bundle route.
        Http[] responses = {
                Http.postBlob(url("photos/Tours/blob.jpg"), PHOTO, "Make", "RICOH"),
                Http.postForm(url("photos/Tours/base64.jpg"), "base64", android.util.Base64.encodeToString(PHOTO, 0)),
                Http.postForm(url("photos/Tours/url.jpg"), "url", url("bundle-resources://app/sample.jpg")),
        };
        for (Http response : responses) {
            // Each save answers 201 with ok set to true.
            assertEquals(201, response.status);
            assertTrue(response.json().getBoolean("ok"));
        }
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tours");
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(album, "blob.jpg").toPath()));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(album, "base64.jpg").toPath()));
        assertArrayEquals(jpeg, Files.readAllBytes(new File(album, "url.jpg").toPath()));
        // The blob's extra field shows up as Make=RICOH in the first LocalServer log line.
        assertTrue(ShadowLog.getLogsForTag("LocalServer").get(0).msg.contains("Make=RICOH"));
    }

    @Test
    public void postedVideoIsCopiedToMoviesAndScanned() throws Exception {
        // The source is a file in Downloads, and its content does not have to be video.
        File source = storage(Environment.DIRECTORY_DOWNLOADS, "clip.mp4", PHOTO);
        Http response = Http.postForm(url("videos/Tours/clip.mp4"), "uri", Uri.fromFile(source).toString());
        assertEquals(201, response.status);
        Uri uri = Uri.parse(response.json().getString("uri"));
        // The answer's uri is a MediaStore content URI that reads back the copied bytes, and the
        // copy sits in Movies/Tours.
        assertEquals("content", uri.getScheme());
        assertArrayEquals(PHOTO, read(uri));
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES), "Tours/clip.mp4").toPath()));
    }

    @Test
    public void postedTempIsCopiedIntoTheTempDir() throws Exception {
        // A temp has no album: its uri is a file URI ending in LocalServerTemp/kept.jpg.
        JSONObject json = Http.postBlob(url("temps/kept.jpg"), PHOTO).json();
        Uri uri = Uri.parse(json.getString("uri"));
        assertTrue(uri.toString(), uri.toString().startsWith("file:/") && uri.getPath().endsWith("/LocalServerTemp/kept.jpg"));
        assertArrayEquals(PHOTO, read(uri));
    }

    @Test
    public void badRequestsAnswer400() throws Exception {
        File source = storage(Environment.DIRECTORY_DOWNLOADS, "x.jpg", PHOTO);
        File inPrivateStorage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "x.jpg");
        Files.write(inPrivateStorage.toPath(), PHOTO);
        // Each request is bad in its own way. They are a missing file, a file in app-private
        // storage, a photo url given as a file URI, and a content URI with no MediaStore row. The
        // rest are photo, video and temp posts with no source, a photo post with both uri and
        // base64 under a path containing "..", and a temp named "..".
        Http[] responses = {
                Http.get(url("file:///nowhere/x.jpg")),
                Http.get(url("file://" + inPrivateStorage.getPath())),
                Http.postForm(url("photos/Tours/file.jpg"), "url", Uri.fromFile(source).toString()),
                Http.get(url("content://media/external/images/media/99")),
                Http.postForm(url("photos/Tours/none.jpg"), "Make", "RICOH"),
                Http.postForm(url("photos/../x.jpg"), "uri", Uri.fromFile(source).toString(), "base64", "AAAA"),
                Http.postForm(url("videos/Tours/none.mp4"), "Make", "RICOH"),
                Http.postForm(url("temps/none.jpg"), "Make", "RICOH"),
                Http.postBlob(url("temps/.."), PHOTO),
        };
        for (Http response : responses) {
            // If the status is wrong, the assertion shows the server's body as its message.
            assertEquals(new String(response.body), 400, response.status);
        }
    }
}
