/*
 * Drives ChannelsActivity and ChannelsMapActivity under Robolectric against the Backend helper:
 * each test registers users, puts channels, posts and positions on the server, opens a screen at a
 * simulated device fix, then checks the list rows, the map layers and the intents started by
 * clicks, taps and pinches. The helpers fall into three groups: server setup (channel, post,
 * stand), screen inspection (items, keys, find, started) and synthetic touch events (tap, pinch,
 * fingers). Geographic points travel as GeoPoint microdegrees and are compared through key, and
 * map pixels are turned into points with at so pin positions follow the map's current projection.
 */
package com.garvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvaro.activity.ChannelCreateActivity;
import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.ChannelsMapActivity;
import com.garvaro.activity.ContentActivity;
import com.garvaro.activity.ContentCreateActivity;
import com.garvaro.activity.MessagesActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dto.Channel;
import com.garvaro.dto.Content;
import com.garvaro.dto.MapPin;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.BinaryTaskPool;
import com.garvaro.mobbconnect.Request;
import com.garvaro.support.Backend;
import com.garvaro.support.Multipart;
import com.garvaro.support.Screen;
import com.garvaro.util.MapMarkerUtil;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ChannelsActivity as a signed-in user meets it: the channels tab, the people tab, the map, the
 * location prompt and the menu buttons, against the backend stand-in. Each test works in a place
 * of its own, so data made by other tests stays out of its map box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsScreenTest {
    /** The screen's map layers, in the order it adds them. */
    static final int POSTS = 0, USERS = 1, CHANNELS = 2, CLUSTERS = 3;

    @Before
    public void setUp() throws Exception {
        // Runs before every test so each one starts with the Backend helper ready for register and
        // call.
        Backend.start();
    }

    /** A touch on the map may start the screen's 500 ms reload timer: it runs out within the test. */
    @After
    public void letTheDebounceRunOut() throws Exception {
        // 600 ms is the 500 ms timer plus a margin; waiting on the wall clock keeps a reload
        // started by the last touch from landing in the next test.
        long end = System.currentTimeMillis() + 600;
        Backend.waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void channelsTabListsNearbyChannelsAndOpensThemFromTheListAndTheMap() throws Exception {
        // Both channels belong to Olga and Mia only views them, so the list depends on the nearby
        // query and not on ownership.
        Backend.User olga = Backend.register("Olga");
        // The second argument is the category; the row below is expected to show the
        // icon_channel_pro drawable for category 2.
        int chess = channel(olga, "Chess in the park", 2, new GeoPoint(64101000, -21900000));
        channel(olga, "Harbour talk", 1, new GeoPoint(64200000, -21900000)); // 11 km away: not near, not on the map
        Backend.register("Mia").signIn();
        // Opening at 64.1 puts Chess 0.001 degrees north of the fix, which is about 111 m and
        // matches the distance text asserted below.
        ChannelsActivity a = open(64.1, -21.9);
        ListView list = list(a);
        // The count is one above the number of channels in every test here, so the first channel
        // sits at list position 1.
        Backend.waitFor(() -> list.getCount() == 2 && items(a, CHANNELS).size() == 1);

        View row = row(list, 1);
        assertTrue(Screen.texts(a).containsAll(Arrays.asList("Chess in the park", "1 users", "111 m away")));
        ImageView icon = (ImageView) row.findViewById(R.id.channelViewItemImage);
        // The drawable's created-from resource id shows which icon the row chose for the channel's
        // category.
        assertEquals(R.drawable.icon_channel_pro, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(key(new GeoPoint(64101000, -21900000)), key(items(a, CHANNELS).get(0).getPoint()));

        // The list click and the map tap must both start ChannelPagerActivity with the same id and
        // name extras.
        shadowOf(list).performItemClick(1);
        assertChannel(started(a, ChannelPagerActivity.class), chess, "Chess in the park");
        // started consumes the intent, so this second check sees only what the map tap launched.
        tap(map(a), items(a, CHANNELS).get(0));
        assertChannel(started(a, ChannelPagerActivity.class), chess, "Chess in the park");
    }

    @Test
    public void aPeopleAnswerComingAfterTheSwitchBackLeavesTheChannelsTab() throws Exception {
        Backend.User olga = Backend.register("Olga");
        int chess = channel(olga, "Chess", 2, new GeoPoint(59330000, 18060000));
        post(olga, "Snow", new GeoPoint(59330500, 18060000));
        Backend.register("Mia").signIn();
        // The post is about 55 m north of the fix, so the people tab would have something to
        // answer with.
        ChannelsActivity a = open(59.33, 18.06);
        ListView list = list(a);
        Backend.waitFor(() -> list.getCount() == 2 && items(a, CHANNELS).size() == 1);
        // Switching to people and straight back races the people request against the tab change.
        a.findViewById(R.id.peopleToggle).performClick();
        a.findViewById(R.id.talksToggle).performClick(); // before the people answer
        // A late people answer would put a Content at position 1; waiting for a Channel there
        // shows that answer was dropped.
        Backend.waitFor(() -> list.getCount() == 2 && list.getItemAtPosition(1) instanceof Channel);
        shadowOf(list).performItemClick(1);
        assertChannel(started(a, ChannelPagerActivity.class), chess, "Chess");
    }

    @Test
    public void peopleTabShowsPostAndUserPinsAndPostsAndPagesInTheTopRated() throws Exception {
        Backend.register("Mia").signIn();
        // The screen opens before any posts exist so at can convert pixels of its map into
        // positions for them.
        ChannelsActivity a = open(-45.87, 170.5);
        // sixteen posts on a grid 60 px apart (no clusters); their author stands on a spot of his own
        Backend.User pavel = Backend.register("Pavel");
        int[] xs = {40, 100, 220, 280};
        Set<String> postSpots = new HashSet<String>();
        for (int i = 0; i < 16; i++) {
            // Row y values are 11, 71, 131 and 191 and columns 40, 100, 220 and 280, so no two
            // pins are nearer than 60 px.
            GeoPoint spot = at(a, xs[i % 4], 11 + 60 * (i / 4));
            post(pavel, "Post " + (i + 1), spot);
            postSpots.add(key(spot));
        }
        GeoPoint pavelSpot = at(a, 40, 251);
        // Pavel's position is set after his posts so his user pin lands at his own spot rather
        // than at the last post.
        stand(pavel, pavelSpot);

        a.findViewById(R.id.peopleToggle).performClick();
        ListView list = list(a);
        // Eleven rows are the first row plus the newest ten posts; the two user pins are Mia at
        // the map centre and Pavel.
        Backend.waitFor(() -> list.getCount() == 11 && keys(items(a, POSTS)).size() == 16 && keys(items(a, USERS)).size() == 2);
        assertEquals(postSpots, keys(items(a, POSTS)));
        imagesLoaded();
        assertEquals(16, items(a, POSTS).size()); // each photo took the place of its loading image
        assertEquals(new HashSet<String>(Arrays.asList(key(map(a).getMapCenter()), key(pavelSpot))), keys(items(a, USERS)));
        assertTrue(items(a, CHANNELS).isEmpty());
        // Pavel is the author of every post, so the first post row shows his name.
        assertEquals("Pavel", ((TextView) row(list, 1).findViewById(R.id.contentListViewItemName)).getText().toString());

        // the newest ten come first; each scroll to the end pages in five more of the top rated
        list.setSelection(10);
        // Scrolling to position 10 is the end of the first page; five top-rated posts arrive,
        // making 16 rows.
        Backend.waitFor(() -> list.getCount() == 16);
        list.setSelection(15);
        // Only one post is left, so the second page adds a single row for 17 in all.
        Backend.waitFor(() -> list.getCount() == 17);
        for (int i = 1; i <= 16; i++) {
            // Position i holds Post 17 - i, e.g. position 1 is Post 16 and position 16 is Post 1:
            // newest first, then the paged-in ones in the same descending order.
            assertEquals("Post " + (17 - i), ((Content) list.getItemAtPosition(i)).getMessage());
        }
    }

    @Test
    public void scrollingToTheEndAfterAZoomInAddsNoneOfTheFewerTopRated() throws Exception {
        Backend.register("Mia").signIn();
        ChannelsActivity a = open(-41.29, 174.78);
        Backend.User pavel = Backend.register("Pavel");
        for (int i = 0; i < 6; i++) {
            // Six posts along y = 15 at x 20 to 270, near the top edge of the map.
            post(pavel, "Edge " + i, at(a, 20 + 50 * i, 15)); // out of view after a zoom in
        }
        post(pavel, "Middle", map(a).getMapCenter());
        a.findViewById(R.id.peopleToggle).performClick();
        ListView list = list(a);
        // Eight rows: the first row plus the six edge posts and Middle.
        Backend.waitFor(() -> list.getCount() == 8);
        pinch(map(a), 50, 100); // zoom in: the view stays inside the loaded area
        list.setSelection(7);
        // The private field top100content is read by reflection because the list count alone
        // cannot show whether the scroll fetched anything.
        Field rated = ChannelsActivity.class.getDeclaredField("top100content");
        rated.setAccessible(true);
        // After the zoom in only Middle is in view, so the top-rated fetch holds one post.
        Backend.waitFor(() -> ((List<?>) rated.get(a)).size() == 1);
        // Middle is already listed, so the paged-in top-rated post must not add a row.
        assertEquals(8, list.getCount());
    }

    @Test
    public void postRowOpensThePostAndItsAuthorAndLikesAndUnlikes() throws Exception {
        Backend.User pavel = Backend.register("Pavel");
        // The profile photo is uploaded first so the post row's avatar has an image to load.
        Multipart.upload("v1/profile/photo/", pavel, photo());
        int sunset = post(pavel, "Sunset", new GeoPoint(-33870000, 151210000));
        Backend.User olga = Backend.register("Olga");
        // Olga's like makes the count 1 before Mia sees the row.
        Backend.call("POST", "v1/posts/" + sunset + "/likes/", olga);
        Backend.User mia = Backend.register("Mia").signIn();
        ChannelsActivity a = open(-33.87, 151.21);
        a.findViewById(R.id.peopleToggle).performClick();
        ListView list = list(a);
        Backend.waitFor(() -> list.getCount() == 2);

        View row = row(list, 1);
        ImageView avatar = (ImageView) row.findViewById(R.id.contentListViewItemAvatar);
        TextView likes = (TextView) row.findViewById(R.id.contentListViewItemLikesCount);
        View like = row.findViewById(R.id.contentListViewItemLikeButton);
        assertTrue(Screen.texts(a).containsAll(Arrays.asList("Pavel", "Sunset", "1")));

        // Each click must change the button's selected state, the shown count and the server's
        // count together; likesOnServer reads the post back from the server as Mia.
        like.performClick();
        Backend.waitFor(() -> like.isSelected() && likes.getText().toString().equals("2"));
        assertEquals(2, likesOnServer(mia, pavel, sunset));
        like.performClick();
        Backend.waitFor(() -> !like.isSelected() && likes.getText().toString().equals("1"));
        assertEquals(1, likesOnServer(mia, pavel, sunset));

        // The click on the row opens the post with its id, the author's id and the author's name.
        shadowOf(list).performItemClick(1);
        Intent post = started(a, ContentActivity.class);
        assertEquals(sunset, post.getIntExtra("id", 0));
        assertEquals(pavel.id, post.getIntExtra("profileId", 0));
        assertEquals("Pavel", post.getStringExtra("name"));
        Backend.waitFor(avatar::hasOnClickListeners); // set once the uploaded avatar arrives
        avatar.performClick();
        assertEquals(pavel.id, started(a, ProfileActivity.class).getIntExtra("profileId", 0));
    }

    @Test
    public void firstFixCentresTheMapAndZoomReclustersAndTapsOpenClustersPostsAndProfiles() throws Exception {
        Backend.User kira = Backend.register("Kira");
        // Kira's channel is in the box around the first fix, which proves a load ran for that box.
        channel(kira, "Cafe", 1, new GeoPoint(48200000, 16370000));
        Backend.register("Mia").signIn();
        ChannelsActivity a = open(48.2, 16.37);
        MapView map = map(a);
        // The first fix moves the map centre onto the device position at zoom level 16.
        assertEquals(key(new GeoPoint(48200000, 16370000)), key(map.getMapCenter()));
        assertEquals(16, map.getZoomLevel());
        Backend.waitFor(() -> items(a, CHANNELS).size() == 1); // loaded for the box around the fix
        Backend.User pavel = Backend.register("Pavel");
        // Left and Right are 60 px apart on one row at zoom 16.
        int left = post(pavel, "Left", at(a, 60, 40));
        post(pavel, "Right", at(a, 120, 40));
        // Pinches act around the map's middle at 160, 161: South is 300 px below it and only 150
        // px after one zoom out, which brings it into view.
        post(pavel, "South", at(a, 160, 161 + 300)); // off screen until the map zooms out
        stand(pavel, at(a, 20, 300));
        GeoPoint kiraSpot = at(a, 260, 260);
        stand(kira, kiraSpot);
        a.findViewById(R.id.peopleToggle).performClick();
        // Three user pins: Mia at the centre, Pavel and Kira.
        Backend.waitFor(() -> keys(items(a, POSTS)).size() == 2 && keys(items(a, USERS)).size() == 3);
        assertTrue(items(a, CLUSTERS).isEmpty());
        imagesLoaded(); // a pin photo answered after the pinch would add its pin again

        // One level out halves distances, so the 60 px between Left and Right becomes 30, under
        // the 50 px that joins pins into a cluster.
        pinch(map, 100, 50); // zoom out one level: Left and Right come within 50 px
        assertEquals(15, map.getZoomLevel());
        assertEquals(1, items(a, CLUSTERS).size());
        assertTrue(items(a, POSTS).isEmpty());
        // The zoom out showed ground outside the earlier load, so a new request brings South as a
        // single post pin.
        Backend.waitFor(() -> keys(items(a, POSTS)).size() == 1); // the view left the loaded area: "South" comes
        assertEquals(1, items(a, CLUSTERS).size());
        // South stays a separate pin, so the cluster marker must still be the one drawn for weight
        // 2 and not weight 3.
        assertTrue(shows(a, items(a, CLUSTERS).get(0), 2) && !shows(a, items(a, CLUSTERS).get(0), 3));

        // Kira's pin is found by pixel because the user layer also holds Mia and Pavel.
        tap(map, find(map, items(a, USERS), kiraSpot));
        assertEquals(kira.id, started(a, ProfileActivity.class).getIntExtra("profileId", 0));

        // Tapping the cluster zooms three levels in to 18, far enough that its posts no longer
        // merge.
        tap(map, items(a, CLUSTERS).get(0));
        assertEquals(18, map.getZoomLevel());
        assertTrue(items(a, CLUSTERS).isEmpty());
        assertEquals(3, keys(items(a, POSTS)).size());
        // The test expects the map centred on the pair's middle: Left was 15 px left of it at zoom
        // 15, 120 px at zoom 18, putting it at 40, 161.
        tap(map, find(map, items(a, POSTS), at(a, 40, 161)));
        Intent post = started(a, ContentActivity.class);
        assertEquals(left, post.getIntExtra("id", 0));
        assertEquals(pavel.id, post.getIntExtra("profileId", 0));
    }

    @Test
    public void withEveryProviderOffThePromptOpensTheLocationSettings() throws Exception {
        Backend.register("Mia").signIn();
        // With both the GPS and network providers off the screen has no way to get a fix, which is
        // what makes it prompt.
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class).setup().get();

        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertTrue(shadowOf(prompt).getMessage().toString().contains("location services are switched off"));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts its work to the main looper; idling runs it before checking the
        // started intent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(prompt.isShowing());
        // no location layer, and no empty one in its place
        a.findViewById(R.id.peopleToggle).performClick();
        assertFalse(map(a).getOverlays().contains(null));
        Activity other = Robolectric.buildActivity(ChannelsMapActivity.class).setup().get();
        assertFalse(map(other).getOverlays().contains(null));
    }

    @Test
    public void locationUpdatesStopWhileTheMapScreenIsAwayAndComeBack() throws Exception {
        Backend.register("Mia").signIn();
        // The same pause and resume rules are checked on both map screens, each torn down before
        // the next is built.
        for (Class<? extends Activity> type : Arrays.asList(ChannelsActivity.class, ChannelsMapActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type).setup();
            // listening looks for a MyLocationOverlay among the registered location listeners, so
            // this tracks the location layer only.
            assertTrue(listening());
            screen.pause();
            assertFalse(listening());
            screen.resume();
            assertTrue(listening());
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aMoveDueNorthOrDueEastIsSentWithTheNextRequest() throws Exception {
        Backend.register("Mia").signIn();
        // Request.myLocation is static, so it is read with get(null) and reflects whichever screen
        // reported the move.
        Field sent = Request.class.getDeclaredField("myLocation");
        sent.setAccessible(true);
        ActivityController<ChannelsMapActivity> other = Robolectric.buildActivity(ChannelsMapActivity.class).setup();
        // An update listener is set, presumably so location changes are handled; its body is empty
        // because only the sent position is checked.
        other.get().setUpdateListener(() -> { });
        // The first fix sets a starting point that the next moves are measured from.
        fix(50.0, 10.0);
        for (int screen = 0; screen < 2; screen++) {
            fix(50.01, 10.0);
            // A move of 0.01 degrees north changes only the latitude, which must reach the request
            // field as 50010000.
            assertEquals(50010000, ((GeoPoint) sent.get(null)).getLatitudeE6());
            fix(50.01, 10.01);
            assertEquals(10010000, ((GeoPoint) sent.get(null)).getLongitudeE6());
            if (screen == 0) {
                other.pause();
                // The second pass repeats the moves on ChannelsActivity; open reports 50.0, 10.0
                // again so the fixes that follow are moves once more.
                open(50.0, 10.0);
            }
        }
    }

    @Test
    public void menuButtonsOpenMessagesTheOwnProfileAndTheCreatorOfTheTab() throws Exception {
        Backend.User mia = Backend.register("Mia").signIn();
        ChannelsActivity a = open(35.68, 139.69);
        ActionMenu menu = (ActionMenu) a.findViewById(R.id.channelsMenu);
        View creator = a.findViewById(R.id.creatorButton);

        // The first menu button opens messages and the second opens Mia's own profile.
        menu.getFirstButton().performClick();
        started(a, MessagesActivity.class);
        menu.getSecondButton().performClick();
        assertEquals(mia.id, started(a, ProfileActivity.class).getIntExtra("profileId", 0));
        // The creator button opens the creator for whichever tab is current: channels first, then
        // posts on people, then channels again.
        creator.performClick();
        started(a, ChannelCreateActivity.class);
        a.findViewById(R.id.peopleToggle).performClick();
        creator.performClick();
        started(a, ContentCreateActivity.class);
        a.findViewById(R.id.talksToggle).performClick();
        creator.performClick();
        started(a, ChannelCreateActivity.class);
    }

    // ---- the device, the server ----

    /** True while a map screen's location layer listens to the device. */
    static boolean listening() {
        // Only a MyLocationOverlay counts, so other location listeners the screen may hold do not
        // make this true.
        for (LocationListener listener : shadowOf(locations()).getLocationUpdateListeners()) {
            if (listener instanceof MyLocationOverlay) {
                return true;
            }
        }
        return false;
    }

    /** The device reports a new position. */
    static void fix(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // Idling the main looper lets listeners registered on it receive the fix before the call
        // returns.
        shadowOf(locations()).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static LocationManager locations() {
        // The location manager is taken from the Robolectric application, the same one the
        // activities use.
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Opens the screen as after signing in: the device knows where it is, then the screen's own
     * location listener gets its first fix.
     */
    static ChannelsActivity open(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        // The first fix is given before the activity exists so it is already known to the location
        // manager when the screen is built.
        shadowOf(locations()).simulateLocation(here);
        ChannelsActivity a = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        // The same fix is sent again after setup so the listener the screen registered in setup
        // receives it and centres the map.
        shadowOf(locations()).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A channel of radius 1 km made on the server. */
    static int channel(Backend.User owner, String topic, int category, GeoPoint spot) throws Exception {
        // Coordinates go as decimal degrees through deg, the channel has no members and its id is
        // read from channel_id in the JSON reply.
        return Backend.call("POST", "v1/profile/channels/", owner, "topic", topic, "message", "Hello", "address", "",
                "latitude", deg(spot.getLatitudeE6()), "longitude", deg(spot.getLongitudeE6()),
                "cat_id", String.valueOf(category), "radius", "1", "users", "[]").getInt("channel_id");
    }

    static int post(Backend.User author, String message, GeoPoint spot) throws Exception {
        // Every post is uploaded with the same red photo; the new post's id comes from post_id in
        // the reply.
        return Multipart.upload("v1/profile/posts/", author, photo(), "message", message,
                "latitude", deg(spot.getLatitudeE6()), "longitude", deg(spot.getLongitudeE6())).getInt("post_id");
    }

    static Bitmap photo() {
        // A 16 by 16 ARGB image filled with one colour gives uploads a valid bitmap.
        Bitmap photo = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        return photo;
    }

    /** The user's position on the server becomes the spot, as after any request sent from there. */
    static void stand(Backend.User user, GeoPoint spot) throws Exception {
        // A GET of interests with the user's token and coordinates records the position; last_id 0
        // is sent with it.
        Backend.call("GET", "v1/interests/", user, "last_id", "0",
                "latitude", deg(spot.getLatitudeE6()), "longitude", deg(spot.getLongitudeE6()));
    }

    private static int likesOnServer(Backend.User as, Backend.User author, int post) throws Exception {
        // Reads the post through the v2 user endpoint with another user's token, so the count is
        // what any viewer gets.
        return Backend.call("GET", "v2/user/" + author.id + "/posts/" + post + "/", as)
                .getJSONObject("post").getInt("likes_count");
    }

    static String deg(int e6) {
        // Microdegrees to decimal degrees: 64101000 becomes 64.101 and -21900000 becomes -21.9.
        return String.valueOf(e6 / 1E6);
    }

    // ---- the screen ----

    static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.channels_list);
    }

    /** Scrolls the list to the row and returns its view. */
    static View row(ListView list, int position) {
        // setSelection alone does not lay out rows; idling the looper does, so the child for the
        // position exists.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Child views cover only visible rows, so the position is shifted by the first visible
        // one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static MapView map(Activity a) {
        return (MapView) a.findViewById(R.id.map);
    }

    /** The pins of one map layer. */
    static List<MobbOverlayItem> items(ChannelsActivity a, int layer) {
        // The overlay list index is one of POSTS, USERS, CHANNELS or CLUSTERS; a MapOverlay holds
        // the pins of that layer.
        return ((MapOverlay) map(a).getOverlays().get(layer)).getItems();
    }

    /** True when the cluster pin's marker is the one drawn for that weight. */
    static boolean shows(ChannelsActivity a, MobbOverlayItem cluster, int weight) {
        // A cluster pin of the given weight is drawn fresh with MapMarkerUtil so its bitmap can be
        // compared pixel for pixel with the shown marker.
        MapPin pin = new MapPin();
        pin.setType(MapPin.TYPE_CLUSTER);
        pin.setWeight(weight);
        Bitmap drawn = ((BitmapDrawable) MapMarkerUtil.getMarkerDrawable(pin, null, a)).getBitmap();
        // sameAs compares size, configuration and pixels, so only a marker drawn for the same
        // weight matches.
        return ((BitmapDrawable) cluster.getMarker(0)).getBitmap().sameAs(drawn);
    }

    /** The map position under a pixel of the map as it stands. */
    static GeoPoint at(ChannelsActivity a, int x, int y) {
        // Uses the projection as it is now, so the same pixel means another place after a pan or
        // zoom.
        return map(a).getProjection().fromPixels(x, y);
    }

    /** A pin's position to a microdegree or two, as text. */
    static String key(GeoPoint p) {
        // Halving before rounding merges neighbouring microdegrees: 64101000 gives 32050500 and
        // -21900000 gives -10950000, so points off by a rounding step usually share a key.
        return Math.round(p.getLatitudeE6() / 2.0) + "," + Math.round(p.getLongitudeE6() / 2.0);
    }

    static Set<String> keys(List<MobbOverlayItem> items) {
        // A set drops pins that share a key, so its size counts distinct spots rather than pins.
        Set<String> keys = new HashSet<String>();
        for (MobbOverlayItem item : items) {
            keys.add(key(item.getPoint()));
        }
        return keys;
    }

    /** The pin that is drawn at the same pixel as the point. */
    static MobbOverlayItem find(MapView map, List<MobbOverlayItem> items, GeoPoint p) {
        Point want = map.getProjection().toPixels(p, null);
        for (MobbOverlayItem item : items) {
            Point got = map.getProjection().toPixels(item.getPoint(), null);
            // A pin within one pixel on both axes counts as a match; the first such pin wins.
            if (Math.abs(got.x - want.x) <= 1 && Math.abs(got.y - want.y) <= 1) {
                return item;
            }
        }
        // No pin near the point fails the test at once with the wanted pixel in the message.
        throw new AssertionError("no pin at " + want);
    }

    static Intent started(Activity a, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the starts in order.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        // The component's class name is compared with the screen's name.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void assertChannel(Intent intent, int id, String name) {
        // A missing extra reads as 0 or null, so the asserts also fail when the extra was never
        // put.
        assertEquals(id, intent.getIntExtra("id", 0));
        assertEquals(name, intent.getStringExtra("name"));
    }

    // ---- fingers on the map ----

    /** Taps the middle of the pin's marker. */
    static void tap(MapView map, MobbOverlayItem item) {
        // Marker bounds are relative to the pin's point, so their centre is added to the point's
        // pixel.
        Point p = map.getProjection().toPixels(item.getPoint(), null);
        Rect marker = item.getMarker(0).getBounds();
        // Down and up at the same pixel with no move between, so the map treats it as a tap and
        // not a drag.
        fingers(map, MotionEvent.ACTION_DOWN, p.x + marker.centerX(), p.y + marker.centerY(), 1, 0);
        fingers(map, MotionEvent.ACTION_UP, p.x + marker.centerX(), p.y + marker.centerY(), 1, 0);
    }

    /** Drags the map from its middle by dx, dy pixels. */
    static void drag(MapView map, float dx, float dy) {
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        fingers(map, MotionEvent.ACTION_DOWN, x, y, 1, 0);
        for (int step = 1; step <= 4; step++) {
            fingers(map, MotionEvent.ACTION_MOVE, x + dx * step / 4, y + dy * step / 4, 1, 0);
        }
        fingers(map, MotionEvent.ACTION_UP, x + dx, y + dy, 1, 0);
    }

    /** Two fingers around the map's middle, moving from one distance apart to another. */
    static void imagesLoaded() throws Exception {
        // BinaryTaskPool keeps its queue and in-progress flag in static fields, read here by
        // reflection.
        Field queue = BinaryTaskPool.class.getDeclaredField("queue");
        Field running = BinaryTaskPool.class.getDeclaredField("inProgress");
        queue.setAccessible(true);
        running.setAccessible(true);
        // Returns once nothing waits in the queue and no task runs, so every pin photo has
        // arrived.
        Backend.waitFor(() -> ((Collection<?>) queue.get(null)).isEmpty() && !(Boolean) running.get(null));
    }

    /**
     * Two fingers around the map's middle move from the span from to the span to: a larger to
     * zooms in, a smaller one zooms out.
     */
    static void pinch(MapView map, float from, float to) {
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        // Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks the pointer at index 1 as the one going
        // down or up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        fingers(map, MotionEvent.ACTION_DOWN, x, y, 1, 0);
        fingers(map, MotionEvent.ACTION_POINTER_DOWN | second, x, y, 2, from);
        // The halfway move gives the map an intermediate span before the final one.
        fingers(map, MotionEvent.ACTION_MOVE, x, y, 2, (from + to) / 2);
        fingers(map, MotionEvent.ACTION_MOVE, x, y, 2, to);
        fingers(map, MotionEvent.ACTION_POINTER_UP | second, x, y, 2, to);
        // The last finger lifts after the second, closing the gesture as Android sends it.
        fingers(map, MotionEvent.ACTION_UP, x, y, 1, to);
    }

    /** One touch event of count fingers, span apart on a level line around x, y. */
    private static void fingers(MapView map, int action, float x, float y, int count, float span) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Finger 0 sits half the span left of x and finger 1 half right; with one finger the
            // span passed is 0, so it sits at x.
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Both times are now, meta state 0, precision 1 by 1, device 0, edge flags 0, source 0 and
        // flags 0; only the pointers and action matter here.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        map.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so it must not be kept.
        event.recycle();
        // Idling runs whatever the touch posted to the main looper, such as a redraw or reload,
        // before the next event.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
