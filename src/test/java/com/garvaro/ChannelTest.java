/*
 * Runs the channel screens end to end under Robolectric against a backend started fresh for each
 * test, signed in as ann, whose friends are ben and cid. The static users and the pager controller
 * are shared with ChannelRulesTest, which also calls the helpers here. openChannel records the
 * last chat it builds in pager and tearDown destroys it; openPicker and tick play the friend
 * picker; idle, thumbText and tapSeekBar drive the main looper and the radius bar. What the
 * screens send is checked afterwards through Backend.call, by what the API returns.
 */
package com.garvaro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvaro.activity.ChannelCreateActivity;
import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.ChatAddMemberActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.ChatMembersAdapter;
import com.garvaro.adapter.CreateChannelMemberAdapter;
import com.garvaro.adapter.SelectableMemberAdapter;
import com.garvaro.dto.AbstractProfile;
import com.garvaro.dto.MapPin;
import com.garvaro.dto.Profile;
import com.garvaro.map.CreateChannelOverlay;
import com.garvaro.menu.ActionMenu;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Multipart;
import com.garvaro.support.Screen;
import com.garvaro.util.MapMarkerUtil;
import com.garvaro.view.ChannelSeekBar;
import com.garvaro.view.MobbMapView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Channels as a user runs them, signed in as Ann, whose friends are Ben and Cid: create one, pick
 * friends to invite, chat in it, see and invite its members.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelTest {
    /**
     * Reassigned in every setUp, after the backend has started.
     */
    static User ann, ben, cid;
    /**
     * Holds the controller of the chat last opened by openChannel; tearDown destroys it and sets
     * it back to null.
     */
    static ActivityController<ChannelPagerActivity> pager;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        ann = Backend.register("Ann");
        ben = Backend.register("Ben");
        cid = Backend.register("Cid");
        Backend.befriend(ann, ben);
        Backend.befriend(ann, cid);
        ann.signIn();
        // the create screen keeps its picked members in a static list
        Field members = ChannelCreateActivity.class.getDeclaredField("members");
        members.setAccessible(true);
        ((List<?>) members.get(null)).clear();
    }

    @After
    public void tearDown() {
        // stops the chat's poll timer
        if (pager != null) {
            // Setting pager to null afterwards makes a second call do nothing, which
            // channelMembers relies on when it tears down an extra chat partway through.
            pager.pause().stop().destroy();
            pager = null;
        }
    }

    @Test
    public void createChannel() throws Exception {
        ChannelCreateActivity create = Robolectric.buildActivity(ChannelCreateActivity.class).setup().get();
        ChannelSeekBar bar = (ChannelSeekBar) create.findViewById(R.id.radius);
        MobbMapView map = (MobbMapView) create.findViewById(R.id.channelCreateMap);
        // A fresh screen starts at the 100 m notch with zoom 17.
        assertEquals("100.0 m", thumbText(bar));
        assertEquals(17, map.getZoomLevel());
        // A Canvas subclass records the radius of the circle the thumb draws, and nothing is
        // painted.
        float[] radius = new float[1];
        bar.getThumb().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                radius[0] = r;
            }
        });
        assertEquals("the round thumb fits its size", bar.getThumb().getIntrinsicWidth() / 2, radius[0], 0.5);

        ((EditText) create.findViewById(R.id.topic)).setText("Board games");
        ((EditText) create.findViewById(R.id.message)).setText("Who plays tonight?");
        ((Spinner) create.findViewById(R.id.category)).setSelection(3);
        // 0.7 of the track is progress 70, which snaps to the 75 notch: 5 km and zoom 11.
        tapSeekBar(bar, 0.7f);
        idle();
        assertEquals("5.0 km", thumbText(bar));
        assertEquals(11, map.getZoomLevel());
        // Spinner position 3 is shown as Event and sent as cat_id 4, as the search result below
        // confirms.
        assertTrue(Screen.texts(create).contains("Event"));
        // The first overlay item is the pin for the new channel; its bitmap must match the
        // category 4 marker and not the category 1 marker.
        CreateChannelOverlay overlay = (CreateChannelOverlay) map.getOverlays().get(0);
        Bitmap pin = ((BitmapDrawable) overlay.getItems().get(0).getMarker(0)).getBitmap();
        assertTrue(pin.sameAs(marker(create, 4)));
        assertFalse(pin.sameAs(marker(create, 1)));

        ((ActionMenu) create.findViewById(R.id.addChannelMenu)).getSecondButton().performClick();
        // The create request runs in the background, so the test waits until the chat screen's
        // start is recorded.
        Backend.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals(ChannelPagerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Board games", opened.getStringExtra("name"));
        // Defaults to 0 if the extra is missing, which would then fail the comparison with the
        // server's channel id.
        int id = opened.getIntExtra("id", 0);
        // the 5 km radius covers a point 3 km north of the device
        JSONObject found = Backend.call("GET", "v2/channels/search/local/", ann,
                "latitude", "0.027", "longitude", "0").getJSONArray("channels").getJSONObject(0);
        assertEquals(id, found.getInt("channel_id"));
        assertEquals("Board games", found.getString("topic"));
        assertEquals(4, found.getInt("cat_id"));
        // The text typed as the message becomes the channel's first message.
        assertEquals("Who plays tonight?", messages(id, ann).getJSONObject(0).getString("message"));

        // Once the posted work runs, the form is back at its defaults: empty fields, category Chat
        // and the 100 m radius.
        idle();
        assertEquals("", ((EditText) create.findViewById(R.id.topic)).getText().toString());
        assertEquals("", ((EditText) create.findViewById(R.id.message)).getText().toString());
        assertTrue(Screen.texts(create).contains("Chat"));
        assertEquals("100.0 m", thumbText(bar));
    }

    @Test
    public void pickFriendsToInvite() throws Exception {
        ChannelCreateActivity create = Robolectric.buildActivity(ChannelCreateActivity.class).setup().get();
        ListView members = (ListView) create.findViewById(R.id.membersList);
        // pick opens the picker, ticks ben and presses OK, which adds him to this list.
        pick(create, R.id.addInvitesButton, "Ben");
        assertEquals(Collections.singletonList("Ben"), names(members));

        ChatAddMemberActivity picker = openPicker(create, R.id.addInvitesButton);
        assertEquals("Ben is already picked", Collections.singletonList("Cid"), names(picker.findViewById(R.id.friendsList)));
        tick(picker, "Cid");
        idle();
        assertEquals(Arrays.asList("Ben", "Cid"), names(members));

        ((EditText) create.findViewById(R.id.topic)).setText("Picnic");
        ((EditText) create.findViewById(R.id.message)).setText("Sunday?");
        ((ActionMenu) create.findViewById(R.id.addChannelMenu)).getSecondButton().performClick();
        Backend.waitFor(() -> shadowOf(create).peekNextStartedActivity() != null);
        int id = shadowOf(create).getNextStartedActivity().getIntExtra("id", 0);
        // invite() also asserts that each friend holds exactly one invite.
        assertEquals(id, invite(ben).getInt("channel_id"));
        assertEquals(id, invite(cid).getInt("channel_id"));
        idle();
        // Creating the channel clears the picked members.
        assertEquals(Collections.emptyList(), names(members));
    }

    @Test
    public void channelChat() throws Exception {
        // The channel starts with ann's Hi all, and ben adds one reply.
        int id = channel(ann, "Jazz", "[]");
        Backend.call("POST", "v2/channels/" + id + "/messages/", ben, "message", "Hello Ann", "last_id", "0");
        ChannelPagerActivity activity = openChannel(id, "Jazz");
        ListView list = (ListView) activity.findViewById(R.id.messageList);
        // The header plus the two messages.
        Backend.waitFor(() -> list.getCount() == 3);
        List<String> texts = Screen.texts(activity);
        // Each author's name is shown just before the message text, oldest message first.
        assertTrue(texts.toString(), Collections.indexOfSubList(texts,
                Arrays.asList("Ann", "Hi all", "Ben", "Hello Ann")) >= 0);
        // With only two messages, the Show more text must not appear.
        assertFalse(texts.contains("Show more"));

        ((EditText) activity.findViewById(R.id.message)).setText("Count me in");
        activity.findViewById(R.id.sendButton).performClick();
        Backend.waitFor(() -> Screen.texts(activity).contains("Count me in"));
        // Read back as ben, to check that the server stored the message under ann's id.
        assertEquals("Count me in", last(messages(id, ben)).getString("message"));
        assertEquals(ann.id, last(messages(id, ben)).getInt("user_id"));

        // ben's new message reaches the open chat only through its poll.
        Backend.call("POST", "v2/channels/" + id + "/messages/", ben, "message", "See you", "last_id", "0");
        Backend.waitFor(() -> Screen.texts(activity).contains("See you"));
        // A further second of polling must not add the same message again, and the sent message
        // must not be added both by the send and by a poll.
        final long later = System.currentTimeMillis() + 1000;
        Backend.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(1, Collections.frequency(Screen.texts(activity), "See you"));
        assertEquals(1, Collections.frequency(Screen.texts(activity), "Count me in"));
    }

    @Test
    public void channelMembers() throws Exception {
        // ben is invited when the channel is made, and the next call makes him a member, as the
        // count of 2 below shows.
        int id = channel(ann, "Jazz", "[" + ben.id + "]");
        Backend.call("POST", "v1/profile/channels/" + id + "/", ben);
        ChannelPagerActivity activity = openChannel(id, "Jazz");
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Tab 1 holds the member list.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        ListView list = (ListView) activity.findViewById(R.id.membersList);
        // The header plus two members.
        Backend.waitFor(() -> list.getCount() == 3);
        // Advances the looper clock by a second, so delayed main-thread tasks run before the count
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("2", ((TextView) activity.findViewById(R.id.membersCount)).getText().toString());
        assertEquals(Arrays.asList("Ann", "Ben"), names(list));

        shadowOf(list).performItemClick(0); // the header opens nothing
        // Row 2 is ben, because the header takes row 0 and ann row 1.
        shadowOf(list).performItemClick(2);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ben.id, profile.getIntExtra("profileId", 0));

        // another channel's members seen meanwhile
        ActivityController<ChannelPagerActivity> first = pager;
        // openChannel replaces pager, so the Jazz controller is kept aside; tearDown destroys the
        // Blues chat, then pager points back at Jazz for the final tearDown.
        openChannel(channel(ann, "Blues", "[]"), "Blues");
        tearDown();
        pager = first;
        // R.id.add on the chat screen opens the picker for adding members to this channel.
        ChatAddMemberActivity picker = openPicker(activity, R.id.add);
        assertEquals("Ben is a member", Collections.singletonList("Cid"), names(picker.findViewById(R.id.friendsList)));
        tick(picker, "Cid");
        // The invites are sent in the background, and the toast marks when they are done.
        Backend.waitFor(() -> "All friendInvites have been sent".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject invite = invite(cid);
        assertEquals(id, invite.getInt("channel_id"));
        // users_ids starts with the inviter, ann.
        assertEquals(ann.id, invite.getJSONArray("users_ids").getInt(0));
    }

    @Test
    public void recycledMemberRowsShowTheirOwnMember() throws Exception {
        // each row is bound to Ben, whose avatar is still downloading, then reused for Cid
        List<Profile> both = Arrays.asList(user(new Profile(), ben, avatar(ben)), user(new Profile(), cid, null));
        // A bare Activity supplies the context for the three adapters.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        List<Profile> picked = new ArrayList<Profile>();
        // All three adapters show the same two profiles, and images holds each adapter's avatar
        // view id in the same order.
        ArrayAdapter<?>[] adapters = {new ChatMembersAdapter(activity, R.layout.chat_members_list_item, both),
                new SelectableMemberAdapter(activity, R.layout.chat_add_member_list_item, both, picked),
                new CreateChannelMemberAdapter(activity, R.layout.create_channel_list_item, both)};
        int[] images = {R.id.membersListViewItemImage, R.id.addMemberListViewItemImage, R.id.membersListViewItemImage};
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            // Passing null as the convert view makes each adapter inflate a new row for ben, which
            // starts his avatar download.
            rows[i] = adapters[i].getView(0, null, parent);
        }
        CheckBox check = (CheckBox) rows[1].findViewById(R.id.addMemberListViewItemCheck);
        // Ticks ben in the selectable row, which adds him to picked.
        check.performClick();
        for (int i = 0; i < 3; i++) {
            // Rebinds each row to cid through the reused view, as a ListView does when it recycles
            // rows.
            adapters[i].getView(1, rows[i], parent);
        }
        // The checkbox must follow picked for the profile now shown, not keep the tick the reused
        // view had.
        assertFalse("Cid is not picked", check.isChecked());
        // Finishes the pending image loads, ben's red avatar among them.
        ChannelsScreenTest.imagesLoaded();
        for (int i = 0; i < 3; i++) {
            // ben's late avatar must not land in a row now bound to cid, who has no avatar.
            assertFalse(PostTest.near(Color.RED, PostTest.shown(rows[i].findViewById(images[i]))));
        }
        // A new row for ben does show the red avatar, so the loads above did complete.
        assertTrue(PostTest.near(Color.RED, PostTest.shown(adapters[0].getView(0, null, parent).findViewById(images[0]))));
    }

    /** The profile (or invite) of the user as lists get it, with the avatar's URL or none. */
    static <T extends AbstractProfile> T user(T profile, User user, String avatar) {
        // Fills only the fields the lists read: the name is taken from user.email, sex is fixed at
        // 1, and the same object is returned.
        profile.setUser_id(user.id);
        profile.setName(user.email);
        profile.setSex(1);
        profile.setAvatar(avatar);
        return profile;
    }

    /** Uploads a red avatar for the user; returns its URL. */
    static String avatar(User user) throws Exception {
        // Uploads a red picture as multipart data; the response's avatar field holds the URL.
        return Multipart.upload("v1/profile/photo/", user, PostTest.picture(Color.RED)).getString("avatar");
    }

    static ChannelPagerActivity openChannel(int id, String name) {
        // setup() takes the chat through create, start and resume, so its loading and polling
        // begin at once.
        Intent intent = new Intent().setClassName("com.garvaro.activity", ChannelPagerActivity.class.getName())
                .putExtra("id", id).putExtra("name", name);
        // Overwrites pager without destroying the previous controller; a caller that opens a
        // second chat must tear down the first or keep it itself.
        pager = Robolectric.buildActivity(ChannelPagerActivity.class, intent).setup();
        return pager.get();
    }

    /** Makes a channel through the API (G1) with the first message "Hi all". */
    static int channel(User owner, String topic, String invitees) throws Exception {
        // Fixed at latitude and longitude 0, category 1 and radius 1.0; invitees is a JSON array
        // of user ids, as in "[" + ben.id + "]", or "[]" for none.
        return Backend.call("POST", "v1/profile/channels/", owner, "topic", topic, "message", "Hi all",
                "address", "", "latitude", "0", "longitude", "0", "cat_id", "1", "radius", "1.0",
                "users", invitees).getInt("channel_id");
    }

    static JSONArray messages(int channelId, User as) throws Exception {
        // Asks for at most 20 messages.
        return Backend.call("GET", "v2/channels/" + channelId + "/messages/", as, "count", "20")
                .getJSONArray("messages");
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // Throws JSONException on an empty array, because the index is then -1.
        return array.getJSONObject(array.length() - 1);
    }

    /** The one channel invite the user holds, seen from the user's side (G3). */
    static JSONObject invite(User user) throws Exception {
        // Empty channel, invite and user maps make the sync return every invite as new.
        JSONArray invites = Backend.call("POST", "v1/profile/channels/sync/", user, "data",
                "{\"channels\":{},\"invites\":{},\"users\":{}}").getJSONObject("invites").getJSONArray("new");
        // Exactly one invite is required, so a duplicate or missing invite fails here.
        assertEquals(1, invites.length());
        return invites.getJSONObject(0);
    }

    /** Taps the button that opens the picker and returns the picker with its friends loaded. */
    static ChatAddMemberActivity openPicker(Activity from, int button) throws Exception {
        from.findViewById(button).performClick();
        // Takes the intent off the list of started activities, so the next call sees only later
        // starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(ChatAddMemberActivity.class.getName(), intent.getComponent().getClassName());
        // parcelled as on a device, where the listener travels serialized
        Parcel parcel = Parcel.obtain();
        // Writing and reading back through a Parcel serializes the extras as a device would.
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        ChatAddMemberActivity picker = Robolectric.buildActivity(ChatAddMemberActivity.class, intent).setup().get();
        ListView friends = (ListView) picker.findViewById(R.id.friendsList);
        // The friends load in the background, and the adapter is only set once they arrive.
        Backend.waitFor(() -> friends.getAdapter() != null);
        // Runs the main-thread work that lays out the rows, which tick then finds as child views.
        idle();
        return picker;
    }

    /** Picks one friend in a new picker opened from the button. */
    static void pick(Activity from, int button, String name) throws Exception {
        tick(openPicker(from, button), name);
        // Delivers the picker's result to the screen that opened it.
        idle();
    }

    /** Ticks the friend's checkbox and presses OK. */
    static void tick(ChatAddMemberActivity picker, String name) {
        ListView list = (ListView) picker.findViewById(R.id.friendsList);
        // Only rows laid out as children are searched, so a friend off screen is not found, and
        // every row with a matching name is ticked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.addMemberListViewItemName)).getText().toString())) {
                row.findViewById(R.id.addMemberListViewItemCheck).performClick();
            }
        }
        ((ActionMenu) picker.findViewById(R.id.friendsListMenu)).getSecondButton().performClick();
        // Pressing OK must close the picker.
        assertTrue(picker.isFinishing());
    }

    /** The names of the profiles a list shows, past its header. */
    static List<String> names(View listView) {
        ListView list = (ListView) listView;
        List<String> names = new ArrayList<String>();
        // Starts past the header rows; every item from there on must be a Profile, or the cast
        // fails.
        for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
            names.add(((Profile) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    static void idle() {
        // Runs the main-looper tasks that are due now without moving its clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the seek bar at a fraction of its track, as a finger does. */
    static void tapSeekBar(ChannelSeekBar bar, float fraction) {
        // Maps the fraction onto the track between the paddings: with width 200 and padding 10 on
        // each side, 0.7 gives 10 + 0.7 × 180 = 136.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point, 50 ms apart, make a tap.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The text the seek bar's thumb draws. */
    static String thumbText(ChannelSeekBar bar) {
        // Keeps the last text drawn, or null if the thumb draws none.
        final String[] drawn = new String[1];
        bar.getThumb().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn[0] = text;
            }
        });
        return drawn[0];
    }

    private static Bitmap marker(Activity activity, int category) {
        // A channel pin with only its type and category set; its bitmap is compared with the
        // bitmap of the overlay's pin.
        MapPin pin = new MapPin();
        pin.setType("channel");
        pin.setCat_id(category);
        return ((BitmapDrawable) MapMarkerUtil.getMarkerDrawable(pin, null, activity)).getBitmap();
    }
}
