/*
 * Checks the rules behind the post screens, using PostTest's helpers for posts, comments and
 * opening ContentActivity. Sending a comment merges in the latest comments from the backend and
 * keeps five until show all has loaded them all, and the header above the list is hidden, a button
 * or a plain label depending on how many are shown. Request.getBinaryResource is driven against a
 * local HTTP server that holds every answer until all callers have asked, proving that one
 * download serves all callers of a URL and fills the memory and database caches. The create form's
 * checks must name the missing fields and send nothing.
 */
package com.garvaro;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvaro.activity.ContentActivity;
import com.garvaro.activity.ContentCreateActivity;
import com.garvaro.activity.R;
import com.garvaro.app.GarvaroApp;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Screen;
import com.garvaro.view.DefaultImageStorage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.garvaro.PostTest.comment;
import static com.garvaro.PostTest.comments;
import static com.garvaro.PostTest.near;
import static com.garvaro.PostTest.open;
import static com.garvaro.PostTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the post jobs rest on: the comment list's merge and trim, the see-all header, the
 * binary queue and the image caches, and the create form's checks.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
public class PostRulesTest {

    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    /**
     * Ben writes the odd and Anna the even comments, so each line's author shows which comment it
     * is.
     */
    @Test
    public void sendingKeepsTheLatestFiveAndShowAllAddsOnlyTheMissingOnes() throws Exception {
        User anna = Backend.register("Anna");
        User ben = Backend.register("Ben");
        int post = post(anna, Color.BLUE, "Harbour");
        for (int i = 1; i <= 5; i++) {
            comment(post, i % 2 == 0 ? anna : ben, "c" + i);
        }
        ben.signIn();
        ContentActivity screen = open(post, anna);
        Backend.waitFor(() -> comments(screen).size() == 5);

        // Anna's c6 reaches only the backend, so it can appear only through the merge that follows
        // Ben's send of c7; the list then keeps the latest five and the header counts all seven.
        comment(post, anna, "c6");
        send(screen, "c7");
        Backend.waitFor(() -> comments(screen).contains("Ben: c7"));
        assertEquals(Arrays.asList("Ben: c3", "Anna: c4", "Ben: c5", "Anna: c6", "Ben: c7"), comments(screen));
        assertTrue(Screen.texts(screen).contains("Show all 7 comments"));

        // Show all adds c1 and c2 ahead of the five already shown, giving seven in order.
        screen.findViewById(R.id.seeAllButton).performClick();
        Backend.waitFor(() -> comments(screen).size() == 7);
        assertEquals(Arrays.asList("Ben: c1", "Anna: c2", "Ben: c3"), comments(screen).subList(0, 3));

        // Once all are shown, a send keeps every comment instead of trimming back to five, and the
        // header becomes a label.
        send(screen, "c8");
        Backend.waitFor(() -> comments(screen).size() == 8);
        assertEquals("Ben: c1", comments(screen).get(0));
        assertTrue(Screen.texts(screen).contains("8 comments:"));
    }

    @Test
    public void seeAllHeaderIsHiddenWithoutCommentsAndALabelWhenAllAreShown() throws Exception {
        User anna = Backend.register("Anna");
        User ben = Backend.register("Ben");
        int post = post(anna, Color.BLUE, "Harbour");
        ben.signIn();
        ContentActivity screen = open(post, anna);
        // A filled likes count shows the post has loaded before the header is checked.
        Backend.waitFor(() -> ((TextView) screen.findViewById(R.id.likesCount)).getText().length() > 0);
        // With no comments the header's parent row is hidden altogether.
        assertFalse(((View) screen.findViewById(R.id.seeAllTextView).getParent()).isShown());

        send(screen, "first");
        Backend.waitFor(() -> Screen.texts(screen).contains("1 comments:"));
        assertFalse(screen.findViewById(R.id.seeAllButton).isShown());

        // Four comments arrive from Anna and one is sent, six in all; since the list already
        // showed every comment it shows all six, with the label and no button.
        for (int i = 2; i <= 5; i++) {
            comment(post, anna, "c" + i);
        }
        send(screen, "sixth");
        Backend.waitFor(() -> comments(screen).size() == 6);
        assertTrue(Screen.texts(screen).contains("6 comments:"));
        assertFalse(screen.findViewById(R.id.seeAllButton).isShown());
    }

    @Test
    public void binaryQueueAnswersEveryCallerOfAUrlFromOneDownloadAndCachesIt() throws Exception {
        // Requests are counted per path, so a URL downloaded twice would show a count of two.
        Map<String, AtomicInteger> hits = new ConcurrentHashMap<String, AtomicInteger>();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        PostTest.picture(Color.RED).compress(Bitmap.CompressFormat.PNG, 100, png);
        // answers only once every caller has asked, so that the later callers wait in the queue
        CountDownLatch asked = new CountDownLatch(1);
        // Port 0 lets the system pick a free port.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        images.createContext("/", exchange -> {
            hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            try {
                // Each request blocks until the latch opens, at most five seconds, so every caller
                // has asked before any download ends.
                asked.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        try {
            // A path unique to this run keeps these URLs from matching any earlier cache entry.
            String path = "/" + System.nanoTime();
            String base = "http://127.0.0.1:" + images.getAddress().getPort() + path;
            // This URL is expected to fail; both of its callers must get an error.
            String dead = "http://127.0.0.1:1/none";
            String[] urls = {base + "a", base + "a", base + "b", base + "b", dead, dead, base + "c"};
            List<Caller> callers = new ArrayList<Caller>();
            for (String url : urls) {
                callers.add(Caller.ask(url));
            }
            asked.countDown();
            Backend.waitFor(() -> callers.stream().allMatch(c -> c.answers.size() == 2));
            for (int i = 0; i < urls.length; i++) {
                // Every caller is told loading first and then the result, red or error; both dead
                // entries are the same String object, so == picks them out.
                assertEquals(urls[i], Arrays.asList("loading", urls[i] == dead ? "error" : "red"), callers.get(i).answers);
            }
            // Each of the three paths is hit once, though a and b had two callers each.
            for (String url : new String[] {"a", "b", "c"}) {
                assertEquals(url, 1, hits.get(path + url).get());
            }

            // downloaded once: asked again, answered at once and queued for nothing
            assertEquals(Arrays.asList("red"), Caller.ask(base + "a").answers);
            // A fresh URL still downloads, while a is not fetched again.
            Caller next = Caller.ask(base + "e");
            Backend.waitFor(() -> next.answers.size() == 2);
            assertEquals(1, hits.get(path + "a").get());
            Backend.waitFor(() -> GarvaroApp.imageCacheDao.getImage(base + "a") != null);
            // only in the local database (an earlier run): answered from it at once, then refreshed
            GarvaroApp.imageCacheDao.createImage(PostTest.picture(Color.GREEN), base + "d");
            // The database copy answers green at once; the queued download then delivers the
            // server's red picture as a second answer.
            Caller stored = Caller.ask(base + "d");
            assertEquals(Arrays.asList("green"), stored.answers);
            Backend.waitFor(() -> stored.answers.size() == 2);
            assertEquals("red", stored.answers.get(1));
        } finally {
            images.stop(0);
        }
    }

    /**
     * Each OK names the fields still missing: both when empty, only the photo after a message is
     * typed, only the comment after a picture is picked and the message cleared.
     */
    @Test
    public void createNamesTheMissingFieldsAndSendsNothing() throws Exception {
        User dora = Backend.register("Dora").signIn();
        ContentCreateActivity screen = Robolectric.buildActivity(ContentCreateActivity.class).setup().get();
        assertEquals("Several fields are invalid: [photo, comment]", ok(screen));

        // no camera app: the camera choice starts nothing
        screen.findViewById(R.id.content).performClick();
        // Without a camera app the camera choice starts no activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.cameraButton).performClick();
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        ((EditText) screen.findViewById(R.id.message)).setText("Harbour");
        assertEquals("Several fields are invalid: [photo]", ok(screen));

        PostTest.pickFromGallery(screen, Color.GREEN);
        ((EditText) screen.findViewById(R.id.message)).setText("");
        assertEquals("Several fields are invalid: [comment]", ok(screen));
        // The screen stays open and the backend holds no post for Dora.
        assertFalse(screen.isFinishing());
        assertEquals(0, Backend.call("GET", "v1/user/" + dora.id + "/posts/", dora).getJSONArray("posts").length());
    }

    private static void send(ContentActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.commentText)).setText(text);
        // Sets the comment field and taps send; callers wait for the result themselves.
        screen.findViewById(R.id.sendButton).performClick();
    }

    /** Taps OK on the create screen; returns the alert it shows. */
    private static String ok(ContentCreateActivity screen) {
        ((ActionMenu) screen.findViewById(R.id.contentAddMenu)).getSecondButton().performClick();
        // Returns the message of the latest alert dialog, the one the OK tap raised.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** A caller of Request.getBinaryResource: what it was told, in order. */
    static class Caller implements RequestCallback {
        /**
         * Answers in arrival order; one caller can be answered more than once.
         */
        final List<String> answers = new ArrayList<String>();

        static Caller ask(String url) {
            Caller caller = new Caller();
            Request.getBinaryResource(url, caller);
            return caller;
        }

        @Override
        public void onSuccess(Response response) {
            Bitmap bitmap = response.getBitmap();
            // The loading thumb is compared by reference, so only that shared picture counts as
            // loading; any other bitmap is classed by colour.
            answers.add(bitmap == DefaultImageStorage.getLoadingThumb() ? "loading"
                    : near(Color.RED, bitmap) ? "red" : near(Color.GREEN, bitmap) ? "green" : "other");
        }

        @Override
        public void onError(MobbError error) {
            // Every error is recorded the same way, whatever its cause.
            answers.add("error");
        }
    }
}
