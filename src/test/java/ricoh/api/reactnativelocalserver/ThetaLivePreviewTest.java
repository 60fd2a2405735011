/*
 * Runs the app's /theta/ endpoints against a local camera server. startLivePreview, given a
 * session id and the camera address, starts pulling frames, and getLivePreviewFrame then gives the
 * latest JPEG, or 404 before any frame or after stopLivePreview. livePreview relays the camera's
 * multipart stream. Each test gets a fresh camera on its own port.
 */
package ricoh.api.reactnativelocalserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.ThetaCamera;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live preview jobs, on the server that the app starts, against the THETA stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ThetaLivePreviewTest {
    private HttpServer mCamera;
    private String mCameraUrl;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back from the bound address, so runs never
        // clash on a fixed port.
        mCamera = ThetaCamera.start(0);
        mCameraUrl = "http://127.0.0.1:" + mCamera.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // stop(0) waits no time for open exchanges before closing the server.
        mCamera.stop(0);
    }

    private static String url(String path) {
        return "http://127.0.0.1:" + PortFinder.PORT + "/theta/" + path;
    }

    private static boolean isJpeg(byte[] bytes) {
        // A JPEG starts with the SOI marker FF D8.
        return bytes.length > 2 && bytes[0] == (byte) 0xff && bytes[1] == (byte) 0xd8;
    }

    @Test
    public void startGivesFramesUntilStop() throws Exception {
        // Nothing has started yet, so there is no frame.
        assertEquals(404, Http.get(url("getLivePreviewFrame")).status);
        Http started = Http.get(url("startLivePreview?sessionId=SID_0001&thetaUrl=" + mCameraUrl));
        assertTrue(started.json().getBoolean("ok"));

        Http frame = Http.get(url("getLivePreviewFrame"));
        // Frames arrive asynchronously after start, so this polls up to 50 times at 100 ms, about
        // 5 s, while the answer is still 404.
        for (int i = 0; i < 50 && frame.status == 404; i++) {
            Thread.sleep(100);
            frame = Http.get(url("getLivePreviewFrame"));
        }
        assertEquals(200, frame.status);
        assertEquals("image/jpeg", frame.connection.getContentType());
        assertTrue(isJpeg(frame.body));

        assertTrue(Http.get(url("stopLivePreview")).json().getBoolean("ok"));
        // After stop the frame is gone again: 404 with ok false in the JSON body.
        Http stopped = Http.get(url("getLivePreviewFrame"));
        assertEquals(404, stopped.status);
        assertFalse(stopped.json().getBoolean("ok"));
    }

    @Test
    public void livePreviewRelaysTheCamerasStream() throws Exception {
        // livePreview takes the camera address from the theta.url system property, not from a
        // query parameter.
        System.setProperty("theta.url", mCameraUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(url("livePreview")).openConnection();
        try (InputStream in = connection.getInputStream()) {
            assertEquals(200, connection.getResponseCode());
            assertEquals("multipart/x-mixed-replace; boundary=\"---osclivepreview---\"", connection.getContentType());
            // One part is enough. The camera streams without end, so the disconnect in finally is
            // what closes the connection.
            assertTrue(isJpeg(new MultipartParser(in).nextPart()));
        } finally {
            connection.disconnect();
        }
    }
}
