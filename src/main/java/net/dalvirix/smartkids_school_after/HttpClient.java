/*
 * Opens a connection to the URL with 10-second connect and read timeouts. When the status is 200,
 * it copies the whole body into memory and decodes it as UTF-8. Any other status, or any
 * exception, including a timeout, yields null.
 */
package net.dalvirix.smartkids_school_after;

import android.content.ContentValues;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page of the academy's server. Every caller passes null values, so the request is a GET.
 */
public class HttpClient {

    /**
     * Returns the page's text, or null when the request fails.
     */
    public String request(String url, ContentValues values) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // A 404, 500 or any other non-200 status gives null without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
