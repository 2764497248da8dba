/*
 * Builds a multipart/form-data body in memory, with the text parts first and then the photo as a
 * JPEG part. It POSTs the body as the given user to the server named by garvaro.host, so
 * Backend.start must have run. The reply is read and checked for result ok, as in Backend.call.
 */
package com.garvaro.support;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;

/**
 * Test support: multipart uploads through the API (a post's photo, an avatar) as another user
 * makes them, for the data a test needs on the server.
 */
public final class Multipart {
    private Multipart() {
    }

    /** POSTs the picture as the JPEG part "photo" and the text pairs; returns the JSON, asserts ok. */
    public static JSONObject upload(String path, Backend.User as, Bitmap photo, String... pairs) throws Exception {
        // nanoTime makes the boundary unlikely to occur inside the texts or the JPEG bytes.
        String boundary = "----part" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Text values are written raw, without escaping.
        for (int i = 0; i < pairs.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pairs[i]
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + pairs[i + 1] + "\r\n").getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\""
                + "\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
        photo.compress(Bitmap.CompressFormat.JPEG, 100, body);
        // The closing boundary starts on its own line after the image bytes and ends with --.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

        // as.token is read with no null check, so unlike Backend.call this needs a user.
        URL url = new URL(System.getProperty("garvaro.host") + path + "?token=" + as.token);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = c.getOutputStream();
        out.write(body.toByteArray());
        out.close();
        InputStream in = c.getInputStream();
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            answer.write(buffer, 0, n);
        }
        in.close();
        JSONObject json = new JSONObject(answer.toString("UTF-8"));
        assertTrue(path + ": " + json, "ok".equals(json.optString("result")));
        return json;
    }
}
