/*
 * Robolectric tests of the two DAO syncs and of ChannelDao's field-limited updates. Each sync test
 * makes server data through Backend.call as other users and plants a row under account 999. It
 * then signs Alice in and syncs twice: the first pass checks what is new, and the second what
 * changed or went away. The last test needs no server: it writes rows directly and reads the raw
 * ids column to see the stored JSON.
 */
package com.garvaro;

import android.content.Context;
import android.database.Cursor;

import com.garvaro.dao.ChannelDao;
import com.garvaro.dao.UserDao;
import com.garvaro.database.DatabaseHandler;
import com.garvaro.dto.Channel;
import com.garvaro.dto.ChannelInvite;
import com.garvaro.dto.FriendInvite;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules the friends and my-channels screens rest on: each DAO's sync applies the server's new,
 * updated and deleted lists to the signed-in account's rows only, and channel invites keep their
 * inviters' ids as JSON.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private User alice, bob, carol, dave;

    /**
     * Every test registers four new users with fresh emails, so no test sees another test's
     * friends, invites or channels.
     */
    @Before
    public void setUp() throws Exception {
        Backend.start();
        alice = Backend.register("Alice");
        bob = Backend.register("Bob");
        carol = Backend.register("Carol");
        dave = Backend.register("Dave");
    }

    @Test
    public void friendSyncAppliesNewUpdatedAndDeletedToTheAccountsRows() throws Exception {
        User erin = Backend.register("Erin");
        Backend.befriend(alice, bob);
        Backend.befriend(alice, dave);
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", carol);
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", erin);
        // A row under account 999 for Dave, which the syncs of Alice's account must leave alone,
        // as the last asserts check.
        UserDao other = new UserDao(context, 999);
        other.open();
        other.createFriend(profile(dave.id, "Dave of another account"));
        // Alice signs in as a login does, so the sync runs for her account.
        alice.signIn();
        UserDao dao = new UserDao(context, alice.id);
        sync(dao);
        // Bob and Dave befriended Alice both ways, so they are friends; Carol and Erin only sent
        // Alice a request, so they are invites.
        assertEquals(Arrays.asList("Bob", "Dave"), friendNames(dao.getFriends()));
        assertEquals(Arrays.asList("Carol", "Erin"), inviteNames(dao.getInvites()));

        // Second round: Bob renames himself (updated friend), Dave drops Alice (deleted friend),
        // Carol renames herself (updated invite), Alice removes Erin's request (deleted invite)
        // and Fred sends a new one.
        Backend.call("POST", "v1/profile/", bob, "name", "Robert", "about", "");
        Backend.call("DELETE", "v1/profile/friends/" + alice.id + "/", dave);
        Backend.call("POST", "v1/profile/", carol, "name", "Caroline", "about", "");
        Backend.call("DELETE", "v1/profile/friends/invites/" + erin.id + "/", alice);
        Backend.call("POST", "v1/profile/friends/" + alice.id + "/", Backend.register("Fred"));
        sync(dao);
        // Expected: Bob now shows as Robert and Dave is gone, Carol shows as Caroline, Erin is
        // gone and Fred follows her, while account 999 still has only its Dave row and no invites.
        assertEquals(Arrays.asList("Robert"), friendNames(dao.getFriends()));
        assertEquals(Arrays.asList("Caroline", "Fred"), inviteNames(dao.getInvites()));
        assertEquals(Arrays.asList("Dave of another account"), friendNames(other.getFriends()));
        assertEquals(0, other.getInvites().size());
    }

    @Test
    public void channelSyncAppliesNewUpdatedAndDeletedToTheAccountsRows() throws Exception {
        // Alice owns Own, joins Bob's, and is invited to Carol's and Dave's by their owners.
        int own = createChannel(alice, "Own", 1);
        int bobs = createChannel(bob, "Bob's", 2);
        Backend.call("POST", "v1/profile/channels/" + bobs + "/", alice);
        int carols = createChannel(carol, "Carol's", 3, alice);
        int daves = createChannel(dave, "Dave's", 4, alice);
        ChannelDao other = new ChannelDao(context, 999);
        other.open();
        other.createChannel(channel(bobs, "Bob's for another account"));
        alice.signIn();
        ChannelDao dao = new ChannelDao(context, alice.id);
        sync(dao);
        assertEquals(Arrays.asList("Own", "Bob's"), topics(dao.getChannels()));
        assertEquals(Arrays.asList("Carol's", "Dave's"), inviteTopics(dao.getChannelInvites()));
        // The invite authors are the inviters' profiles, here the owners Carol and Dave, in invite
        // order.
        assertEquals(Arrays.asList(carol.id, dave.id), ids(dao.getChannelInviteAuthors()));

        // A stale local copy of my own channel comes back as updated, with every field.
        Channel stale = channel(own, "Stale");
        // Only topic and updated are written, so the row holds topic Stale and updated 0 until the
        // next sync is expected to bring back topic Own.
        stale.setUpdated(0);
        dao.updateChannel(stale, Arrays.asList("topic", "updated"));
        // Then Alice leaves Bob's channel (deleted), Bob adds Alice to Carol's channel (an invite
        // with a second inviter), Alice declines Dave's invite (deleted), and Carol renames
        // herself.
        Backend.call("DELETE", "v1/profile/channels/" + bobs + "/", alice);
        Backend.call("POST", "v1/channels/" + carols + "/members/", bob, "users", "[" + alice.id + "]");
        Backend.call("DELETE", "v1/profile/channels/invites/" + daves + "/", alice);
        Backend.call("POST", "v1/profile/", carol, "name", "Caroline", "about", "");
        sync(dao);
        assertEquals(Arrays.asList("Own"), topics(dao.getChannels()));
        assertEquals(Arrays.asList("Carol's"), inviteTopics(dao.getChannelInvites()));
        // Inviters keep their order: Carol as the owner first, then Bob, who was added by his
        // call.
        assertEquals(Arrays.asList(carol.id, bob.id), dao.getChannelInvites().get(0).getUsers_ids());
        List<Profile> authors = dao.getChannelInviteAuthors();
        assertEquals(Arrays.asList(carol.id, bob.id), ids(authors));
        assertEquals("Caroline", authors.get(0).getName());
        assertEquals(Arrays.asList("Bob's for another account"), topics(other.getChannels()));
    }

    /**
     * No server is involved: accounts 1 and 999 both hold channel 5, so every update must pick the
     * row by channel id and account together.
     */
    @Test
    public void channelUpdatesWriteOnlyTheSentFieldsOfTheAccountsRowAndIdsAsJson() throws Exception {
        ChannelDao other = new ChannelDao(context, 999);
        other.open();
        other.createChannelInvite(invite(5, "Theirs", 1));
        ChannelDao dao = new ChannelDao(context, 1);
        dao.open();
        dao.createChannel(channel(5, "Mine"));
        dao.createChannelInvite(invite(5, "Mine", 7, 9));
        // The inviter list [7, 9] is stored as a JSON object keyed by list index and read back as
        // the same list.
        assertEquals("{\"0\":7,\"1\":9}", storedIds(5, 1));
        assertEquals(Arrays.asList(7, 9), dao.getChannelInvites().get(0).getUsers_ids());

        Channel changed = channel(5, "Renamed");
        changed.setCat_id(4);
        // Only channel_id and topic are in the field list, so the topic becomes Renamed while
        // cat_id stays 2 from channel(), not 4.
        dao.updateChannel(changed, Arrays.asList("channel_id", "topic"));
        ChannelInvite changedInvite = invite(5, "Renamed", 3);
        changedInvite.setUpdated(42);
        // Here updated and users_ids are sent but topic is not, so the stored topic stays Mine,
        // updated becomes 42 and the ids become {"0":3}.
        dao.updateChannelInvite(changedInvite, Arrays.asList("channel_id", "updated", "users_ids"));
        // An empty field list writes nothing, so neither the topic Nothing sent nor inviter 8
        // reaches the row.
        dao.updateChannelInvite(invite(5, "Nothing sent", 8), new ArrayList<String>());

        Channel channel = dao.getChannels().get(0);
        assertEquals("Renamed", channel.getTopic());
        assertEquals(2, (int) channel.getCat_id());
        ChannelInvite stored = dao.getChannelInvites().get(0);
        assertEquals("Mine", stored.getTopic());
        assertEquals(42, (int) stored.getUpdated());
        assertEquals(Arrays.asList(3), stored.getUsers_ids());
        assertEquals("{\"0\":3}", storedIds(5, 1));
        // Account 999's invite for the same channel id is untouched: its topic is still Theirs and
        // its inviter is still 1.
        ChannelInvite theirs = other.getChannelInvites().get(0);
        assertEquals("Theirs", theirs.getTopic());
        assertEquals(Arrays.asList(1), theirs.getUsers_ids());
    }

    /**
     * Creates a channel as the owner through the API and returns its channel_id. The invited
     * users' ids go in as a bracketed comma list: ids 3 and 4 give [3,4], and no users give [].
     */
    private static int createChannel(User owner, String topic, int cat, User... invited) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (User u : invited) {
            ids.append(ids.length() == 0 ? "" : ",").append(u.id);
        }
        JSONObject json = Backend.call("POST", "v1/profile/channels/", owner, "topic", topic, "message", "Hi",
                "address", "Here", "latitude", "50.0", "longitude", "14.0", "cat_id", "" + cat, "radius", "5",
                "users", "[" + ids + "]");
        return json.getInt("channel_id");
    }

    /**
     * Runs the friends sync and blocks until onSuccess; the one-element array lets the anonymous
     * callback set a flag that the waiting lambda reads.
     */
    private static void sync(UserDao dao) throws Exception {
        final boolean[] done = new boolean[1];
        dao.synchronizeFriendsInvites(callback(done));
        Backend.waitFor(() -> done[0]);
    }

    private static void sync(ChannelDao dao) throws Exception {
        final boolean[] done = new boolean[1];
        dao.synchronizeChannelsInvites(callback(done));
        Backend.waitFor(() -> done[0]);
    }

    private static RequestCallback callback(final boolean[] done) {
        return new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                done[0] = true;
            }

            @Override
            public void onError(MobbError error) {
                fail(error.getMessage());
            }
        };
    }

    /** The raw ids column of an invite row. */
    private String storedIds(int channelId, int account) {
        DatabaseHandler db = new DatabaseHandler(context);
        // Rows are keyed by _id, which holds the channel id, and by appuserid, the account; a
        // second DatabaseHandler reads what the DAO wrote.
        Cursor cursor = db.getReadableDatabase().rawQuery(
                "select ids from channel_invite where _id=? and appuserid=?", new String[]{channelId + "", account + ""});
        cursor.moveToFirst();
        String ids = cursor.getString(0);
        cursor.close();
        db.close();
        return ids;
    }

    private static Profile profile(int id, String name) {
        Profile p = new Profile();
        p.setUser_id(id);
        p.setName(name);
        p.setUpdated(1);
        return p;
    }

    /**
     * Fixed owner 1, cat_id 2 and updated 1; the update test relies on cat_id 2 staying when
     * cat_id is not sent.
     */
    private static Channel channel(int id, String topic) {
        Channel c = new Channel();
        c.setChannel_id(id);
        c.setUser_id(1);
        c.setCat_id(2);
        c.setTopic(topic);
        c.setUpdated(1);
        return c;
    }

    private static ChannelInvite invite(int id, String topic, Integer... inviters) {
        ChannelInvite i = new ChannelInvite();
        i.setChannel_id(id);
        i.setUser_id(1);
        i.setCat_id(2);
        i.setTopic(topic);
        i.setUpdated(1);
        i.setUsers_ids(Arrays.asList(inviters));
        return i;
    }

    /**
     * These helpers map DTO lists to names, topics or ids in list order, so the list asserts also
     * check order.
     */
    private static List<String> friendNames(List<Profile> friends) {
        List<String> names = new ArrayList<String>();
        for (Profile p : friends) {
            names.add(p.getName());
        }
        return names;
    }

    private static List<String> inviteNames(List<FriendInvite> invites) {
        List<String> names = new ArrayList<String>();
        for (FriendInvite i : invites) {
            names.add(i.getName());
        }
        return names;
    }

    private static List<String> topics(List<Channel> channels) {
        List<String> topics = new ArrayList<String>();
        for (Channel c : channels) {
            topics.add(c.getTopic());
        }
        return topics;
    }

    private static List<String> inviteTopics(List<ChannelInvite> invites) {
        List<String> topics = new ArrayList<String>();
        for (ChannelInvite i : invites) {
            topics.add(i.getTopic());
        }
        return topics;
    }

    private static List<Integer> ids(List<Profile> profiles) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Profile p : profiles) {
            ids.add(p.getUser_id());
        }
        return ids;
    }
}
