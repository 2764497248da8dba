/*
 * Holds one BackendServer in a static field. start() creates it, publishes its URL in the
 * garvaro.host system property and resets the app's static request and account state; it must run
 * before call(), which reads the server. register and befriend build users and relationships
 * through call(), which speaks HTTP directly as any user. User.signIn hands a user's token and id
 * to the app's Account. waitFor pumps Robolectric's main looper so the app's own requests deliver
 * their callbacks.
 */
package com.garvaro.support;

import android.os.Looper;

import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.JsonTaskPool;
import com.garvaro.mobbconnect.Request;
import com.garvaro.stubserver.BackendServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import org.json.JSONObject;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: one backend stand-in per sandbox, the app pointed at it through the garvaro.host
 * property, a plain HTTP client for making other users' data, and waiting for the app's requests.
 */
public final class Backend {
    private static BackendServer server;

    private Backend() {
    }

    /** Starts the server once and points the app at it; resets the app's process-wide state. */
    public static synchronized BackendServer start() throws Exception {
        // Created once per class loader; later start() calls reuse this server and the property
        // set here.
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("garvaro.host", server.baseUrl());
        }
        // Cleared on every start(), so queued requests, a signed-in account or a session cookie
        // from an earlier test don't carry into the next one.
        JsonTaskPool.getInstance().clearQueue();
        BinaryTaskPool.clearQueue();
        Account.getInstance().clear();
        Request.clearCookie();
        return server;
    }

    /** A user made on the server: its token and id, for calls and for signing the app in. */
    public static class User {
        public final String email;
        public final String token;
        public final int id;

        User(String email, String token, int id) {
            this.email = email;
            this.token = token;
            this.id = id;
        }

        /** Signs the app in as this user, as a login does. */
        public User signIn() {
            Account.getInstance().setToken(token);
            Account.getInstance().setUserId(id);
            return this;
        }
    }

    private static int users;

    /** Registers a new user with password "secret" through the API. */
    public static User register(String name) throws Exception {
        // The counter together with nanoTime keeps emails unique on a long-running server: Alice
        // as the first user gives alice1 followed by the nanosecond time.
        String email = name.toLowerCase() + (++users) + System.nanoTime() + "@mail.example";
        JSONObject json = call("POST", "v1/auth/register", null,
                "email", email, "password", "secret", "name", name, "sex", "1", "birthday", "0");
        return new User(email, json.getString("token"), json.getInt("user_id"));
    }

    /** Makes the two users friends: a invites b, b accepts. */
    public static void befriend(User a, User b) throws Exception {
        call("POST", "v1/profile/friends/" + b.id + "/", a);
        call("POST", "v1/profile/friends/" + a.id + "/", b);
    }

    /** Calls the API as the given user (null: no token) with form or query pairs. */
    public static JSONObject call(String method, String path, User as, String... pairs) throws Exception {
        // Each pair adds &key=value, URL-encoded, so name and Robert give &name=Robert. GET and
        // DELETE append this to the ?token= query, and POST sends it as the body without the
        // leading &.
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        String url = server.baseUrl() + path + "?token=" + (as == null ? "" : as.token);
        boolean post = method.equals("POST");
        HttpURLConnection c = (HttpURLConnection) new URL(post ? url : url + form).openConnection();
        c.setRequestMethod(method);
        if (post) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = c.getOutputStream();
            out.write(form.length() == 0 ? new byte[0] : form.substring(1).getBytes("UTF-8"));
            out.close();
        }
        // HttpURLConnection throws IOException here on an error status, which fails the test
        // before the JSON check.
        InputStream in = c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        assertTrue(path + ": " + json, "ok".equals(json.optString("result")));
        return json;
    }

    /** Runs the main looper until the condition holds (the app's requests are answered). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. The condition is tested after each idle, so callbacks
        // queued on the main looper run first, with a 10 ms sleep to give work on other threads
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
