/*
 * A test helper that sends one HTTP request and keeps the status, the connection and the whole
 * body. request is the only path that sends anything. It opens a connection, sets the headers from
 * name-value pairs, writes any body, and reads the answer in the constructor. get, post, postForm
 * and postBlob only shape the arguments for it.
 */
package ricoh.api.reactnativelocalserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** A request to a server on this machine, retried while the server is still starting, and its answer. */
public class Http {
    public final int status;
    public final HttpURLConnection connection;
    public final byte[] body;

    private Http(HttpURLConnection connection) throws IOException {
        this.connection = connection;
        status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream at 400 and above, so error statuses are
        // read from the error stream. This keeps their JSON body available.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        body = in.readAllBytes();
        in.close();
    }

    public static Http get(String url, String... headers) throws Exception {
        return request("GET", url, null, null, headers);
    }

    public static Http post(String url, String contentType, byte[] body) throws Exception {
        return request("POST", url, contentType, body);
    }

    public static Http postForm(String url, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields come as name and value pairs, and only the values are URL-encoded. For Make and
        // RICOH the form is Make=RICOH; each further pair adds &name=value. An odd count fails on
        // the last name.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        return post(url, "application/x-www-form-urlencoded", form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A form with the file part "blob" and the given fields. */
    public static Http postBlob(String url, byte[] blob, String... fields) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < fields.length; i += 2) {
            // Each field becomes its own form-data part, ahead of the file part, with its value
            // written as raw UTF-8.
            out.write(("--b0und\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--b0und\r\nContent-Disposition: form-data; name=\"blob\"; filename=\"blob\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(blob);
        // The closing boundary. The fixed boundary b0und must not appear inside the blob or the
        // field values.
        out.write("\r\n--b0und--\r\n".getBytes(StandardCharsets.UTF_8));
        return post(url, "multipart/form-data; boundary=b0und", out.toByteArray());
    }

    public static Http request(String method, String url, String contentType, byte[] body, String... headers)
            throws Exception {
        // Attempts run from 0 to 50, so there are up to 51 connections with 100 ms sleeps between
        // them, about five seconds, before the ConnectException is thrown.
        for (int attempt = 0; ; attempt++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            for (int i = 0; i < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            try {
                // Content-Type is set only when there is a body, so get sends none and its
                // contentType may be null.
                if (body != null) {
                    connection.setRequestProperty("Content-Type", contentType);
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body);
                    }
                }
                return new Http(connection);
            } catch (ConnectException e) {
                if (attempt == 50) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /**
     * Parses the body as UTF-8 JSON. The server's error answers carry message and stackTrace
     * fields this way.
     */
    public JSONObject json() throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
