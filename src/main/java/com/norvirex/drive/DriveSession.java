/*
 * Holds the signed-in session for the whole process and performs the login request that produces
 * it. login posts the credentials as JSON, reads the JSON reply and picks the session cookie out
 * of the Set-Cookie headers. It returns a Login value without touching the shared fields; accept
 * and clear change cookie, user and a generation counter together under the class lock. The
 * counter rises on every change, so a value read earlier differs after any accept or clear.
 */
package com.norvirex.drive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class DriveSession {
    static volatile String cookie;
    static volatile JSONObject user;
    static volatile long generation;
    /**
     * Synchronized so two concurrent updates cannot lose a generation increment.
     */
    static synchronized void accept(String value, JSONObject current) {
        cookie = value; user = current; generation++;
    }
    static synchronized void clear() {
        cookie = null; user = null; generation++;
    }

    static final class Login {
        final String cookie;
        final JSONObject user;
        Login(String cookie, JSONObject user) {
            this.cookie = cookie; this.user = user;
        }
    }

    static Login login(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
            UrlPolicy.ORIGIN + "/_drive_api/login").openConnection();
        // Redirects are not followed, so a 3xx reply arrives as a non-200 status and ends in
        // ApiError.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-YFK-Request", "1");
        connection.setRequestProperty("User-Agent", "YFKDrive-Android/0.4.0 Native");
        byte[] body = new JSONObject().put("name", username)
            .put("password", password).put("remember", false).toString()
            .getBytes("UTF-8");
        // Buffered, not streamed: in streaming mode the JDK's HttpURLConnection, which runs the app
        // under Robolectric, drops a 401's body and with it the server's message.
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // A 2xx reply is read from the input stream and anything else from the error stream.
            // The error stream may be null, which yields an empty JSON object.
            InputStream stream = status >= 200 && status < 300 ?
                connection.getInputStream() : connection.getErrorStream();
            JSONObject payload;
            try (InputStream source = stream) {
                payload = source == null ? new JSONObject() :
                    new JSONObject(TransferApi.read(source, 64 * 1024));
            }
            // Only exactly 200 succeeds; a 204, for example, still throws, with the server's
            // "error" text or the default message.
            if (status != 200) {
                throw new TransferApi.ApiError(status,
                    payload.optString("error", "登录失败，请稍后重试"), payload);
            }
            String session = null;
            for (Map.Entry<String, List<String>> header :
                connection.getHeaderFields().entrySet()) {
                // The status line's null key fails equalsIgnoreCase, so only real Set-Cookie
                // headers are read.
                if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
                for (String value : header.getValue())
                    for (String pair : value.split(";")) {
                        pair = pair.trim();
                        if (pair.matches("yfk_session=[A-Za-z0-9_-]+"))
                            session = pair;
                    }
            }
            if (session == null)
                throw new IOException("服务器未返回有效登录会话");
            // getJSONObject throws if the reply has no "user" object.
            return new Login(session, payload.getJSONObject("user"));
        } finally { connection.disconnect(); }
    }
}
