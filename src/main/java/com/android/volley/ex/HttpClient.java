/*
 * Performs a blocking HTTP GET with the same timeout for connecting and reading, and returns the
 * whole body decoded as UTF-8. A non-200 status and an I/O failure both come back as null, so
 * callers cannot tell them apart. On Android it has to run off the main thread because every
 * network call here blocks.
 */
package com.android.volley.ex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain synchronous HTTP GET on the caller's thread. (App class kept in Volley's package, where the
 * code imports it from.)
 */
public class HttpClient {

    /**
     * Milliseconds, so ten seconds each for the connect and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    /**
     * The body of a GET as UTF-8 text, or null when the request fails.
     */
    public String getJson(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // Any other status, including other 2xx codes such as 204, returns null before the
            // body is touched.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads 4 KB chunks until read returns -1. Decoding happens once at the end, so a
            // multi-byte character split across two chunks still decodes correctly.
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            // Runs on every path, the early null return and the IOException case included.
            if (conn != null)
                conn.disconnect();
        }
    }
}
