/*
 * Sends one job's requests to UrlPolicy.ORIGIN under "/_drive_api/". open builds each request with
 * the cookie and fixed headers, writes any body and records the connection as active. answer reads
 * and parses the reply, turns non-200 replies into ApiError, and always disconnects and clears
 * active. pause sets the flag and disconnects the active connection, so a call in flight fails and
 * every later call fails in check. check also serves DurableDownload as its pause check.
 */
package com.norvirex.drive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/** One job's calls to the drive API, sent with the session cookie; pause() stops them. */
final class TransferApi implements DurableDownload.Check {
    final String cookie;
    /**
     * Volatile because pause is called from a different thread than the requests.
     */
    volatile boolean paused;
    volatile HttpURLConnection active;

    TransferApi(String cookie) {
        this.cookie = cookie;
    }

    /** A non-200 answer; details is the JSON error body, such as the target's current version. */
    static final class ApiError extends IOException {
        final JSONObject details;

        ApiError(int status, String message, JSONObject details) {
            super(message);
            this.details = details;
        }
    }

    static String read(InputStream input, int maximum) throws IOException {
        return FolderDownloadService.read(input, maximum);
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    static String hex(byte[] bytes) {
        return DurableDownload.hex(bytes);
    }

    void pause() {
        paused = true;
        HttpURLConnection c = active;
        // Copied to a local first, because answer may set active to null at the same moment.
        if (c != null) c.disconnect();
    }

    @Override public void check() throws IOException {
        if (paused) throw new InterruptedIOException("已暂停");
    }

    HttpURLConnection open(String method, String action, Map<String, String> headers,
            byte[] body) throws IOException {
        // A paused job stops before connecting, so no request goes out.
        check();
        HttpURLConnection c = (HttpURLConnection) new URL(
            UrlPolicy.ORIGIN + "/_drive_api/" + action).openConnection();
        // Recorded before the body is written, so pause can also cut off an upload that is still
        // sending.
        active = c;
        // Redirects are not followed; a 3xx reply reaches answer and becomes an ApiError.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        c.setConnectTimeout(20000);
        c.setReadTimeout(30000);
        c.setRequestProperty("Cookie", cookie);
        c.setRequestProperty("X-YFK-Request", "1");
        c.setRequestProperty("User-Agent", "YFKDrive-Android/0.4.0 Native");
        if (headers != null) for (Map.Entry<String, String> h : headers.entrySet())
            c.setRequestProperty(h.getKey(), h.getValue());
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream output = c.getOutputStream()) {
                output.write(body);
            }
        }
        return c;
    }

    /** Reads a 200 answer as JSON; any other status throws ApiError with the server's message. */
    private JSONObject answer(HttpURLConnection c) throws Exception {
        try {
            int status = c.getResponseCode();
            // getErrorStream may return null, which the next lines treat as an empty JSON object.
            InputStream stream = status == 200 ? c.getInputStream() : c.getErrorStream();
            JSONObject payload;
            try (InputStream source = stream) {
                // The reply body is read up to a 1 MiB limit.
                String text = source == null ? "" : read(source, 1024 * 1024);
                payload = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            if (status != 200)
                throw new ApiError(status, payload.optString("error", "服务器返回 " + status), payload);
            return payload;
        } finally {
            c.disconnect();
            // Clearing active means a later pause has no finished connection to disconnect.
            active = null;
        }
    }

    JSONObject json(String action) throws Exception {
        return answer(open("GET", action, null, null));
    }

    JSONObject json(String action, JSONObject body) throws Exception {
        return answer(open("POST", action, Collections.singletonMap("Content-Type", "application/json"),
            body.toString().getBytes("UTF-8")));
    }

    JSONObject head(String path) throws Exception {
        HttpURLConnection c = open("HEAD", "download?path=" + encode(path), null, null);
        // The headers are read before answer, which disconnects; getContentLengthLong gives -1
        // when the length is unknown.
        long size = c.getContentLengthLong();
        String etag = c.getHeaderField("ETag");
        answer(c);
        return new JSONObject().put("etag", etag).put("size", size);
    }

    JSONObject chunk(String id, long offset, byte[] bytes) throws Exception {
        // The byte offset travels in the query string and the chunk as the raw body.
        return answer(open("POST", "upload-chunk?id=" + encode(id) + "&offset=" + offset,
            Collections.singletonMap("Content-Type", "application/octet-stream"), bytes));
    }
}
