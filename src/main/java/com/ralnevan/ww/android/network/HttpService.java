/*
 * Each send opens one HttpURLConnection on a fresh thread, reads the body from the input or error
 * stream, and reports to the handler; read drains a stream into a UTF-8 string.
 */
package com.ralnevan.ww.android.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends HTTP requests off the calling thread.
 */
public class HttpService {

    /**
     * A 2xx reply's body goes to onSuccess; any other status, with its body, or a failed
     * connection goes to onFailure.
     */
    public void send(final HttpRequest request, final HttpResponseHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so a non-2xx body read before the throw still reaches
                // onFailure; it stays null when the failure happens earlier.
                String content = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getPath()).openConnection();
                    try {
                        // The method must be set before getResponseCode, which sends the request.
                        connection.setRequestMethod(request.getMethod());
                        int status = connection.getResponseCode();
                        boolean ok = status >= 200 && status < 300;
                        // getErrorStream can be null when there is no error body; read then
                        // returns null.
                        content = read(ok ? connection.getInputStream() : connection.getErrorStream());
                        if (!ok) {
                            throw new IOException("HTTP " + status + " from " + request.getPath());
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    handler.onFailure(e, content);
                    return;
                }
                // Outside the try, so an exception thrown by onSuccess is not fed back to
                // onFailure.
                handler.onSuccess(content);
            }
        }).start();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            body.write(buffer, 0, n);
        }
        in.close();
        return body.toString("UTF-8");
    }
}
