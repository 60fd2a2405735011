/*
 * Serves the live preview endpoints. One background task at a time, held in mTask and guarded by
 * mLock, is started and stopped on request and supplies its latest frame to frame requests. A
 * separate call proxies the camera's preview response directly, copying its status, content type
 * and headers.
 */
package ricoh.api.reactnativelocalserver;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

class ThetaLivePreview {
    private static final String TAG = "ThetaLivePreview";

    /**
     * There is one worker thread, so a task submitted after a stop runs only once any earlier task
     * on that thread has returned.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Guards mTask so that start, stop and frame lookups see a consistent task reference.
     */
    private final Object mLock = new Object();
    private ThetaLivePreviewTask mTask;

    /**
     * Starting twice does no harm: the running task is kept and its parameters are not replaced,
     * and the reply is ok either way. A missing sessionId or thetaUrl parameter reaches the task
     * as null.
     */
    NanoHTTPD.Response newStartLivePreviewResponse(NanoHTTPD.IHTTPSession session) throws JSONException {
        synchronized (mLock) {
            if (mTask == null) {
                Log.d(TAG, "Start live preview");
                Map<String, String> queryParameters = session.getParms();
                String sessionId = queryParameters.get("sessionId");
                String thetaUrl = queryParameters.get("thetaUrl");
                mTask = new ThetaLivePreviewTask(sessionId, thetaUrl);
                mExecutor.submit(mTask);

            } else {
                Log.d(TAG, "Live preview has already started");
            }
            JSONObject responseBody = new JSONObject();
            responseBody.put("ok", true);
            return ResponseFactory.json(NanoHTTPD.Response.Status.OK, responseBody);
        }
    }

    /**
     * Only the frame reference is taken under the lock, and the response is built outside it.
     */
    NanoHTTPD.Response newGetLivePreviewFrameResponse() throws JSONException {
        byte[] frame;
        synchronized (mLock) {
            if (mTask == null) {
                frame = ThetaLivePreviewTask.EMPTY_FRAME;
            } else {
                frame = mTask.getFrame();
            }
        }

        // An empty frame, whether no task runs or the task has none yet, is answered with 404 and
        // ok false.
        if (frame.length == 0) {
            JSONObject responseBody = new JSONObject();
            responseBody.put("ok", false);
            return ResponseFactory.json(NanoHTTPD.Response.Status.NOT_FOUND, responseBody);
        }

        NanoHTTPD.Response response = ResponseFactory.chunked(NanoHTTPD.Response.Status.OK, MimeType.JPEG, frame);
        // Lets pages served from another origin fetch the frame.
        response.addHeader("Access-Control-Allow-Origin", "*");
        return response;
    }

    NanoHTTPD.Response newStopLivePreviewResponse() throws JSONException {
        synchronized (mLock) {
            if (mTask == null) {
                Log.d(TAG, "Live preview has already stopped");
            } else {
                Log.d(TAG, "Stop live preview");
                mTask.cancel(true);
                // Clearing the field lets the next start request create a fresh task.
                mTask = null;
            }
            JSONObject responseBody = new JSONObject();
            responseBody.put("ok", true);
            return ResponseFactory.json(NanoHTTPD.Response.Status.OK, responseBody);
        }
    }

    NanoHTTPD.Response newLivePreviewResponse() throws IOException {
        // Get response from camera
        HttpURLConnection httpURLConnection = ThetaLivePreviewTask.connect(null, null);

        // Falls back to 500 when the camera's status code has no matching constant.
        NanoHTTPD.Response.Status status = NanoHTTPD.Response.Status.INTERNAL_ERROR;
        for (NanoHTTPD.Response.Status it : NanoHTTPD.Response.Status.values()) {
            if (it.getRequestStatus() == httpURLConnection.getResponseCode()) {
                status = it;
                break;
            }
        }

        InputStream inputStream;
        try {
            inputStream = httpURLConnection.getInputStream();
        } catch (IOException e) {
            // The connection is closed here because no response will own the stream.
            httpURLConnection.disconnect();
            throw e;
        }

        // Convert response from camera
        NanoHTTPD.Response response = NanoHTTPD.newChunkedResponse(
                status,
                httpURLConnection.getContentType(),
                inputStream);
        Map<String, List<String>> headerFields = httpURLConnection.getHeaderFields();
        for (String key : headerFields.keySet()) {
            // HttpURLConnection reports the status line under a null key, and that line is not a
            // header to copy.
            if (key == null) {
                continue;
            }

            switch (key.toLowerCase()) {
                // The content type is already set on the response, and a chunked response sets its
                // own transfer encoding, so copying these would duplicate them.
                case "content-type":
                case "transfer-encoding":
                    continue;
                default:
                    List<String> values = headerFields.get(key);
                    if (values == null) {
                        continue;
                    }

                    for (String value : values) {
                        response.addHeader(key, value);
                    }
            }
        }
        return response;
    }
}
