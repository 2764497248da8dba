/*
 * Drives the friends and my-channels pager screens under Robolectric against the Backend, with
 * every other user and their invites made through Backend.call. setUp starts the Backend and
 * registers three users. Each test then creates friendships, invites and channels, signs one user
 * in, builds the activity, and waits with Backend.waitFor until the lists show the expected rows
 * before it taps anything. Rows are found by their first non-button text through names, row and
 * firstText. tap clicks, runs the main looper and draws a frame, and assertStarted reads the next
 * intent the activity started. Tests that must tap before any reply hold AsyncTask work on a
 * PausedExecutorService and run it with ProfileTest.settle.
 */
package com.garvaro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.MyChannelsPagerActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.activity.ViewSwitcherActivity;
import com.garvaro.adapter.ChannelsInvitesAdapter;
import com.garvaro.adapter.FriendListAdapter;
import com.garvaro.adapter.InviteListAdapter;
import com.garvaro.dto.ChannelInvite;
import com.garvaro.dto.FriendInvite;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.FragmentConfig;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Screen;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friends and my-channels screens as a signed-in user runs them against the backend stand-in:
 * the other users and their invites are made through the API.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FriendsAndChannelsTest {
    /**
     * Filled again by setUp before every test, so each test gets users registered on a freshly
     * started Backend.
     */
    private User alice, bob, carol;

    @Before
    public void setUp() throws Exception {
        // The Backend has to be started before register, because register goes through it.
        Backend.start();
        alice = Backend.register("Alice");
        bob = Backend.register("Bob");
        carol = Backend.register("Carol");
    }

    @Test
    public void friendsScreenShowsSyncedFriendsAndRequests() throws Exception {
        Backend.befriend(alice, bob);
        // The last argument is the acting user: carol sends a friend request to alice's id, so
        // carol shows up among alice's invites and not among her friends.
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", carol);
        alice.signIn();

        FriendsPagerActivity activity = Robolectric.buildActivity(FriendsPagerActivity.class).setup().get();
        ListView friends = (ListView) activity.findViewById(R.id.friend_list);
        ListView invites = (ListView) activity.findViewById(R.id.invite_list);
        // Both lists fill from an asynchronous sync, so the test polls until they match instead of
        // checking them at once.
        Backend.waitFor(() -> names(friends).equals(list("Bob")) && names(invites).equals(list("Carol")));
        assertTrue(Screen.texts(activity).containsAll(list("My friends", "Friend requests")));

        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.friendsViewPager);
        // The tab and the pager are linked both ways: tapping the second tab moves the pager, and
        // moving the pager selects the tab.
        tap(tabs.getTabWidget().getChildTabViewAt(1));
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());

        // A tap on a row opens ProfileActivity with that row's user id in the profileId extra, for
        // friends and for requests alike.
        shadowOf(friends).performItemClick(0);
        assertStarted(activity, ProfileActivity.class, "profileId", bob.id);
        shadowOf(invites).performItemClick(0);
        assertStarted(activity, ProfileActivity.class, "profileId", carol.id);
    }

    @Test
    public void recycledRowsShowTheirOwnUsersAvatars() throws Exception {
        // each row is bound to Bob, whose avatar is still downloading, then reused for Carol
        String url = ChannelTest.avatar(bob);
        // A bare Activity is enough as the context, since the adapters are driven directly and no
        // screen is needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // Only bob has an avatar url, so an image that shows up in carol's row must have leaked
        // from bob's download.
        List<Profile> users = Arrays.asList(ChannelTest.user(new Profile(), bob, url), ChannelTest.user(new Profile(), carol, null));
        List<ChannelInvite> channelInvites = new ArrayList<ChannelInvite>();
        // One channel invite per user, whose channel_id is the user id and whose only inviter is
        // that user.
        for (User user : new User[] {bob, carol}) {
            ChannelInvite invite = new ChannelInvite();
            invite.setChannel_id(user.id);
            invite.setCat_id(1);
            invite.setUsers_ids(Arrays.asList(user.id));
            channelInvites.add(invite);
        }
        ChannelsInvitesAdapter byChannel = new ChannelsInvitesAdapter(activity, R.layout.channels_invites_list_item, channelInvites, users);
        // A fresh row for bob that is never recycled, kept to check that his avatar still lands
        // where it belongs.
        View bobs = byChannel.getView(0, null, parent);
        ArrayAdapter<?>[] adapters = {new FriendListAdapter(activity, R.layout.friend_list_item, users),
                new InviteListAdapter(activity, R.layout.invite_list_item, Arrays.asList(
                        ChannelTest.user(new FriendInvite(), bob, url), ChannelTest.user(new FriendInvite(), carol, null))),
                byChannel};
        View[] rows = new View[3];
        for (int i = 0; i < 3; i++) {
            // Each adapter first binds row 0 (bob), then gets that same view back as convertView
            // for row 1 (carol), while bob's image is still loading.
            rows[i] = adapters[i].getView(1, adapters[i].getView(0, null, parent), parent);
        }
        // Lets the pending avatar downloads finish, so a late result for bob would now have
        // reached any view it still points to.
        ChannelsScreenTest.imagesLoaded();
        // Red is bob's avatar here, as the check on his own row shows, so carol's recycled rows
        // must not be red.
        assertFalse(red(rows[0].findViewById(R.id.friendListViewItemImage)));
        assertFalse(red(rows[1].findViewById(R.id.inviteListViewItemImage)));
        ViewGroup carolsInviters = (ViewGroup) rows[2].findViewById(R.id.friends);
        ViewGroup bobsInviters = (ViewGroup) bobs.findViewById(R.id.friends);
        // The recycled inviter strip holds exactly one view, so bob's earlier inviter view was
        // removed and not kept beside carol's.
        assertEquals(1, carolsInviters.getChildCount());
        assertFalse(red(carolsInviters.getChildAt(0)));
        // Bob's avatar replaces the loading image, not joins it
        assertEquals(1, bobsInviters.getChildCount());
        assertTrue(red(bobsInviters.getChildAt(0)));
    }

    @Test
    public void pagerScreensRecreatedOnTheSecondTabKeepItAndRefreshIt() throws Exception {
        alice.signIn();
        ActivityController<FriendsPagerActivity> friends = Robolectric.buildActivity(FriendsPagerActivity.class).setup();
        // The second tab is chosen before the invite exists, so only a refresh after recreation
        // can show carol.
        tap(((TabHost) friends.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", carol);
        // recreate gives the same controller with a new activity instance, so the list is looked
        // up on the recreated screen.
        ListView invites = (ListView) friends.recreate().get().findViewById(R.id.invite_list);
        Backend.waitFor(() -> names(invites).equals(list("Carol")));
        // The recreated screen must keep the second page that was chosen before.
        assertEquals(1, ((ViewPager) friends.get().findViewById(R.id.friendsViewPager)).getCurrentItem());

        ActivityController<MyChannelsPagerActivity> channels = Robolectric.buildActivity(MyChannelsPagerActivity.class).setup();
        tap(((TabHost) channels.get().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1));
        createChannel(bob, "Bob's talks", 2, alice);
        ListView channelInvites = (ListView) channels.recreate().get().findViewById(R.id.myChannelsInvitesList);
        Backend.waitFor(() -> names(channelInvites).equals(list("Bob's talks")));
        assertEquals(1, ((ViewPager) channels.get().findViewById(R.id.myChannelsViewPager)).getCurrentItem());
    }

    @Test
    public void fragmentSwitcherClosesWhenGoingBackFromItsFirstFragment() {
        ViewSwitcherActivity switcher = Robolectric.buildActivity(ViewSwitcherActivity.class).setup().get();
        // Exactly one fragment is pushed, so going back from it leaves the stack empty and the
        // switcher finishes itself.
        switcher.navigateTo(new FragmentConfig(Fragment.class));
        switcher.navigateBackwards();
        assertTrue(switcher.isFinishing());
    }

    @Test
    public void acceptedAndDeniedFriendInvitesStaySoAfterTheNextSync() throws Exception {
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", bob);
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", carol);
        alice.signIn();
        // both syncs of the opening screen (create and resume) are answered before the taps
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);

        FriendsPagerActivity activity = Robolectric.buildActivity(FriendsPagerActivity.class).setup().get();
        ListView friends = (ListView) activity.findViewById(R.id.friend_list);
        ListView invites = (ListView) activity.findViewById(R.id.invite_list);
        // Runs the held syncs of creation and resume, so the lists are filled before any tap.
        ProfileTest.settle(network);
        // Puts the normal executor back, so the accept and deny requests after this point run
        // without a manual settle.
        ShadowPausedAsyncTask.reset();
        assertEquals(2, names(invites).size());
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // The invite rows sit on the second page, so that page is shown before their buttons are
        // clicked.
        tap(tabs.getTabWidget().getChildTabViewAt(1));

        // Accepting must drop bob from the requests, and the friends page then lists him.
        row(invites, "Bob").findViewById(R.id.friendsInvitesListViewAcceptButton).performClick();
        Backend.waitFor(() -> names(invites).equals(list("Carol")));
        row(invites, "Carol").findViewById(R.id.friendsInvitesListViewDenyButton).performClick();
        Backend.waitFor(() -> names(invites).isEmpty());
        tap(tabs.getTabWidget().getChildTabViewAt(0));
        assertEquals(list("Bob"), names(friends));

        // A sync sent straight to the server with empty data shows what it stored: bob as a new
        // friend and no open invites, so both taps reached the server.
        JSONObject server = Backend.call("POST", "v1/profile/friends/sync/", alice, "data", "{}");
        assertEquals(bob.id, server.getJSONObject("users").getJSONArray("new").getJSONObject(0).getInt("user_id"));
        assertEquals(0, server.getJSONObject("invites").getJSONArray("new").length());

        // A second screen built from scratch must show the same result that the server now holds.
        FriendsPagerActivity again = Robolectric.buildActivity(FriendsPagerActivity.class).setup().get();
        ListView friendsAgain = (ListView) again.findViewById(R.id.friend_list);
        ListView invitesAgain = (ListView) again.findViewById(R.id.invite_list);
        Backend.waitFor(() -> names(friendsAgain).equals(list("Bob")) && names(invitesAgain).isEmpty());
    }

    @Test
    public void myChannelsScreenSyncsOpensLeavesAndRemoves() throws Exception {
        // The signed-in user owns this channel, which is why its row shows a Remove button.
        int own = createChannel(alice, "Alice's corner", 1);
        int bobs = createChannel(bob, "Bob's talks", 2);
        // alice joins bob's channel herself, so it is listed as hers without being owned by her.
        Backend.call("POST", "v1/profile/channels/" + bobs + "/", alice);
        // carol's channel invites alice, which gives the one row on the Invites page.
        int carols = createChannel(carol, "Carol's date", 3, alice);
        alice.signIn();

        MyChannelsPagerActivity activity = Robolectric.buildActivity(MyChannelsPagerActivity.class).setup().get();
        ListView channels = (ListView) activity.findViewById(R.id.myChannelsList);
        ListView invites = (ListView) activity.findViewById(R.id.myChannelsInvitesList);
        Backend.waitFor(() -> names(channels).size() == 2 && names(invites).size() == 1);
        assertTrue(Screen.texts(activity).containsAll(list("Channels", "Invites", "Alice's corner", "Bob's talks", "Carol's date")));
        assertEquals(View.VISIBLE, row(channels, "Alice's corner").findViewById(R.id.myChannelsListViewRemoveButton).getVisibility());
        // On a channel she only joined, Remove is hidden while Leave stays usable.
        assertEquals(View.INVISIBLE, row(channels, "Bob's talks").findViewById(R.id.myChannelsListViewRemoveButton).getVisibility());

        row(channels, "Bob's talks").findViewById(R.id.myChannelsListViewLeaveButton).performClick();
        Backend.waitFor(() -> names(channels).equals(list("Alice's corner")));
        // A tap on a channel row opens ChannelPagerActivity with the channel id and its topic as
        // the name extra.
        shadowOf(channels).performItemClick(0);
        Intent intent = assertStarted(activity, ChannelPagerActivity.class, "id", own);
        assertEquals("Alice's corner", intent.getStringExtra("name"));
        shadowOf(invites).performItemClick(0);
        assertEquals("Carol's date", assertStarted(activity, ChannelPagerActivity.class, "id", carols).getStringExtra("name"));
        row(channels, "Alice's corner").findViewById(R.id.myChannelsListViewRemoveButton).performClick();
        Backend.waitFor(() -> names(channels).isEmpty());
        // Leaving is checked on the server too: alice is gone from bob's member list.
        assertFalse(members(bobs).contains(alice.id));
        // After the own channel is removed, a sync lists no channels for alice.
        assertEquals(0, channelsSync(alice).getJSONObject("channels").getJSONArray("new").length());

        MyChannelsPagerActivity again = Robolectric.buildActivity(MyChannelsPagerActivity.class).setup().get();
        ListView channelsAgain = (ListView) again.findViewById(R.id.myChannelsList);
        ListView invitesAgain = (ListView) again.findViewById(R.id.myChannelsInvitesList);
        Backend.waitFor(() -> names(channelsAgain).isEmpty() && names(invitesAgain).equals(list("Carol's date")));
    }

    @Test
    public void rowsTappedBeforeTheFirstReplyAreTheOnesRemoved() throws Exception {
        User dave = Backend.register("Dave");
        // Each of the three users sends alice a friend request, invites her to one channel and has
        // her join another. alice also creates one channel of her own, so the pages hold 3 friend
        // invites, 4 channels and 3 channel invites.
        for (User user : new User[] {bob, carol, dave}) {
            Backend.call("POST", "v1/profile/friends/" + alice.id + "/", user);
            createChannel(user, "Invite " + user.id, 1, alice);
            Backend.call("POST", "v1/profile/channels/" + createChannel(user, "Joined " + user.id, 2) + "/", alice);
            if (user == carol) {
                createChannel(alice, "Own", 1);
            }
        }
        alice.signIn();
        // the network is held, so every tap goes out before any reply (and after the screens' syncs)
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);

        FriendsPagerActivity friends = Robolectric.buildActivity(FriendsPagerActivity.class).setup().get();
        // The three friend requests are accepted and denied in turn.
        tapEachRow(network, (ListView) friends.findViewById(R.id.invite_list), 3,
                R.id.friendsInvitesListViewAcceptButton, R.id.friendsInvitesListViewDenyButton);
        MyChannelsPagerActivity activity = Robolectric.buildActivity(MyChannelsPagerActivity.class).setup().get();
        // Remove is pressed on every channel row; on the three channels alice only joined it is
        // hidden, so tapEachRow presses Leave instead.
        tapEachRow(network, (ListView) activity.findViewById(R.id.myChannelsList), 4,
                R.id.myChannelsListViewRemoveButton, R.id.myChannelsListViewRemoveButton);
        tapEachRow(network, (ListView) activity.findViewById(R.id.myChannelsInvitesList), 3,
                R.id.channelsInvitesListViewAcceptButton, R.id.channelsInvitesListViewDenyButton);
    }

    /** Taps a button on every row before any reply (even rows: the first, odd: the second, Leave where hidden). */
    private static void tapEachRow(PausedExecutorService network, ListView list, int rows, int even, int odd) {
        // Runs the screen's held syncs, so every row is laid out before the taps.
        ProfileTest.settle(network);
        assertEquals(rows, list.getChildCount());
        for (int i = 0; i < rows; i++) {
            // Rows are addressed by position, and every tap goes out before any reply, so the
            // positions stay the same through the loop.
            View button = list.getChildAt(i).findViewById(i % 2 == 0 ? even : odd);
            if (button.getVisibility() != View.VISIBLE) {
                button = list.getChildAt(i).findViewById(R.id.myChannelsListViewLeaveButton);
            }
            button.performClick();
        }
        // Runs all held replies at once. The list can only end up empty if each reply removes the
        // row that was tapped, and not whatever row has since moved into its position.
        ProfileTest.settle(network);
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void channelInviteShowsInvitersAndIsJoinedOrDenied() throws Exception {
        int carols = createChannel(carol, "Carol's date", 3, alice);
        // bob adds alice to carol's channel, so the invite to it names two inviters.
        Backend.call("POST", "v1/channels/" + carols + "/members/", bob, "users", "[" + alice.id + "]");
        int bobs = createChannel(bob, "Bob's talks", 2, alice);
        alice.signIn();

        MyChannelsPagerActivity activity = Robolectric.buildActivity(MyChannelsPagerActivity.class).setup().get();
        ListView channels = (ListView) activity.findViewById(R.id.myChannelsList);
        ListView invites = (ListView) activity.findViewById(R.id.myChannelsInvitesList);
        Backend.waitFor(() -> names(invites).size() == 2);
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        tap(tabs.getTabWidget().getChildTabViewAt(1));

        // Both inviters of the channel are shown in the row's strip, one view each.
        assertEquals(2, ((ViewGroup) row(invites, "Carol's date").findViewById(R.id.friends)).getChildCount());
        row(invites, "Carol's date").findViewById(R.id.channelsInvitesListViewAcceptButton).performClick();
        Backend.waitFor(() -> names(invites).equals(list("Bob's talks")));
        ViewGroup inviters = (ViewGroup) row(invites, "Bob's talks").findViewById(R.id.friends);
        assertEquals(1, inviters.getChildCount());
        // A tap on an inviter's view opens that user's profile.
        inviters.getChildAt(0).performClick();
        assertStarted(activity, ProfileActivity.class, "profileId", bob.id);
        row(invites, "Bob's talks").findViewById(R.id.channelsInvitesListViewDenyButton).performClick();
        Backend.waitFor(() -> names(invites).isEmpty());
        tap(tabs.getTabWidget().getChildTabViewAt(0));
        assertEquals(list("Carol's date"), names(channels));
        // Accepting made alice a member on the server, and the channel moved to her channels page.
        assertTrue(members(carols).contains(alice.id));
        // The server's sync lists no open invites after one was accepted and the other denied.
        assertEquals(0, channelsSync(alice).getJSONObject("invites").getJSONArray("new").length());
    }

    private static boolean red(View image) {
        // PostTest.shown reads how the view is drawn, and near compares that colour with
        // Color.RED.
        return PostTest.near(Color.RED, PostTest.shown(image));
    }

    /** Taps the view, lets half a second pass and draws a frame (which ends the pager's scroll). */
    private static void tap(View view) {
        view.performClick();
        // Half a second of main-looper time lets the pager's scroll run after the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View root = view.getRootView();
        // The bitmap matches the root view's size, and drawing into it runs one full frame under
        // the native graphics mode.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static int createChannel(User owner, String topic, int cat, User... invited) throws Exception {
        // The invited users go out as a JSON array string; for example, one invited user with id 4
        // gives "[4]", and none gives "[]".
        JSONArray ids = new JSONArray();
        for (User u : invited) {
            ids.put(u.id);
        }
        // All other fields are fixed, so only the owner, topic, category and invitees differ
        // between channels; the returned id is read from the reply's channel_id.
        return Backend.call("POST", "v1/profile/channels/", owner, "topic", topic, "message", "Hello",
                "address", "Here", "latitude", "50.0", "longitude", "14.0", "cat_id", "" + cat, "radius", "5",
                "users", ids.toString()).getInt("channel_id");
    }

    private List<Integer> members(int channel) throws Exception {
        // The member list is read as carol, whoever owns the channel.
        JSONArray users = Backend.call("GET", "v1/channels/" + channel + "/members/", carol).getJSONArray("users");
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < users.length(); i++) {
            ids.add(users.getJSONObject(i).getInt("user_id"));
        }
        return ids;
    }

    private static JSONObject channelsSync(User user) throws Exception {
        return Backend.call("POST", "v1/profile/channels/sync/", user, "data", "{}");
    }

    private static Intent assertStarted(Activity activity, Class<?> screen, String key, int id) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // A missing extra reads as -1, so it fails against any real user or channel id.
        assertEquals(id, intent.getIntExtra(key, -1));
        return intent;
    }

    /** The names shown in the list's rows (their first TextView). */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(firstText(list.getChildAt(i)));
        }
        return names;
    }

    private static View row(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(firstText(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the null return is only there to satisfy the compiler.
        fail(name + " not in " + names(list));
        return null;
    }

    private static String firstText(View view) {
        // Buttons are skipped so that labels such as Accept or Deny are never taken for a row's
        // name.
        if (view instanceof TextView && !(view instanceof Button)) {
            return ((TextView) view).getText().toString();
        }
        // Depth-first through the children, returning the first text found, or null when the view
        // holds none.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = firstText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }

    private static List<String> list(String... items) {
        return Arrays.asList(items);
    }
}
