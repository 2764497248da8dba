/*
 * Checks the finer rules behind the channel screens under Robolectric: where the radius bar snaps
 * and which zoom each notch gives, the alert that blocks an incomplete form, how picked friends
 * merge, and how the chat pages back through history. It also checks how the chat's poll overlaps
 * with loading and sending. Each test reuses ChannelTest's setUp and tearDown through the setup
 * field, so the backend, the users ann, ben and cid, and the static pager controller are the ones
 * held in that class's static fields. Two tests hold the backend's store object in a synchronized
 * block (serverLock), so a request is still waiting when a poll or a send starts.
 */
package com.garvaro;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvaro.activity.ChannelCreateActivity;
import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.ChatAddMemberActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dto.Message;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.ActivityResultListener;
import com.garvaro.fragment.ChannelChatFragment;
import com.garvaro.fragment.FragmentConfig;
import com.garvaro.menu.ActionMenu;
import com.garvaro.stubserver.BackendServer;
import com.garvaro.support.Backend;
import com.garvaro.support.Screen;
import com.garvaro.view.ChannelSeekBar;
import com.garvaro.view.MobbMapView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.garvaro.ChannelTest.ann;
import static com.garvaro.ChannelTest.ben;
import static com.garvaro.ChannelTest.cid;
import static com.garvaro.ChannelTest.idle;
import static com.garvaro.ChannelTest.names;
import static com.garvaro.ChannelTest.openChannel;
import static com.garvaro.ChannelTest.thumbText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the channel jobs rest on: the radius notches, the alert for a form left empty, the
 * merge of picked friends, the chat's paging and its poll after leaving the chat.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelRulesTest {
    /**
     * Setup goes through an instance, but its effects land in ChannelTest's static fields, which
     * the static imports below read.
     */
    private final ChannelTest setup = new ChannelTest();

    /**
     * Must run before any helper is called: it starts the backend, registers the users, signs in
     * ann and clears the create screen's static member list left from an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        setup.setUp();
    }

    /**
     * Destroys the last chat controller so its poll timer does not keep calling the backend into
     * the next test.
     */
    @After
    public void tearDown() {
        setup.tearDown();
    }

    @Test
    public void radiusSnapsToTheNearestNotch() {
        // setup() takes the screen through create, start and resume, so its listeners are in place
        // before the bar is touched.
        ChannelCreateActivity create = Robolectric.buildActivity(ChannelCreateActivity.class).setup().get();
        ChannelSeekBar bar = (ChannelSeekBar) create.findViewById(R.id.radius);
        MobbMapView map = (MobbMapView) create.findViewById(R.id.channelCreateMap);
        // This is the listener the screen installed; calling onStopTrackingTouch on it plays the
        // release that triggers the snap.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // released at, snapped to, thumb text, zoom
        Object[][] cases = {{12, 0, "100.0 m", 17}, {13, 25, "500.0 m", 14}, {37, 25, "500.0 m", 14},
                {38, 50, "1.0 km", 14}, {62, 50, "1.0 km", 14}, {63, 75, "5.0 km", 11}, {87, 75, "5.0 km", 11},
                {88, 100, "30.0 km", 9}, {100, 100, "30.0 km", 9}};
        // The notches sit at 0, 25, 50, 75 and 100, and a release rounds to the nearest one: 37 is
        // 12 from 25 and 13 from 50, so it snaps to 25, while 38 goes to 50. Each notch also sets
        // the thumb label and a map zoom, and two notches share zoom 14.
        for (Object[] c : cases) {
            bar.setProgress((Integer) c[0]);
            listener.onStopTrackingTouch(bar);
            assertEquals("released at " + c[0], c[1], bar.getProgress());
            assertEquals(c[2], thumbText(bar));
            assertEquals(c[3], map.getZoomLevel());
        }
    }

    @Test
    public void emptyTopicOrMessageIsNamedAndNothingIsPosted() throws Exception {
        ChannelCreateActivity create = Robolectric.buildActivity(ChannelCreateActivity.class).setup().get();
        EditText topic = (EditText) create.findViewById(R.id.topic);
        EditText message = (EditText) create.findViewById(R.id.message);
        // Each case leaves the topic, the message or both empty; the alert must name exactly the
        // empty fields, so with both empty it mentions both.
        String[][] cases = {{"", "Hello"}, {"Jazz", ""}, {"", ""}};
        for (String[] c : cases) {
            topic.setText(c[0]);
            message.setText(c[1]);
            ((ActionMenu) create.findViewById(R.id.addChannelMenu)).getSecondButton().performClick();
            // getLatestAlertDialog returns the newest dialog shown, so the send button must have
            // opened a fresh alert for this case.
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            String shown = shadowOf(alert).getMessage().toString();
            assertTrue(alert.isShowing());
            assertEquals(shown, c[0].isEmpty(), shown.contains("channel name"));
            assertEquals(shown, c[1].isEmpty(), shown.contains("message"));
            // Dismissing before the next case keeps each case's checks on its own alert.
            alert.dismiss();
        }
        // Runs whatever the clicks posted to the main thread, so a screen start or request queued
        // there would show up below.
        idle();
        assertNull(shadowOf(create).getNextStartedActivity());
        // A sync with empty channel, invite and user maps returns what the server holds as new;
        // zero new channels means nothing was created.
        assertEquals(0, Backend.call("POST", "v1/profile/channels/sync/", ann, "data",
                "{\"channels\":{},\"invites\":{},\"users\":{}}").getJSONObject("channels").getJSONArray("new").length());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pickedFriendsAreMergedOnce() throws Exception {
        ChannelCreateActivity create = Robolectric.buildActivity(ChannelCreateActivity.class).setup().get();
        // openPicker parcels the intent, so the listener read here is the deserialized one the
        // picker itself would use.
        ChatAddMemberActivity picker = ChannelTest.openPicker(create, R.id.addInvitesButton);
        ActivityResultListener<List<Profile>> listener =
                (ActivityResultListener<List<Profile>>) picker.getIntent().getSerializableExtra("listener");
        // equal profiles from separate answers are other objects
        listener.onResult(picker, Arrays.asList(profile(ben.id, "Ben"), profile(ben.id, "Ben"), profile(cid.id, "Cid")));
        // Together with the call above, ben arrives three times and cid twice; the assertion at
        // the end expects each once, in the order first seen.
        listener.onResult(picker, Arrays.asList(profile(cid.id, "Cid"), profile(ben.id, "Ben")));
        // OK on a picker whose friends have not loaded yet hands on none
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        // With the paused executor in place, building this picker queues its background tasks
        // without running them.
        ChatAddMemberActivity early = Robolectric.buildActivity(ChatAddMemberActivity.class, picker.getIntent()).setup().get();
        ((ActionMenu) early.findViewById(R.id.friendsListMenu)).getSecondButton().performClick();
        // Restores the default executor before idling, so the paused one does not hold back later
        // tasks or tests.
        ShadowPausedAsyncTask.reset();
        // Delivers the results posted to the create screen before its member list is read.
        idle();
        assertEquals(Arrays.asList("Ben", "Cid"), names(create.findViewById(R.id.membersList)));
    }

    @Test
    public void fragmentConfigKeepsTheAnimationsGiven() {
        // Both the three-argument constructor and the four-argument one, called with null last,
        // must report the animations in the order given: enter first, exit second.
        for (FragmentConfig config : Arrays.asList(new FragmentConfig(ChannelChatFragment.class, R.anim.fade_out, R.anim.slide_from_left),
                new FragmentConfig(ChannelChatFragment.class, R.anim.fade_out, R.anim.slide_from_left, null))) {
            assertEquals(R.anim.fade_out, config.getEnterAnimation());
            assertEquals(R.anim.slide_from_left, config.getExitAnimation());
        }
    }

    @Test
    public void chatPagesOlderMessagesUntilNoneAreLeft() throws Exception {
        // channel() posts Hi all as the first message, so with m2 to m45 the channel holds 45
        // messages.
        int many = ChannelTest.channel(ann, "Many", "[]");
        for (int i = 2; i <= 45; i++) {
            say(many, "m" + i);
        }
        ChannelPagerActivity activity = openChannel(many, "Many");
        ListView list = (ListView) activity.findViewById(R.id.messageList);
        // One header row plus a page of 20: the newest 20 of 45 are m26 to m45, so row 1 holds
        // m26.
        Backend.waitFor(() -> list.getCount() == 1 + 20);
        // Row 0 is the Show more header; its view is fetched once here and checked after each
        // page.
        TextView showMore = (TextView) ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
        assertEquals("m26", message(list, 1));
        assertEquals(View.VISIBLE, showMore.getVisibility());
        showMore.performClick();
        // The second page adds m6 to m25, 20 more, so m6 becomes row 1.
        Backend.waitFor(() -> list.getCount() == 1 + 40);
        assertEquals("m6", message(list, 1));
        assertEquals(View.VISIBLE, showMore.getVisibility());
        showMore.performClick();
        // Only Hi all and m2 to m5 are left, so the last page brings 5 rows and the header hides
        // once the whole history is shown.
        Backend.waitFor(() -> list.getCount() == 1 + 45);
        assertEquals("Hi all", message(list, 1));
        assertEquals("m45", message(list, 45));
        assertEquals(View.GONE, showMore.getVisibility());
        // Destroys this chat's controller before openChannel replaces the static pager, so its
        // poll stops.
        setup.tearDown();

        // Hi all plus t2 to t20 make exactly 20 messages: one full first page, yet Show more must
        // stay hidden because nothing older exists.
        int twenty = ChannelTest.channel(ann, "Twenty", "[]");
        for (int i = 2; i <= 20; i++) {
            say(twenty, "t" + i);
        }
        ListView full = (ListView) openChannel(twenty, "Twenty").findViewById(R.id.messageList);
        Backend.waitFor(() -> full.getCount() == 1 + 20);
        assertEquals(View.GONE, ((HeaderViewListAdapter) full.getAdapter()).getView(0, null, full).getVisibility());
    }

    @Test
    public void chatPollsOnlyAfterTheFirstPageHasArrived() throws Exception {
        // Hi all plus s2 to s21 make 21 messages; the first page holds the newest 20, s2 to s21.
        int slow = ChannelTest.channel(ann, "Slow", "[]");
        for (int i = 2; i <= 21; i++) {
            say(slow, "s" + i);
        }
        ListView list;
        // Holding the lock on this thread keeps the backend from answering the first page request
        // for 600 ms, so the poll timer falls due while the page is still outstanding.
        synchronized (serverLock()) { // the first page is answered after the first poll was due
            list = (ListView) openChannel(slow, "Slow").findViewById(R.id.messageList);
            long due = System.currentTimeMillis() + 600;
            Backend.waitFor(() -> System.currentTimeMillis() > due);
        }
        // Waiting on at least rather than exactly 21 rows lets a duplicated page show up as extra
        // rows in the count checked after the second wait.
        Backend.waitFor(() -> list.getCount() >= 1 + 20);
        long later = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > later);
        // A poll that ran before the page or overlapped it would have added rows; exactly 20
        // messages plus the header, with s21 last at row 20, shows none did.
        assertEquals(1 + 20, list.getCount());
        assertEquals("s21", message(list, 20));
    }

    @Test
    public void chatPollsAgainAfterLeavingTheChat() throws Exception {
        int id = ChannelTest.channel(ann, "Jazz", "[]");
        ChannelPagerActivity activity = openChannel(id, "Jazz");
        ListView list = (ListView) activity.findViewById(R.id.messageList);
        Backend.waitFor(() -> list.getCount() == 2);
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so this
        // finds the chat fragment at page 0.
        ChannelChatFragment chat = (ChannelChatFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.channelViewPager + ":0");
        // Reads the fragment's private isMessageLoading flag by reflection; the waits below use it
        // to know that a poll request is under way.
        Field polling = ChannelChatFragment.class.getDeclaredField("isMessageLoading");
        polling.setAccessible(true);
        Backend.waitFor(() -> polling.getBoolean(chat));
        // the author's profile opens while a poll is under way, the header row opens nothing
        shadowOf(list).performItemClick(0);
        // getNextStartedActivity returns the first start not yet taken, so if the click on row 0
        // had started anything, the check below would see that start instead of the profile.
        shadowOf(list).performItemClick(1);
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing plays leaving the chat, and ben's message is posted while the chat is away.
        ChannelTest.pager.pause();
        say(id, "Welcome back");
        // On resume the poll starts again and blocks on the held lock; the send is then made while
        // that poll is still waiting.
        synchronized (serverLock()) { // Ann answers while the poll that brings it is under way
            ChannelTest.pager.resume();
            Backend.waitFor(() -> polling.getBoolean(chat));
            ((EditText) activity.findViewById(R.id.message)).setText("Thanks");
            activity.findViewById(R.id.sendButton).performClick();
        }
        Backend.waitFor(() -> Screen.texts(activity).contains("Thanks"));
        // Both the poll and the send's reply can carry Welcome back; it must appear only once.
        assertEquals(1, Collections.frequency(Screen.texts(activity), "Welcome back"));
    }

    /** While the test holds it, the backend stand-in answers nothing. */
    private static Object serverLock() throws Exception {
        // server is a static field, hence get(null); store is then read from that instance, and
        // callers synchronize on the object returned.
        Field server = Backend.class.getDeclaredField("server");
        Field store = BackendServer.class.getDeclaredField("store");
        server.setAccessible(true);
        store.setAccessible(true);
        return store.get(server.get(null));
    }

    private static void say(int channelId, String text) throws Exception {
        // Posts as ben, so from ann's screen these are another member's messages.
        Backend.call("POST", "v2/channels/" + channelId + "/messages/", ben, "message", text, "last_id", "0");
    }

    private static String message(ListView list, int position) {
        // Items past the header are Message objects; row 0 is the header, so callers pass 1 for
        // the oldest message shown.
        return ((Message) list.getItemAtPosition(position)).getMessage();
    }

    private static Profile profile(int id, String name) {
        // A new object on each call, so two profiles with the same id are never one instance.
        Profile profile = new Profile();
        profile.setUser_id(id);
        profile.setName(name);
        return profile;
    }
}
