/*
 * Starts a test-mode LocalServer and checks over HTTP that the media URIs serve the bundled sample
 * assets, that maxsize scales the photo, that a Range request gets partial content, and that
 * posting a video answers with the sample's URI while writing nothing.
 */
package ricoh.api.reactnativelocalserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A local server in test mode, in an application that starts none of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestModeTest {
    @Test
    public void testMediaAreTheSamplesAtTheirDeclaredSizeAndAPostedVideoIsNotSaved() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new LocalServer.Builder(application, true).build().start();
        String server = "http://127.0.0.1:" + PortFinder.PORT + "/";

        assertArrayEquals(application.getAssets().open("sample.jpg").readAllBytes(),
                Http.get(server + "content://media/external/images/media/1").body);
        assertArrayEquals(application.getAssets().open("sample.mp4").readAllBytes(),
                Http.get(server + "content://media/external/video/media/2").body);

        byte[] resized = Http.get(server + "content://media/external/images/media/1?maxsize=1024").body;
        // Decoding the response checks the real pixel size, not just a header.
        Bitmap photo = BitmapFactory.decodeByteArray(resized, 0, resized.length);
        assertEquals(1024, photo.getWidth());
        assertEquals(512, photo.getHeight());
        Http range = Http.get(server + "content://media/external/video/media/2", "Range", "bytes=5000-");
        assertEquals(206, range.status);
        // From byte 5000 the response ends at 20976519, so 20976519 - 5000 + 1 = 20971520 bytes
        // (20 MiB) are sent, short of the file's last byte 21138749: one range response stops
        // there.
        assertEquals("bytes 5000-20976519/21138750", range.connection.getHeaderField("Content-Range"));
        assertEquals(20971520, range.body.length);

        // The form's uri names a file that does not exist, yet the answer is 201 with the sample
        // video's URI.
        Http posted = Http.postForm(server + "videos/Tours/clip.mp4", "uri", "file:///nowhere/clip.mp4");
        assertEquals(201, posted.status);
        assertEquals("content://media/external/video/media/2", posted.json().getString("uri"));
        // No Tours folder under Movies shows that the posted path was not used to save anything.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Tours").exists());
    }
}
