/*
 * Sends JSON requests to the chat server and turns the answers into JSONObjects or raw bytes.
 * Every call goes through request, which adds the stored session cookie, and for a request with a
 * body also the csrf value, the JSON content type and the written body. Statuses of 400 and above
 * become an Api.Error carrying the server's error text, and a 401 also clears the stored session.
 * A successful /api/login has its cookie saved through Session. The csrf field is static, so a
 * value set through any one Api object goes with the POSTs of every other.
 */
package de.norvodor.teamchat.beta;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * JSON over HTTP with the chat server. The stored session cookie goes with every request and the
 * last csrf value with every POST. The server is https://chat.example unless the system property
 * teamchat.server names another.
 */
final class Api {
    /** One value for all Api objects; set from each state poll. */
    private static volatile String csrf;
    /**
     * The application context is kept rather than the one passed in, so an Api created by an
     * activity does not hold on to that activity.
     */
    private final Context context;

    /** An error status from the server, with its error text as the message. */
    static final class Error extends IOException {
        /**
         * The HTTP status code of the failed response, always 400 or above.
         */
        final int status;

        Error(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Api(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The property is read anew on each request, so a change takes effect with the next call.
     */
    static String server() {
        return System.getProperty("teamchat.server", "https://chat.example");
    }

    /**
     * This only checks whether a cookie is stored; because request clears it on a 401, this turns
     * false after any such answer.
     */
    boolean loggedIn() {
        return Session.cookie(context) != null;
    }

    void setCsrf(String value) {
        csrf = value;
    }

    /**
     * get and post read the whole body with no size cap and parse it as a JSON object, so a body
     * that is not a JSON object throws.
     */
    JSONObject get(String path) throws Exception {
        return new JSONObject(new String(request("GET", path, null, Integer.MAX_VALUE), StandardCharsets.UTF_8));
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return new JSONObject(new String(request("POST", path, body, Integer.MAX_VALUE), StandardCharsets.UTF_8));
    }

    /**
     * The limit caps the body in bytes; read throws an IOException once the body grows past it.
     */
    byte[] getBytes(String path, int limit) throws Exception {
        return request("GET", path, null, limit);
    }

    /** The session's channels, or null when the server has no /api/session. */
    JSONObject session() throws Exception {
        // A 404 means the server lacks the endpoint and yields null; every other error is passed
        // on to the caller.
        try {
            return get("/api/session");
        } catch (Error e) {
            if (e.status == 404) return null;
            throw e;
        }
    }

    private byte[] request(String method, String path, JSONObject body, int limit) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server() + path).openConnection();
        try {
            // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds for each read.
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            String cookie = Session.cookie(context);
            if (cookie != null) connection.setRequestProperty("Cookie", cookie);
            // Only a request with a body counts as a POST here, so GETs never carry the csrf
            // header.
            if (body != null) {
                if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request and waits for the status; an error body is read
            // with a 64 KiB cap.
            int status = connection.getResponseCode();
            if (status >= 400) {
                byte[] error = read(connection.getErrorStream(), 65536);
                if (status == 401) Session.clear(context);
                String text = "";
                // When the error body is not JSON or lacks an "error" field, the text stays empty
                // and the message falls back to the status, for example "Serverfehler 502".
                try { text = new JSONObject(new String(error, StandardCharsets.UTF_8)).optString("error"); } catch (Exception ignored) {}
                throw new Error(status, text.isEmpty() ? "Serverfehler " + status : text);
            }
            // For a header such as "sid=abc; Path=/; HttpOnly", split(";", 2)[0] keeps "sid=abc".
            String setCookie = connection.getHeaderField("Set-Cookie");
            // Only a sign-in hands out the session; its name=value pair is what goes back.
            if (setCookie != null && path.equals("/api/login")) Session.saveCookie(context, setCookie.split(";", 2)[0]);
            return read(connection.getInputStream(), limit);
        } finally {
            // The disconnect runs after both a successful read and a thrown Error.
            connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream can return, gives an empty array, and then the error
     * message falls back to the status. The size is checked before each chunk is written, so a
     * body of exactly limit bytes passes.
     */
    private static byte[] read(InputStream stream, int limit) throws IOException {
        if (stream == null) return new byte[0];
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                if (out.size() + read > limit) throw new IOException("Antwort zu groß.");
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
