/*
 * Checks the rules the messaging screens build on: MessageDao paging with exclusive bounds and
 * counts per owner, the chat's show more button, two users signing in on one device in turn,
 * GCMBroadcastManager's id reuse and per-group clearing, and the texts and targets of rejection
 * and channel-answer news rows. Each test starts the backend and clears the shared notification
 * map, since the manager is a singleton whose state would otherwise leak from one test into the
 * next.
 */
package com.garvaro;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvaro.activity.ChannelPagerActivity;
import com.garvaro.activity.MessagesActivity;
import com.garvaro.activity.NewsActivity;
import com.garvaro.activity.PrivateChatActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dao.MessageDao;
import com.garvaro.dto.BarNotification;
import com.garvaro.dto.Message;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Screen;

import java.util.ArrayList;
import java.util.List;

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
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the messaging jobs rest on (issue 9): the message store's paging bounds and counts,
 * one device shared by two users, notification ids and group clearing, the news type switch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagingRulesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        Backend.start();
        app = RuntimeEnvironment.getApplication();
        GCMBroadcastManager.getInstance().getNotifications().clear();
    }

    @Test
    public void messageStorePagesBetweenExclusiveBoundsAndShowMoreCountsDown() throws Exception {
        // Two stores opened for different owner ids; rows are kept per owner, so Bob's store sees
        // only his own message for partner 1007.
        MessageDao ann = new MessageDao(app, 1001), bob = new MessageDao(app, 1002);
        ann.open();
        bob.open();
        for (int id = 1; id <= 6; id++) {
            ann.createMessage(message(id, "m" + id), 1007);
        }
        // A second message with id 3 adds no row, as the count of six below shows, and the message
        // for partner 1009 is not counted for 1007.
        ann.createMessage(message(3, "again"), 1007);
        ann.createMessage(message(8, "other partner"), 1009);
        bob.createMessage(message(10, "bob's"), 1007);
        // Bounds are exclusive and results come newest first up to the limit: between 6 and 1,
        // capped at three, gives 5, 4, 3, and between 3 and 1 gives only 2.
        assertEquals("[5, 4, 3]", ids(ann.getMessages(1007, 6, 1, 3)));
        assertEquals("[2]", ids(ann.getMessages(1007, 3, 1, 50)));
        // Integer.MAX_VALUE and 0 leave the range open, so only the limit bounds the page.
        assertEquals("[10]", ids(bob.getMessages(1007, Integer.MAX_VALUE, 0, 50)));
        assertEquals(6, ann.countMessages(1007));
        assertEquals(1, bob.countMessages(1007));

        User me = Backend.register("Ann").signIn(), partner = Backend.register("Bob");
        MessageDao store = new MessageDao(app, me.id);
        store.open();
        // Fifty-two stored messages with no backend copy, so the chat pages from the store.
        for (int id = 1; id <= 52; id++) {
            store.createMessage(message(id, "Message " + id), partner.id);
        }
        PrivateChatActivity chat = openChat(partner).get();
        ListView list = (ListView) chat.findViewById(R.id.messages_chat_list);
        View showMore = chat.findViewById(R.id.showMore);
        // The first page holds the newest fifty, so message 3 follows the leading row.
        assertEquals("Message 3", rowText(list, 1));
        assertEquals(View.VISIBLE, showMore.getVisibility());
        // Show more loads the two older messages: 53 rows are the leading row plus all 52, and the
        // button hides once nothing older is left.
        showMore.performClick();
        assertEquals(53, list.getAdapter().getCount());
        assertEquals("Message 1", rowText(list, 1));
        assertEquals("Message 52", rowText(list, 52));
        assertEquals(View.GONE, showMore.getVisibility());
    }

    @Test
    public void usersSharingADeviceEachSyncTheirOwnConversations() throws Exception {
        User ann = Backend.register("Ann"), bob = Backend.register("Bob"), cid = Backend.register("Cid");
        Backend.call("POST", "v1/profile/pm/" + bob.id + "/", cid, "message", "For Bob");
        Backend.call("POST", "v1/profile/pm/" + ann.id + "/", cid, "message", "For Ann");

        // Ann and then Bob sign in on the same app; each must see only Cid's message to them and
        // load only their own chat with Cid.
        ann.signIn();
        shows(Robolectric.buildActivity(MessagesActivity.class).setup().get(), "[Cid, For Ann]");
        ListView annChat = (ListView) openChat(cid).get().findViewById(R.id.messages_chat_list);
        Backend.waitFor(() -> annChat.getAdapter().getCount() == 2);

        bob.signIn();
        ActivityController<MessagesActivity> messages = Robolectric.buildActivity(MessagesActivity.class).setup();
        shows(messages.get(), "[Cid, For Bob]");
        ListView bobChat = (ListView) openChat(cid).get().findViewById(R.id.messages_chat_list);
        Backend.waitFor(() -> bobChat.getAdapter().getCount() == 2);
        assertEquals("For Bob", rowText(bobChat, 1));

        // A message posted while the screen is paused must appear after resume, so resuming
        // refreshes the list.
        messages.pause();
        Backend.call("POST", "v1/profile/pm/" + bob.id + "/", cid, "message", "Again");
        messages.resume();
        shows(messages.get(), "[Cid, Again]");
    }

    @Test
    public void notificationIdsAreReusedAndEachGroupClearsAlone() {
        GCMBroadcastManager manager = GCMBroadcastManager.getInstance();
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shown = shadowOf(bar);
        for (int type : new int[] {11, 1, 11, 2, 4}) {
            bar.notify(manager.getNextFreeId(), new Notification());
            manager.pushNotification(notification(type));
        }
        // Clearing messages drops keys 0 and 2 from the map and from the bar, keeps the others,
        // and makes the lowest free id, 0, the next one again.
        manager.fullClearMessagesNotifications(app);
        assertEquals("[1, 3, 4]", manager.getNotifications().keySet().toString());
        assertNull(shown.getNotification(0));
        assertNull(shown.getNotification(2));
        assertNotNull(shown.getNotification(3));
        assertEquals(0, manager.getNextFreeId());

        // The new message takes id 0; with 0, 1, 3 and 4 in use, the next free id is 2.
        manager.pushNotification(notification(11));
        bar.notify(0, new Notification());
        assertEquals(2, manager.getNextFreeId());
        // Clearing news drops 1, 3 and 4, leaving the message at 0 as the only bar entry.
        manager.fullClearNewsNotifications(app);
        assertEquals("[0]", manager.getNotifications().keySet().toString());
        assertEquals(1, shown.size());
    }

    @Test
    public void newsRejectionsAndChannelAnswersShowTheirTextAndOpenTheirTarget() throws Exception {
        User ann = Backend.register("Ann"), dan = Backend.register("Dan"), eve = Backend.register("Eve");
        Backend.call("POST", "v1/profile/friends/" + dan.id + "/", ann);
        Backend.call("DELETE", "v1/profile/friends/invites/" + ann.id + "/", dan);
        int channel = Backend.call("POST", "v1/profile/channels/", ann, "topic", "Book club", "message", "Hi",
                "latitude", "1", "longitude", "1", "cat_id", "3", "radius", "5", "users", "[" + dan.id + "," + eve.id + "]")
                .getInt("channel_id");
        Backend.call("POST", "v1/profile/channels/" + channel + "/", eve);
        Backend.call("DELETE", "v1/profile/channels/invites/" + channel + "/", dan);
        ann.signIn();

        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ListView list = (ListView) news.findViewById(R.id.news_list);
        Backend.waitFor(() -> list.getChildCount() == 3);
        List<String> texts = Screen.texts(news);
        // Screen texts are read by position: each row gives a name and a text, and the channel
        // rows also their topic.
        assertEquals("Dan rejected your invite to channel", texts.get(2) + " " + texts.get(3));
        assertEquals("Book club", texts.get(5));
        assertEquals("Eve accepted your invite to channel", texts.get(6) + " " + texts.get(7));
        assertEquals("Dan rejected your friend invite", texts.get(10) + " " + texts.get(11));
        // The first row's content image is the channel icon resource, not a downloaded picture.
        ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.news_content);
        assertEquals(R.drawable.icon_channel_date, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Both channel rows open the channel pager with its id and name; the friend rejection
        // opens Dan's profile.
        for (int i = 0; i < 2; i++) {
            shadowOf(list).performItemClick(i);
            Intent opened = shadowOf(news).getNextStartedActivity();
            assertEquals(ChannelPagerActivity.class.getName(), opened.getComponent().getClassName());
            assertEquals(channel, opened.getIntExtra("id", 0));
            assertEquals("Book club", opened.getStringExtra("name"));
        }
        shadowOf(list).performItemClick(2);
        Intent profile = shadowOf(news).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(dan.id, profile.getIntExtra("profileId", 0));
    }

    /**
     * Created and updated equal the id, so time order matches id order.
     */
    private static Message message(int id, String text) {
        Message m = new Message();
        m.setMessage_id(id);
        m.setMessage(text);
        m.setUpdated(id);
        m.setNew_count(0);
        m.setCreated(id);
        return m;
    }

    private static BarNotification notification(int type) {
        BarNotification n = new BarNotification();
        n.setType(type);
        return n;
    }

    private static String ids(List<Message> messages) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Message m : messages) {
            ids.add(m.getMessage_id());
        }
        return ids.toString();
    }

    /** Waits until the Messages screen lists exactly the given texts below its title. */
    private static void shows(MessagesActivity screen, String conversations) throws Exception {
        // The wait retries until the texts after the first two match exactly, so any leftover row
        // of the other user makes it time out.
        Backend.waitFor(() -> {
            List<String> texts = Screen.texts(screen);
            return texts.subList(2, texts.size()).toString().equals(conversations);
        });
    }

    private static ActivityController<PrivateChatActivity> openChat(User partner) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivateChatActivity.class)
                .putExtra("companionId", partner.id).putExtra("userName", "Partner").putExtra("sex", 1);
        return Robolectric.buildActivity(PrivateChatActivity.class, intent).setup();
    }

    private static String rowText(ListView list, int position) {
        // The row is built fresh from the adapter, so any position can be read, including rows not
        // laid out on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.chatMessage)).getText().toString();
    }
}
