/*
 * Posts a form-encoded body and returns the reply text, or null on any failure, so callers test
 * for null only. The read helpers turn a reply that may be null or malformed into a number that
 * defaults to 0. hash gives a lowercase SHA-256 hex string, and intArrayToString joins ints with
 * commas.
 */
package org.drasavel.iqtest;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;

/**
 * Posts forms to the score and statistics servers and reads their JSON replies. The system
 * property iqtest.server (for example http://127.0.0.1:8099) replaces the scheme and host of every
 * address, so the app can talk to the replacement server on this machine.
 */
public class HttpUtils {

    public static String post(String url, Map<String, String> params) {
        String base = System.getProperty("iqtest.server");
        if (base != null && base.length() > 0) {
            // The regex removes the scheme and host, so only the path and query stay and are
            // appended to the base. An address without a scheme is kept whole and appended as it
            // is.
            url = base + url.replaceFirst("^[a-z]+://[^/]*", "");
        }
        HttpURLConnection connection = null;
        try {
            StringBuilder body = new StringBuilder();
            // Each key and value is URL-encoded as UTF-8, and a null value is sent as an empty
            // string. For example, {a=1, b=null} becomes "a=1&b=".
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Both connecting and reading give up after five seconds. The exception that follows
            // is turned into null below.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 counts as failure even though the server replied.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) reply.write(buffer, 0, n);
            in.close();
            return reply.toString("UTF-8");
        } catch (Exception e) {
            if (QBook.debugMode) Log.e("HttpUtils", "post to " + url + " failed: " + e);
            return null;
        } finally {
            // The connection is closed on success, on a non-200 reply and on failure alike.
            if (connection != null) connection.disconnect();
        }
    }

    public static int readInt(String response, String key) {
        // The cast drops the fraction, so 97.8 becomes 97, and a missing key gives 0.
        return (int) readDouble(response, key);
    }

    public static double readDouble(String response, String key) {
        // A null reply, text that is not JSON, or a missing or non-numeric key all give 0.
        if (response == null) return 0;
        try {
            return new JSONObject(response).optDouble(key, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    public static String hash(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The digest is 32 bytes, and each one becomes two hex digits, giving 64 characters.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 and UTF-8 are always present on the platform, so a failure here is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String intArrayToString(int[] values) {
        StringBuilder s = new StringBuilder();
        // A null array gives "", and {3, 0, 7} gives "3,0,7".
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) s.append(',');
            s.append(values[i]);
        }
        return s.toString();
    }
}
