/*
 * Sends one JSON body by POST and turns the reply into an Apache HttpResponse whose entity already
 * holds the whole body. Callers can therefore read status and body after the connection is closed.
 * The connection is disconnected in finally, whether the exchange succeeds or throws.
 */
package com.pelvotix.sbs.error.tracking.android.intern.net;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts JSON with HttpURLConnection. Every answer, 4xx and 5xx included, comes back as a response
 * with an entity; only a failed connection throws.
 */
public final class HttpClient {

    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow server can take
     * longer than 10 s in total.
     */
    private static final int TIMEOUT = 10000;

    private HttpClient() {
    }

    @NotNull
    public static HttpResponse post(@NotNull String url, @NotNull JSONObject body) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            final OutputStream out = connection.getOutputStream();
            try {
                out.write(body.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }

            final int status = connection.getResponseCode();
            final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
            // Below 400 the body comes from the input stream. From 400 up getInputStream throws,
            // so the error stream is read instead. For example, a 503 reply is read from
            // getErrorStream.
            response.setEntity(new ByteArrayEntity(readAll(status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream())));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    @NotNull
    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // getErrorStream can be null when the server sent no body. The entity is then an empty
        // byte array.
        if (in != null) {
            try {
                final byte[] buffer = new byte[4096];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
