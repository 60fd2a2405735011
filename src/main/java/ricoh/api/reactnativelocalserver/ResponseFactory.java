/*
 * Builds NanoHTTPD responses: chunked streams from bytes, from a content URI or from any stream,
 * and fixed-length JSON bodies. Each chunked overload ends in the InputStream form, which takes
 * the content type from the MimeType name.
 */
package ricoh.api.reactnativelocalserver;

import android.net.Uri;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseFactory {
    public static NanoHTTPD.Response chunked(
            NanoHTTPD.Response.IStatus status, MimeType mimeType, byte[] data) {
        return chunked(status, mimeType, new ByteArrayInputStream(data));
    }

    public static NanoHTTPD.Response chunked(
            NanoHTTPD.Response.IStatus status, MimeType mimeType, Uri contentUri) throws FileNotFoundException {
        // The URI is opened here, so a missing resource throws before any response exists.
        return chunked(status, mimeType, IOUtils.openBufferedInputStream(contentUri));
    }

    public static NanoHTTPD.Response chunked(
            NanoHTTPD.Response.IStatus status, MimeType mimeType, InputStream inputStream) {
        return NanoHTTPD.newChunkedResponse(status, mimeType.getName(), inputStream);
    }

    /**
     * The body is serialized up front, so its length is known and it is sent unchunked.
     */
    public static NanoHTTPD.Response json(NanoHTTPD.Response.IStatus status, JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(
                status, MimeType.JSON.getName(), body.toString());
    }

    /**
     * Puts the error's message under "message" and its full printed stack trace under
     * "stackTrace".
     */
    public static NanoHTTPD.Response json(NanoHTTPD.Response.IStatus status, Throwable e) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("message", e.getMessage());

        StringWriter stringWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(stringWriter));
        jsonObject.put("stackTrace", stringWriter.toString());

        return ResponseFactory.json(status, jsonObject);
    }
}
