/*
 * Drives the messages list, private chat, news screen and push handling end to end under
 * Robolectric. Users are registered and act on the backend started by Backend.start, then one of
 * them signs in and a screen is built. Asynchronous results are awaited with Backend.waitFor, and
 * clicks are checked through the intents the screen starts. Pushes reach the app by running
 * GCMIntentService on a receive intent, and the notification map of the GCMBroadcastManager
 * singleton is cleared before every test so grouping counts never carry over. Helpers read
 * notification texts, let real time pass on the main looper, and test image views for the uploaded
 * red picture.
 */
package com.garvaro;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garvaro.activity.AuthActivity;
import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.ContentActivity;
import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.GCMIntentService;
import com.garvaro.activity.MessagesActivity;
import com.garvaro.activity.NewsActivity;
import com.garvaro.activity.PrivateChatActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.ChannelChatAdapter;
import com.garvaro.adapter.MessagePreviewAdapter;
import com.garvaro.adapter.NewsAdapter;
import com.garvaro.dao.LastMessageDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Message;
import com.garvaro.dto.News;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.Request;
import com.garvaro.stubserver.BackendServer;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Multipart;
import com.garvaro.support.Screen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Messages, private chat, news and push (issue 9): each job run as a user runs it, against the
 * backend stand-in and the GCM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesNewsPushTest {

    /**
     * Kept from setUp so a test can ask which devices the backend has registered for a user.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // GCMBroadcastManager is reached through getInstance, so its notifications outlive a
        // single test; without this clear the counts in the grouped notification texts would
        // include pushes from earlier tests.
        GCMBroadcastManager.getInstance().getNotifications().clear();
    }

    /**
     * Cid writes before Bob, so newest first puts Bob's conversation on top; only Bob has the red
     * photo, which lets the wait tell that the top row's avatar arrived.
     */
    @Test
    public void messagesListsConversationsNewestFirstAndOpensTheChat() throws Exception {
        User ann = Backend.register("Ann"), bob = Backend.register("Bob"), cid = Backend.register("Cid");
        Multipart.upload("v1/profile/photo/", bob, red());
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", cid, "message", "Old news");
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Hi Ann");
        ann.signIn();

        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        final ListView list = (ListView) messages.findViewById(R.id.messages_list);
        // The rows and the avatar arrive asynchronously, so the wait covers both the row count and
        // the red picture in the first row.
        Backend.waitFor(() -> list.getChildCount() == 2 && isRed(list.getChildAt(0), R.id.messageListViewItemImage));

        List<String> texts = Screen.texts(messages);
        // The first two screen texts come before the rows; the next four are the name and last
        // message of each row, Bob's first.
        assertEquals(texts.toString(), "Bob Hi Ann Cid Old news", String.join(" ", texts.subList(2, 6)));
        // Clicking the top row must start the private chat with Bob's id and name as extras.
        shadowOf(list).performItemClick(0);
        Intent chat = shadowOf(messages).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(bob.id, chat.getIntExtra("companionId", 0));
        assertEquals("Bob", chat.getStringExtra("userName"));
    }

    /**
     * Only a stored last message names Bob, with no profile behind it, and every request fails, so
     * the row comes from LastMessageDao alone and its click must still pass Bob's user_id as
     * companionId.
     */
    @Test
    public void conversationWithoutAStoredProfileStillOpensTheChat() throws Exception {
        User ann = Backend.register("Ann").signIn(), bob = Backend.register("Bob");
        // The store is opened for Ann's id, the signed-in user, so the Messages screen reads this
        // row.
        LastMessageDao dao = new LastMessageDao(RuntimeEnvironment.getApplication(), ann.id);
        Message hi = new Message();
        hi.setUser_id(bob.id);
        dao.open();
        dao.createMessage(hi);
        dao.close();
        // The interceptor throws on every request through the shared client, so nothing from the
        // backend can fill the list.
        Request.getThreadSafeClient().addRequestInterceptor((request, context) -> {
            throw new IOException("offline");
        });
        MessagesActivity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        ListView list = (ListView) messages.findViewById(R.id.messages_list);
        Backend.waitFor(() -> list.getChildCount() == 1);
        shadowOf(list).performItemClick(0);
        assertEquals(bob.id, shadowOf(messages).getNextStartedActivity().getIntExtra("companionId", 0));
    }

    /**
     * Bob writes to Ann and Ann answers before she signs in, so the chat starts with history from
     * both sides.
     */
    @Test
    public void privateChatSyncsSendsPollsAndStops() throws Exception {
        User ann = Backend.register("Ann"), bob = Backend.register("Bob");
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Hello Ann");
        Backend.call("POST", "v1/profile/pm/" + bob.id + "/", ann, "message", "Hi Bob");
        ann.signIn();

        ActivityController<PrivateChatActivity> controller = openChat(bob);
        PrivateChatActivity chat = controller.get();
        final ListView list = (ListView) chat.findViewById(R.id.messages_chat_list);
        // The adapter holds one leading row ahead of the messages, so two messages give a count of
        // three.
        Backend.waitFor(() -> list.getAdapter().getCount() == 3);
        // Partner messages sit left and the user's own sit right; gravityOfRow masks out all but
        // the horizontal part of the row layout's gravity.
        assertEquals(Gravity.LEFT, gravityOfRow(list, "Hello Ann"));
        assertEquals(Gravity.RIGHT, gravityOfRow(list, "Hi Bob"));

        EditText field = (EditText) chat.findViewById(R.id.editChatMessage);
        field.setText("How are you?");
        chat.findViewById(R.id.sendButton).performClick();
        // A send is done when the new row appears and the input field has been emptied.
        Backend.waitFor(() -> list.getAdapter().getCount() == 4 && field.getText().length() == 0);
        assertEquals(Gravity.RIGHT, gravityOfRow(list, "How are you?"));
        // Bob's copy of the conversation on the backend must end with the sent text, which proves
        // it was posted and not only shown.
        assertEquals("How are you?", lastText(Backend.call("GET", "v1/profile/pm/" + ann.id + "/", bob)));

        // Posted straight to the backend, so the open chat can only show it by polling.
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Fine, thanks");
        Backend.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals(Gravity.LEFT, gravityOfRow(list, "Fine, thanks"));

        // Both the menu title and the menu's last child must open Bob's profile.
        ActionMenu menu = (ActionMenu) chat.findViewById(R.id.messagesChatMenu);
        menu.getTitle().performClick();
        assertEquals(bob.id, shadowOf(chat).getNextStartedActivity().getIntExtra("profileId", 0));
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        assertEquals(bob.id, shadowOf(chat).getNextStartedActivity().getIntExtra("profileId", 0));

        // Back must finish the chat; the half second lets any poll already scheduled run before
        // the new message is posted.
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
        settle(500);
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Still there?");
        // The second wait gives a poll that still runs time to fetch the message; the sync must
        // still count it as new, so the closed chat must not have read it.
        settle(1000);
        JSONObject sync = Backend.call("POST", "v1/profile/pm/sync/", ann, "data", "{}");
        assertEquals(1, sync.getJSONObject("messages").getJSONArray("new").getJSONObject(0).getInt("new_count"));
    }

    /**
     * The first request for Bob's conversation fails once; the chat must still show the message
     * Bob posts after it opened, and after destroy without back, polling must stop as in the test
     * above.
     */
    @Test
    public void privateChatSyncsAgainAfterAFailedSyncAndStopsPollingOnDestroy() throws Exception {
        User ann = Backend.register("Ann").signIn(), bob = Backend.register("Bob");
        AtomicBoolean drop = new AtomicBoolean(true);
        Request.getThreadSafeClient().addRequestInterceptor((request, context) -> {
            // getAndSet(false) returns true only on the first matching request, so exactly one
            // drop happens and every later request goes through.
            if (request.getRequestLine().getUri().contains("pm/" + bob.id + "/") && drop.getAndSet(false)) {
                throw new IOException("network drop");
            }
        });
        ActivityController<PrivateChatActivity> controller = openChat(bob);
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Hello Ann");
        ListView list = (ListView) controller.get().findViewById(R.id.messages_chat_list);
        // One leading row plus Bob's message.
        Backend.waitFor(() -> list.getAdapter().getCount() == 2);

        controller.pause().stop().destroy();
        settle(500);
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", bob, "message", "Still there?");
        settle(1000);
        JSONObject sync = Backend.call("POST", "v1/profile/pm/sync/", ann, "data", "{}");
        assertEquals(1, sync.getJSONObject("messages").getJSONArray("new").getJSONObject(0).getInt("new_count"));
    }

    /**
     * Bob invites Ann to friends, Ann and Cid each post a friend request to the other, Cid invites
     * Ann to a channel and Bob likes Ann's picture post, giving four news rows that must appear
     * newest first.
     */
    @Test
    public void newsShowsEachTypeAndOpensWhatItSays() throws Exception {
        User ann = Backend.register("Ann"), bob = Backend.register("Bob"), cid = Backend.register("Cid");
        Multipart.upload("v1/profile/photo/", bob, red());
        Backend.call("POST", "v1/profile/friends/" + ann.id + "/", bob);
        Backend.call("POST", "v1/profile/friends/" + cid.id + "/", ann);
        Backend.call("POST", "v1/profile/friends/" + ann.id + "/", cid);
        // The channel id and post id come back from the backend and are later compared with the
        // extras of the screens that open.
        int channel = Backend.call("POST", "v1/profile/channels/", cid, "topic", "Chess club", "message", "Hi",
                "latitude", "52.5", "longitude", "13.4", "cat_id", "2", "radius", "5", "users", "[" + ann.id + "]")
                .getInt("channel_id");
        int post = Multipart.upload("v1/profile/posts/", ann, red(), "message", "Sunset", "latitude", "52.5", "longitude", "13.4")
                .getInt("post_id");
        Backend.call("POST", "v1/posts/" + post + "/likes/", bob);
        ann.signIn();

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        final ListView list = (ListView) news.findViewById(R.id.news_list);
        // The like row on top must show both the post picture and Bob's avatar in red once their
        // downloads land.
        Backend.waitFor(() -> list.getChildCount() == 4 && isRed(list.getChildAt(0), R.id.news_content)
                && isRed(list.getChildAt(0), R.id.news_avatar));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            String topic = shownText(row, R.id.news_content_description);
            // A row's text is name, text and, only when the topic view is shown, the topic; a
            // hidden topic adds nothing because shownText returns an empty string for it.
            rows.add(shownText(row, R.id.news_user_name) + " " + shownText(row, R.id.news_text) + (topic.isEmpty() ? "" : " " + topic));
        }
        assertEquals("[Bob likes you post, Cid invites you to channel Chess club, Cid added you as a friend,"
                + " Bob invites you to friends]", rows.toString());

        // Each news type opens its own target: the liked post with the liker's id, the channel
        // pager with id and name, Cid's profile, and the friends pager.
        shadowOf(list).performItemClick(0);
        Intent content = shadowOf(news).getNextStartedActivity();
        assertEquals(ContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(post, content.getIntExtra("id", 0));
        assertEquals(bob.id, content.getIntExtra("profileId", 0));
        shadowOf(list).performItemClick(1);
        Intent pager = shadowOf(news).getNextStartedActivity();
        assertEquals(ChannelPagerActivity.class.getName(), pager.getComponent().getClassName());
        assertEquals(channel, pager.getIntExtra("id", 0));
        assertEquals("Chess club", pager.getStringExtra("name"));
        shadowOf(list).performItemClick(2);
        Intent profile = shadowOf(news).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(cid.id, profile.getIntExtra("profileId", 0));
        shadowOf(list).performItemClick(3);
        assertEquals(FriendsPagerActivity.class.getName(), shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each adapter first builds row 0 for Ann, whose red picture is not yet downloaded, then
     * rebinds that same view to row 1 for Bob, who has no picture; once downloads finish no row
     * may show red, so a late image for row 0 must not land in the recycled view.
     */
    @Test
    public void aRowBoundToAnotherItemIgnoresTheLateAvatarAndPictureOfTheFirst() throws Exception {
        // The avatar URL returned by the upload is reused as avatar and photo_thumb, so every
        // image in Ann's items points at the red picture.
        String red = Multipart.upload("v1/profile/photo/", Backend.register("Ann"), red()).getString("avatar");
        // Ann's items with her red picture, not yet downloaded; Bob's with no pictures
        List<Profile> users = PostTest.parsed(Profile.class, "{user_id:1,avatar:'" + red + "'},{user_id:2}");
        List<Message> messages = PostTest.parsed(Message.class, "{message_id:1,user_id:1},{message_id:2,user_id:2}");
        List<News> news = PostTest.parsed(News.class, "{type:7,user_id:1,created:0,sex:1,avatar:'" + red
                + "',photo_thumb:'" + red + "'},{type:1,user_id:2,created:0,sex:1}");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> rows = new ArrayList<View>();
        for (ArrayAdapter<?> adapter : Arrays.asList(new ChannelChatAdapter(screen, R.layout.messagepreview_list_item, messages, users),
                new MessagePreviewAdapter(screen, R.layout.messagepreview_list_item, messages, users),
                new NewsAdapter(screen, R.layout.news_list_item, news))) {
            ListView parent = new ListView(screen);
            // Passing row 0's view as convertView makes the adapter reuse it for row 1, as a
            // scrolling list does.
            rows.add(adapter.getView(1, adapter.getView(0, null, parent), parent));
        }
        ChannelsScreenTest.imagesLoaded();
        for (int id : new int[] {R.id.messageListViewItemImage, R.id.news_avatar, R.id.news_content}) {
            for (View row : rows) {
                // Each id exists only in some of the layouts, so a missing view is skipped instead
                // of failing.
                assertFalse(row.findViewById(id) != null && isRed(row, id));
            }
        }
    }

    /**
     * Creating the channels screen starts a service that registers the device, and the logout menu
     * item starts one that unregisters it; Robolectric only records started services, so each is
     * run by hand with runService.
     */
    @Test
    public void channelsScreenRegistersTheDeviceAndLogoutUnregistersIt() throws Exception {
        User ann = Backend.register("Ann").signIn();
        Application app = RuntimeEnvironment.getApplication();
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).create().get();
        runService(shadowOf(app).getNextStartedService());
        Backend.waitFor(() -> server.devicesOf(ann.id).size() == 1);

        shadowOf(channels).clickMenuItem(R.id.logout);
        runService(shadowOf(app).getNextStartedService());
        Backend.waitFor(() -> server.devicesOf(ann.id).isEmpty());
        // Logout must also empty the stored token and start AuthActivity.
        assertEquals("", Account.getInstance().getToken());
        assertEquals(AuthActivity.class.getName(), shadowOf(channels).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Type 11 pushes go to the message group: a second message turns Bob's line into one summary,
     * while the other pushes end in a separate news summary beside it.
     */
    @Test
    public void pushesPostGroupedNotificationsAndScreensClearThem() throws Exception {
        Backend.register("Ann").signIn();
        User bob = Backend.register("Bob");
        ShadowNotificationManager shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));

        push("type", "11", "user_id", "" + bob.id, "user_name", "Bob", "message", "Hi Ann");
        assertEquals("[Bob: Hi Ann]", texts(shown));
        push("type", "11", "user_id", "77", "user_name", "Cid", "message", "Yo");
        assertEquals("[Garvaro: You have 2 new messages]", texts(shown));
        push("type", "1", "user_name", "Dan");
        push("type", "3", "user_name", "Eve");
        assertEquals("[Garvaro: You have 2 new messages, Dan: wants to be your friend]", texts(shown));
        push("type", "2", "user_name", "Eve", "user_id", "78");
        push("type", "4", "user_name", "Fay", "channel_name", "Chess");
        assertEquals("[Garvaro: You have 2 new messages, Garvaro: You have 3 new notifications]", texts(shown));

        // Opening Messages clears only the message group, leaving the news summary.
        ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).setup();
        assertEquals("[Garvaro: You have 3 new notifications]", texts(shown));
        // With Bob's chat open, a push from Bob adds no notification, so the bar keeps only the
        // news summary.
        messages.pause().stop();
        ActivityController<PrivateChatActivity> chat = openChat(bob);
        push("type", "11", "user_id", "" + bob.id, "user_name", "Bob", "message", "Are you there?");
        assertEquals(1, shown.size());
        // Once the chat is gone and Messages is resumed, Bob's push shows again, so only the open
        // chat holds such pushes back.
        chat.get().onBackPressed();
        chat.pause().stop().destroy();
        messages.restart().start().resume();
        push("type", "11", "user_id", "" + bob.id, "user_name", "Bob", "message", "Bye");
        assertEquals(2, shown.size());
        // Opening News clears the news group and leaves Bob's message.
        Robolectric.buildActivity(NewsActivity.class).setup();
        assertEquals("[Bob: Bye]", texts(shown));
    }

    /**
     * Joins title and text of every shown notification into one list string, so a whole bar state
     * is compared at once.
     */
    private static String texts(ShadowNotificationManager shown) {
        List<String> texts = new ArrayList<String>();
        for (Notification n : shown.getAllNotifications()) {
            texts.add(text(n));
        }
        return texts.toString();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /**
     * Extras come as key and value pairs, each stored as a string extra; an odd count would fail
     * with an index error on the last key.
     */
    private static void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Handled synchronously, so the notifications are in place when push returns.
        runService(intent);
    }

    /**
     * create then handleIntent runs the service's work on the test thread, which Robolectric does
     * not do for a service that was only started.
     */
    private static void runService(Intent intent) {
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** Lets the app run for the given real time, as the chat's poll timer does. */
    private static void settle(long millis) throws Exception {
        // Sleeping in 10 ms steps and idling the main looper each time lets real-time delays
        // elapse while main-thread tasks posted meanwhile still run; the loop ends at the first
        // check past the deadline.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * userName is always Bob, whoever the partner is, and the thumbnail extra is empty.
     */
    private static ActivityController<PrivateChatActivity> openChat(User partner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("companionId", partner.id).putExtra("userName", "Bob").putExtra("thumb", "")
                .putExtra("sex", 1);
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
    }

    private static int gravityOfRow(ListView list, String text) {
        // Only rows currently laid out are searched; a row without a chat message view is skipped,
        // and a text found in no row fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.chatMessage);
            if (message != null && text.equals(message.getText().toString())) {
                return ((LinearLayout) list.getChildAt(i).findViewById(R.id.chatMessage_layout)).getGravity()
                        & Gravity.HORIZONTAL_GRAVITY_MASK;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String shownText(View row, int id) {
        View view = row.findViewById(id);
        // isShown is false when the view or any ancestor is not visible, so hidden fields read as
        // empty.
        return view.isShown() ? ((TextView) view).getText().toString() : "";
    }

    private static String lastText(JSONObject answer) throws Exception {
        return answer.getJSONArray("messages").getJSONObject(answer.getJSONArray("messages").length() - 1)
                .getString("message");
    }

    /** Whether the image view in the row shows the uploaded red picture. */
    private static boolean isRed(View row, int imageId) {
        // Anything other than a bitmap, such as no drawable yet, counts as not red.
        Drawable d = ((ImageView) row.findViewById(imageId)).getDrawable();
        if (!(d instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Only the centre pixel is sampled, and the loose thresholds still accept red after
        // scaling or compression: a pixel of (255, 0, 0) passes, a grey (128, 128, 128) fails.
        int pixel = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    private static Bitmap red() {
        // A 40 by 40 bitmap filled with pure red, enough for the centre pixel check.
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        return red;
    }
}
