package ricoh.api.reactnativelocalserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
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
    public void testMediaAreTheSamplesAndAPostedVideoIsNotSaved() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        new LocalServer.Builder(application, true).build().start();
        String server = "http://127.0.0.1:" + PortFinder.PORT + "/";

        assertArrayEquals(application.getAssets().open("sample.jpg").readAllBytes(),
                Http.get(server + "content://media/external/images/media/1").body);
        assertArrayEquals(application.getAssets().open("sample.mp4").readAllBytes(),
                Http.get(server + "content://media/external/video/media/2").body);

        Http posted = Http.postForm(server + "videos/Tours/clip.mp4", "uri", "file:///nowhere/clip.mp4");
        assertEquals(201, posted.status);
        assertEquals("content://media/external/video/media/2", posted.json().getString("uri"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "Tours").exists());
    }
}
