/*
 * Exercises the profile screens under Robolectric against a backend server started before each
 * test. Users are registered and signed in through Backend, and their data is seeded through the
 * app's own Request client. Activities are then built with a "profileId" extra and checked through
 * their views, started intents and dialogs. Several tests swap the AsyncTask executor for a
 * PausedExecutorService, so network work waits until answer or settle releases it and the screen
 * can be checked before and after each reply. The static helpers at the end block until their
 * callbacks fire, so a test can seed data and then assert at once.
 */
package com.garvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvaro.activity.AuthActivity;
import com.garvaro.activity.ContentActivity;
import com.garvaro.activity.EditInterestsPagerActivity;
import com.garvaro.activity.EditProfileActivity;
import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.GCMIntentService;
import com.garvaro.activity.MyChannelsPagerActivity;
import com.garvaro.activity.PrivateChatActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dao.InterestDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Content;
import com.garvaro.dto.Interest;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.stubserver.BackendServer;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Screen;
import com.garvaro.util.ImageUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Profiles as a user meets them: viewing one, the buttons of my own and of another user's, editing
 * my profile and my interests; against the backend stand-in, signed in as registered users.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
    /**
     * Reassigned before every test; only the logout test reads it, to ask which devices the server
     * holds for a user.
     */
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
    }

    @Test
    public void profileShowsTheCachedCopyThenTheServersWithPostsFiveAtATime() throws Exception {
        // Bob is born on 17-05-1990 (noon UTC).
        JSONObject bob = Backend.call("POST", "v1/auth/register", null, "email", "bob" + System.nanoTime()
                + "@mail.example", "password", "secret", "name", "Bob", "sex", "1", "birthday", "642945600");
        // The token lets later send and post calls act as this user even after the app signs in as
        // someone else.
        String token = bob.getString("token");
        int bobId = bob.getInt("user_id");
        send(token, "v1/profile/", "name", "Bob", "about", "Jazz and chess");
        // Interest changes travel as one JSON string under "data", with ids to add in "new" and
        // ids to drop in "delete".
        send(token, "v1/profile/interests/", "data", "{\"new\":[3,17],\"delete\":[]}");
        // Seven posts make two pages: five first, then the remaining two, which is what the counts
        // 6 and 8 below rely on.
        for (int i = 1; i <= 7; i++) {
            post(token, "Post " + i);
        }
        // Signing in after seeding makes the app's account the viewer, so the profile opened below
        // belongs to another user; syncInterests fills the catalogue so the interest ids can be
        // shown by name.
        Backend.register("Alice").signIn();
        syncInterests();

        // With this executor installed, AsyncTask background work is queued and runs only when the
        // test calls runNext or runAll.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ProfileActivity first = open(ProfileActivity.class, bobId);
        ListView list = (ListView) first.findViewById(R.id.contentsList);
        // Nothing has been answered yet, so the one row is not a post; with five posts the count
        // becomes six and the newest sits at position 1.
        assertEquals(1, list.getCount());
        answer(network, 2); // the profile, then the first page
        assertEquals(6, list.getCount());
        // Posts are listed newest first, so the last one created comes right after the non-post
        // row.
        assertEquals("Post 7", title(list, 1));
        assertTrue(shown(first).containsAll(Arrays.asList("Bob", "Jazz and chess", "17-05-1990", "Chess, Volunteering ")));
        Bitmap male = ((BitmapDrawable) first.getResources().getDrawable(R.drawable.icon_ava_male)).getBitmap();
        // The user has no photo, so the avatar must equal the male drawable rounded with radius
        // 90, compared pixel by pixel with sameAs.
        assertTrue(ImageUtils.getRoundedCornerBitmap(male, 90).sameAs(avatarOf(first)));
        // Scrolled to the end before the rest has come: the next five, the two left, once.
        list.setSelection(list.getCount() - 1);
        settle(network);
        assertEquals(8, list.getCount());
        // Position 7 is the last of the eight rows, so the oldest post ends the list.
        assertEquals("Post 1", title(list, 7));

        list.setSelection(0);
        // Position 1 is the newest post; the click must start ContentActivity for it.
        shadowOf(list).performItemClick(1);
        Intent content = started(ContentActivity.class);
        // The content screen gets the profile owner's id and the post's id, the latter read from
        // the Content item at that position.
        assertEquals(bobId, content.getIntExtra("profileId", 0));
        assertEquals(((Content) list.getItemAtPosition(1)).getPost_id().intValue(), content.getIntExtra("id", 0));
        first.finish();

        // Seen again after Bob renamed himself: the cached copy at once, then the server's.
        ShadowPausedAsyncTask.reset();
        send(token, "v1/profile/", "name", "Robert", "about", "Jazz");
        ShadowPausedAsyncTask.overrideExecutor(network);
        ProfileActivity again = open(ProfileActivity.class, bobId);
        // No request has been released yet, so the old name, about text and interests can only
        // come from what the first visit stored.
        assertTrue(shown(again).containsAll(Arrays.asList("Bob", "Jazz and chess", "Chess, Volunteering ")));
        settle(network);
        assertTrue(shown(again).containsAll(Arrays.asList("Robert", "Jazz")));
    }

    @Test
    public void postsPageOnAfterANetworkErrorAndStopAskingAtTheEnd() throws Exception {
        // The owner is only registered, not signed in; the posts are made with its token.
        User ola = Backend.register("Ola");
        for (int i = 1; i <= 6; i++) {
            post(ola.token, "Post " + i);
        }
        User pia = Backend.register("Pia").signIn();
        // One-element arrays let the interceptor lambda read and change these values.
        boolean[] offline = {false};
        int[] pages = {0};
        // Every request through the app's shared client passes here: while offline is set it fails
        // with an IOException before anything is counted, otherwise requests to a posts path are
        // counted.
        Request.getThreadSafeClient().addRequestInterceptor((request, context) -> {
            if (offline[0]) throw new IOException("offline");
            if (request.getRequestLine().getUri().contains("/posts/")) pages[0]++;
        });
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ListView list = (ListView) open(ProfileActivity.class, ola.id).findViewById(R.id.contentsList);
        answer(network, 2);
        // Six rows are the non-post row and the first five posts; the sixth post is on the next
        // page.
        assertEquals(6, list.getCount());
        offline[0] = true;
        // Scrolling to the last row asks for the next page while requests fail, and settle runs
        // that failing request.
        list.setSelection(5);
        settle(network);
        offline[0] = false;
        // Selecting the last row again after reconnecting must ask for the page once more; seven
        // rows prove the failed page was retried.
        list.setSelection(5);
        answer(network, 20);
        assertEquals(7, list.getCount());

        // Pia has no posts: the empty first page asks once more, then no more.
        pages[0] = 0;
        open(ProfileActivity.class, pia.id);
        answer(network, 20);
        // The empty first page leads to one more request and then none, even though answer gave
        // twenty chances.
        assertEquals(2, pages[0]);
    }

    @Test
    public void myProfileOpensMyScreensAndDeletesMyPost() throws Exception {
        User me = Backend.register("Carol").signIn();
        // Passing the User makes Backend.call act as that user, seeding the about text and two
        // interests.
        Backend.call("POST", "v1/profile/", me, "name", "Carol", "about", "Hi there");
        Backend.call("POST", "v1/profile/interests/", me, "data", "{\"new\":[2,9],\"delete\":[]}");
        post(me.token, "Keep me");
        post(me.token, "Delete me");
        syncInterests();

        ProfileActivity profile = open(ProfileActivity.class, me.id);
        ListView list = (ListView) profile.findViewById(R.id.contentsList);
        // No executor is overridden here, so the test waits on the screen itself: about text
        // shown, two posts plus the non-post row, and more than one child laid out so
        // getChildAt(1) below exists.
        Backend.waitFor(() -> shown(profile).contains("Hi there") && list.getCount() == 3 && list.getChildCount() > 1);
        click(profile, "Friends");
        started(FriendsPagerActivity.class);
        click(profile, "Channels");
        started(MyChannelsPagerActivity.class);
        // On the viewer's own profile the second menu button opens the edit screen, prefilled
        // through "name" and "about" extras.
        menuButton(profile, R.id.profileMenu);
        Intent edit = started(EditProfileActivity.class);
        assertEquals("Carol", edit.getStringExtra("name"));
        assertEquals("Hi there", edit.getStringExtra("about"));
        click(profile, "Edit interests");
        // The interest ids reach the editor as an integer list, in the order they were posted.
        assertEquals(Arrays.asList(2, 9), started(EditInterestsPagerActivity.class)
                .getIntegerArrayListExtra("userInterests"));

        // Long press on my newest post, Delete, then confirm.
        list.getChildAt(1).performLongClick();
        // Item 0 of the long-press dialog is the delete choice; it opens a second dialog that asks
        // for confirmation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Photo will be deleted. Proceed?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Two rows left means the newest post is gone and the older one has moved to position 1.
        Backend.waitFor(() -> list.getCount() == 2);
        assertEquals("Keep me", title(list, 1));
        // The server is asked too, to show the delete reached it and not only the list.
        JSONArray left = Backend.call("GET", "v1/user/" + me.id + "/posts/", me, "count", "5").getJSONArray("posts");
        assertEquals("Keep me", left.getJSONObject(0).getString("message"));
        assertEquals(1, left.length());
    }

    @Test
    public void anotherProfileSendsAFriendRequestRemovesAFriendAndOpensTheChat() throws Exception {
        User dan = Backend.register("Dan");
        User erin = Backend.register("Erin");
        User me = Backend.register("Frank").signIn();

        ProfileActivity danProfile = open(ProfileActivity.class, dan.id);
        Backend.waitFor(() -> shown(danProfile).contains("Dan"));
        // Another user's profile offers no Channels button.
        assertFalse(shown(danProfile).contains("Channels"));
        click(danProfile, "Add to friends");
        Backend.waitFor(() -> shown(danProfile).contains("Awaiting approvement"));
        // The friend state the server reports to the viewer after a request has been sent is 2.
        assertEquals(2, friendState(me, dan));
        // On another user's profile the same menu button opens a private chat, given the
        // companion's id and name.
        menuButton(danProfile, R.id.profileMenu);
        Intent chat = started(PrivateChatActivity.class);
        assertEquals(dan.id, chat.getIntExtra("companionId", 0));
        assertEquals("Dan", chat.getStringExtra("userName"));

        // Requests in both directions make the two users friends before the profile opens, so it
        // offers removal.
        Backend.call("POST", "v1/profile/friends/" + erin.id + "/", me);
        Backend.call("POST", "v1/profile/friends/" + me.id + "/", erin);
        ProfileActivity erinProfile = open(ProfileActivity.class, erin.id);
        Backend.waitFor(() -> shown(erinProfile).contains("Remove from friends"));
        click(erinProfile, "Remove from friends");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove Erin from friends?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.waitFor(() -> shown(erinProfile).contains("Add to friends"));
        // After removal the server reports friend state 0 and the button offers adding again.
        assertEquals(0, friendState(me, erin));
    }

    @Test
    public void offlineOnAFirstVisitMessageAndEditDoNothing() throws Exception {
        User dan = Backend.register("Dan");
        User me = Backend.register("Frank").signIn();
        // This interceptor always throws and has no switch, so no request in this test ever
        // succeeds.
        Request.getThreadSafeClient().addRequestInterceptor((request, context) -> {
            throw new IOException("offline");
        });
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ProfileActivity danProfile = open(ProfileActivity.class, dan.id);
        ProfileActivity mine = open(ProfileActivity.class, me.id);
        // Settle runs the failing requests of both profiles, so neither ever receives its data.
        settle(network);
        // Neither menu button nor Edit interests may start a screen when the profile never loaded;
        // the null check covers all three clicks, because the queue of started activities is still
        // empty.
        menuButton(danProfile, R.id.profileMenu);
        menuButton(mine, R.id.profileMenu);
        click(mine, "Edit interests");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void editProfileSavesTextThenTheCameraPhotoAndTheProfileShowsIt() throws Exception {
        User me = Backend.register("Gina").signIn();
        // The controller is kept so the profile can be stopped and later resumed, as when the edit
        // screen closes.
        ActivityController<ProfileActivity> profileScreen = controller(ProfileActivity.class, me.id);
        ProfileActivity profile = profileScreen.get();
        Backend.waitFor(() -> shown(profile).contains("Gina"));
        menuButton(profile, R.id.profileMenu);
        Intent toEdit = started(EditProfileActivity.class);
        profileScreen.pause().stop();

        // The edit screen is built from the exact intent the profile started, so its fields come
        // prefilled.
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, toEdit).setup().get();
        assertEquals("Gina", ((EditText) edit.findViewById(R.id.name)).getText().toString());
        ((EditText) edit.findViewById(R.id.name)).setText("Gina Lee");
        ((EditText) edit.findViewById(R.id.about)).setText("Painter");
        // A camera app through the chooser; it hands back its "data" bitmap.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(edit.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        edit.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cameraButton).performClick();
        Intent capture = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera result carries a red 40 by 40 bitmap under "data", which becomes the new
        // avatar.
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", solid(Color.RED)));
        menuButton(edit, R.id.editProfileMenu);

        // Saving finishes the edit screen and shows a dialog with the confirmation text.
        Backend.waitFor(() -> edit.isFinishing());
        assertEquals("Profile changed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        JSONObject saved = Backend.call("GET", "v1/users/" + me.id + "/", me).getJSONObject("profile");
        assertEquals("Gina Lee", saved.getString("name"));
        assertEquals("Painter", saved.getString("about"));
        // Resuming the profile reloads it; the avatar check samples the centre pixel for red.
        profileScreen.start().resume();
        Backend.waitFor(() -> shown(profile).contains("Gina Lee") && isRed(avatarOf(profile)));
        menuButton(profile, R.id.profileMenu);
        // The edit screen opened from the refreshed profile must receive the avatar value the
        // server saved.
        assertEquals(saved.getString("avatar"), started(EditProfileActivity.class).getStringExtra("avatar"));
    }

    @Test
    public void logoutOnEditProfileDropsTheDeviceAndShowsTheLogin() throws Exception {
        User me = Backend.register("Hugo").signIn();
        // Registering queues a service intent; running it lets the server record one device for
        // the user.
        GCMBroadcastManager.getInstance().register(RuntimeEnvironment.getApplication());
        runGcmService();
        Backend.waitFor(() -> server.devicesOf(me.id).size() == 1);

        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, new Intent()
                .putExtra("name", "Hugo")).setup().get();
        // Log out must start the login screen, finish the edit screen and clear the token to the
        // empty string.
        click(edit, "Log out");
        started(AuthActivity.class);
        assertTrue(edit.isFinishing());
        assertEquals("", Account.getInstance().getToken());
        // Logging out queues another service intent; running it must remove the device from the
        // server.
        runGcmService();
        Backend.waitFor(() -> server.devicesOf(me.id).isEmpty());
    }

    @Test
    public void editInterestsPagesPostTheChangeAndTheProfileListsThem() throws Exception {
        User me = Backend.register("Ivy").signIn();
        Backend.call("POST", "v1/profile/interests/", me, "data", "{\"new\":[1,8],\"delete\":[]}");
        syncInterests();
        ActivityController<ProfileActivity> profileScreen = controller(ProfileActivity.class, me.id);
        ProfileActivity profile = profileScreen.get();
        // The profile lists interest names separated by commas and ending with a space.
        Backend.waitFor(() -> shown(profile).contains("Photography, Graphic design "));
        click(profile, "Edit interests");
        Intent toEdit = started(EditInterestsPagerActivity.class);
        profileScreen.pause().stop();

        EditInterestsPagerActivity edit = Robolectric.buildActivity(EditInterestsPagerActivity.class, toEdit).setup().get();
        ViewPager pager = (ViewPager) edit.findViewById(R.id.interestsViewPager);
        TextView title = (TextView) edit.findViewById(R.id.titles);
        // The title view shows the category of the pager's current page.
        assertEquals("Hobby", title.getText().toString());
        assertEquals(Arrays.asList("Photography", "Hiking", "Chess", "Cooking", "Cycling", "Guitar"), names(edit, 0));
        assertTrue(box(edit, 0, "Photography").isChecked());
        assertFalse(box(edit, 0, "Hiking").isChecked());

        pager.setCurrentItem(1);
        // Idling the main looper lets the page change update the title and create the page's
        // fragment before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Professional", title.getText().toString());
        assertTrue(box(edit, 1, "Graphic design").isChecked());
        // Graphic design is unchecked and Marketing checked here, Travel is checked on the next
        // page, and the menu button then saves.
        box(edit, 1, "Graphic design").performClick();
        box(edit, 1, "Marketing").performClick();
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Personal", title.getText().toString());
        box(edit, 2, "Travel").performClick();
        menuButton(edit, R.id.editInterestsMenu);

        Backend.waitFor(() -> edit.isFinishing());
        // The server must hold exactly the new set of ids, in this order, as a JSON array.
        assertEquals("[1,9,13]", Backend.call("GET", "v1/users/" + me.id + "/", me).getJSONArray("interests").toString());
        profileScreen.start().resume();
        Backend.waitFor(() -> shown(profile).contains("Photography, Marketing, Travel "));
    }

    // ---- helpers, also used by ProfileRulesTest ----

    /** Lets the held requests through one at a time (each answer queues the next) for n answers. */
    static void answer(PausedExecutorService network, int n) {
        // The main looper is idled after every task so the screen handles each reply before the
        // next runs; n counts tasks, not pages.
        for (int i = 0; i < n; i++) {
            network.runNext();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the held requests through until none is left. */
    static void settle(PausedExecutorService network) {
        // Idling first lets main-thread work queue its requests; the loop stops only when runAll
        // finds nothing to run after the looper has been idled.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (network.runAll() > 0);
    }

    /** Posts a form as the user with this token, through the app's own client. */
    static void send(String token, String path, Object... pairs) throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Pairs alternate key and value, and keys must be Strings; an odd count makes pairs[i + 1]
        // overflow the array.
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        // Holds the Response on success or the error's message on failure, so the wait below ends
        // either way and the assert tells them apart.
        final Object[] answer = new Object[1];
        RequestCallback callback = new RequestCallback() {
            public void onSuccess(Response response) {
                answer[0] = response;
            }

            public void onError(MobbError error) {
                answer[0] = error.getMessage();
            }
        };
        // The token is restored before waiting, so the request must take it when it is made; the
        // signed-in user's token is kept for everything else.
        String held = Account.getInstance().getToken();
        Account.getInstance().setToken(token);
        // A "photo" value is a Bitmap, so such forms go as multipart.
        if (params.containsKey("photo")) {
            Request.postMultipartResource(path, params, callback);
        } else {
            Request.postResource(path, params, callback);
        }
        Account.getInstance().setToken(held);
        Backend.waitFor(() -> answer[0] != null);
        assertTrue(path + ": " + answer[0], answer[0] instanceof Response);
    }

    /** A photo post with a message, at a fixed place. */
    static void post(String token, String message) throws Exception {
        // Every post carries a 40 by 40 green photo and the same coordinates; only the message
        // differs.
        send(token, "v1/profile/posts/", "photo", solid(Color.GREEN), "message", message,
                "latitude", 50.08, "longitude", 14.42);
    }

    static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static boolean isRed(Bitmap bitmap) {
        // The centre pixel is tested with thresholds rather than equality, so a slightly altered
        // red still counts.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    static Bitmap avatarOf(Activity profile) {
        // Assumes the avatar holds a BitmapDrawable; any other drawable makes the cast throw.
        return ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.avatar)).getDrawable()).getBitmap();
    }

    /** Fills the app's interest catalogue as a login does. */
    static void syncInterests() throws Exception {
        final boolean[] done = new boolean[1];
        // Success and error both set done, so the wait always ends, and a failed sync is not
        // reported here.
        new InterestDao(RuntimeEnvironment.getApplication()).syncInterests(new RequestCallback() {
            public void onSuccess(Response response) {
                done[0] = true;
            }

            public void onError(MobbError error) {
                done[0] = true;
            }
        });
        Backend.waitFor(() -> done[0]);
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> type, int profileId) {
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(type, new Intent().putExtra("profileId", profileId)).setup();
    }

    static <T extends Activity> T open(Class<T> type, int profileId) {
        return controller(type, profileId).get();
    }

    static List<String> shown(Activity activity) {
        return Screen.texts(activity);
    }

    /**
     * Clicks the second button of the ActionMenu view with this id.
     */
    static void menuButton(Activity activity, int menuId) {
        ((ActionMenu) activity.findViewById(menuId)).getSecondButton().performClick();
    }

    /** Clicks the shown view with the given text. */
    static void click(Activity activity, String text) {
        // Searches the whole window from its decor view, so dialogs in separate windows are not
        // searched.
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no " + text + " in " + shown(activity), view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Only a visible TextView whose whole text equals the given text matches; the search is
        // depth first and returns the first match in child order.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        // Hidden groups are not entered, so nothing inside them can be clicked.
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Intent started(Class<? extends Activity> type) {
        // Each call takes the next intent off the queue of started activities, so successive calls
        // check starts in the order they happened.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static String title(ListView list, int position) {
        return ((Content) list.getItemAtPosition(position)).getMessage();
    }

    static int friendState(User me, User other) throws Exception {
        // Reads the friend state as the server reports it to the first user about the second.
        return Backend.call("GET", "v1/users/" + other.id + "/", me).getInt("friend_state");
    }

    static void runGcmService() {
        // Takes the next started service intent and handles it at once; handleIntent runs the
        // service's work on the calling thread.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    private static ListView page(EditInterestsPagerActivity edit, int page) {
        // Fragments of a FragmentPagerAdapter carry the tag "android:switcher:" plus pager id and
        // position; a page the pager has not created yet is not found, and getView then fails.
        return (ListView) edit.getSupportFragmentManager().findFragmentByTag("android:switcher:"
                + R.id.interestsViewPager + ":" + page).getView().findViewById(R.id.interestsList);
    }

    static List<String> names(EditInterestsPagerActivity edit, int page) {
        ListView list = page(edit, page);
        List<String> names = new ArrayList<String>();
        // Reads items from the adapter, so every interest of the page is listed, shown or not.
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((Interest) list.getItemAtPosition(i)).getName());
        }
        return names;
    }

    /** The checkbox of the shown row with this interest on the page. */
    static CheckBox box(EditInterestsPagerActivity edit, int page, String name) {
        ListView list = page(edit, page);
        // Only rows currently laid out are searched; an interest scrolled out of view fails with
        // the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.interestViewItemName)).getText().toString())) {
                return (CheckBox) row.findViewById(R.id.interestViewItemCheck);
            }
        }
        throw new AssertionError("no row " + name);
    }
}
