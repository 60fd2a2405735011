package ricoh.api.reactnativelocalserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a THETA's live preview and keeps its latest whole frame, until cancelled or until the
 * stream ends.
 */
class ThetaLivePreviewTask extends FutureTask<Void> {
    /**
     * getFrame returns this very array until a first part is read. An empty result therefore means
     * no frame yet.
     */
    static final byte[] EMPTY_FRAME = new byte[0];

    private final AtomicReference<byte[]> mFrame;

    ThetaLivePreviewTask(String sessionId, String thetaUrl) {
        this(sessionId, thetaUrl, new AtomicReference<>(EMPTY_FRAME));
    }

    /**
     * The reference is made before super so that the callable and getFrame share it. The lambda
     * cannot reach a field of this before super returns.
     */
    private ThetaLivePreviewTask(
            String sessionId, String thetaUrl, AtomicReference<byte[]> frame) {
        super(() -> {
            // connect runs on the thread that runs the task, not at construction. Its IOException
            // fails the task.
            readFrames(connect(sessionId, thetaUrl), frame);
            return null;
        });
        mFrame = frame;
    }

    /**
     * Asks the camera for its live preview: camera._getLivePreview in a session (API 2.0),
     * camera.getLivePreview without one (API 2.1). Without a thetaUrl it asks the camera's own
     * address, or the one that the system property theta.url gives.
     */
    static HttpURLConnection connect(String sessionId, String thetaUrl) throws IOException {
        JSONObject command = new JSONObject();
        try {
            if (sessionId == null) {
                command.put("name", "camera.getLivePreview");
            } else {
                command.put("name", "camera._getLivePreview");
                command.put("parameters", new JSONObject().put("sessionId", sessionId));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }

        String baseUrl = thetaUrl == null ? System.getProperty("theta.url", "http://192.168.1.1") : thetaUrl;
        URL url = new URL(baseUrl + "/osc/commands/execute");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.setDoOutput(true);
        // The command body is written and closed before readFrames asks for the response.
        try (OutputStream outputStream = connection.getOutputStream()) {
            outputStream.write(command.toString().getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static void readFrames(HttpURLConnection connection, AtomicReference<byte[]> frame)
            throws IOException {
        try (InputStream inputStream = connection.getInputStream()) {
            MultipartParser parser = new MultipartParser(inputStream);
            // The interrupt flag is checked only between parts, so cancel(true) takes effect after
            // the current part.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] part = parser.nextPart();
                // a malformed part is passed over
                if (part != null) {
                    // Each whole part replaces the last one; older frames are not kept.
                    frame.set(part);
                }
            }
        } catch (EOFException e) {
            // the stream has ended
        } finally {
            // Runs on every exit: interrupt, end of stream or a failed read.
            connection.disconnect();
        }
    }

    /**
     * Never null: EMPTY_FRAME until the first part.
     */
    byte[] getFrame() {
        return mFrame.get();
    }
}
