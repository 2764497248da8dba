/*
 * Checks the rules the profile screens follow, reusing ProfileTest's helpers to open screens, read
 * shown text, click and press menu buttons. Each test seeds its users, friend invites, interests
 * and profile fields through Backend calls, then drives ProfileActivity,
 * EditInterestsPagerActivity or EditProfileActivity and compares what the screen shows with what
 * the server or the local profile cache holds. The private helpers at the end open the edit
 * screen, press its OK, match the showing alert, read a profile from the server and read one
 * straight from ProfileDao.
 */
package com.garvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garvaro.activity.EditInterestsPagerActivity;
import com.garvaro.activity.EditProfileActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dao.ProfileDao;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.Request;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.garvaro.ProfileTest.click;
import static com.garvaro.ProfileTest.friendState;
import static com.garvaro.ProfileTest.menuButton;
import static com.garvaro.ProfileTest.open;
import static com.garvaro.ProfileTest.shown;
import static com.garvaro.ProfileTest.solid;
import static com.garvaro.ProfileTest.syncInterests;
import static com.garvaro.ProfileTest.box;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the profile jobs rest on: the friend button's states, the interests line, the
 * difference the interests screen posts, the profile cache, and the branches of saving a profile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileRulesTest {

    /**
     * Runs before every test, ahead of any register or call.
     */
    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void friendButtonFollowsTheFriendStateAndAcceptsAnInviteToMe() throws Exception {
        User invited = Backend.register("Ben");
        User inviter = Backend.register("Cat");
        User me = Backend.register("Kim").signIn();
        // Kim invites Ben, and Cat invites Kim, giving the two pending directions.
        Backend.call("POST", "v1/profile/friends/" + invited.id + "/", me);
        Backend.call("POST", "v1/profile/friends/" + me.id + "/", inviter);

        // State 2 as the server tells it: the button shows it and does nothing.
        ProfileActivity waiting = open(ProfileActivity.class, invited.id);
        Backend.waitFor(() -> shown(waiting).contains("Awaiting approvement"));
        assertFalse(waiting.findViewById(R.id.friendActionButton).isClickable());

        // Cat invited me (state 0): "Add to friends" accepts, and the button reads state 1.
        ProfileActivity invitedMe = open(ProfileActivity.class, inviter.id);
        Backend.waitFor(() -> shown(invitedMe).contains("Cat"));
        click(invitedMe, "Add to friends");
        Backend.waitFor(() -> shown(invitedMe).contains("Remove from friends"));
        // Accepting makes them friends on the server, state 1.
        assertEquals(1, friendState(me, inviter));
        assertTrue(invitedMe.findViewById(R.id.friendActionButton).isClickable());
    }

    @Test
    public void interestsReadAsNamesJoinedByCommasOrAreHidden() throws Exception {
        User none = Backend.register("Eli");
        User me = Backend.register("Fay").signIn();
        // The interests body lists ids to add and to delete; here ids 6 and 7 are added.
        Backend.call("POST", "v1/profile/interests/", me, "data", "{\"new\":[6,7],\"delete\":[]}");
        syncInterests();

        ProfileActivity mine = open(ProfileActivity.class, me.id);
        TextView interests = (TextView) mine.findViewById(R.id.interests);
        Backend.waitFor(() -> interests.isShown());
        // Ids 6 and 7 read as their names in order; the expected text keeps a trailing space after
        // the last one.
        assertEquals("Guitar, Software development ", interests.getText().toString());

        ProfileActivity theirs = open(ProfileActivity.class, none.id);
        Backend.waitFor(() -> shown(theirs).contains("Eli"));
        // Eli has no interests, so the line is removed from the layout rather than shown empty.
        assertEquals(View.GONE, theirs.findViewById(R.id.interests).getVisibility());
    }

    @Test
    public void savingInterestsPostsOnlyWhatChangedOnTheScreen() throws Exception {
        User me = Backend.register("Gus").signIn();
        // Gus starts with ids 1 and 2, which the screen is given as ticked.
        Backend.call("POST", "v1/profile/interests/", me, "data", "{\"new\":[1,2],\"delete\":[]}");
        syncInterests();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditInterestsPagerActivity.class)
                .putIntegerArrayListExtra("userInterests", new ArrayList<Integer>(Arrays.asList(1, 2)));
        EditInterestsPagerActivity edit = Robolectric.buildActivity(EditInterestsPagerActivity.class, intent)
                .setup().get();
        // Meanwhile another device adds Cycling; a save from here must leave it.
        Backend.call("POST", "v1/profile/interests/", me, "data", "{\"new\":[5],\"delete\":[]}");

        // Photography and Chess flip ids 1 and 3, one off and one on; Cooking's two clicks cancel
        // out.
        box(edit, 0, "Photography").performClick();
        box(edit, 0, "Chess").performClick();
        box(edit, 0, "Cooking").performClick();
        box(edit, 0, "Cooking").performClick();
        menuButton(edit, R.id.editInterestsMenu);
        Backend.waitFor(() -> edit.isFinishing());
        // Only the difference is posted, so Cycling survives next to 2 and 3.
        assertEquals("[2,3,5]", Backend.call("GET", "v1/users/" + me.id + "/", me).getJSONArray("interests").toString());
    }

    @Test
    public void profileCacheIsInsertedOnTheFirstVisitAndUpdatedOnLaterOnes() throws Exception {
        User lou = Backend.register("Lou");
        Backend.call("POST", "v1/profile/interests/", lou, "data", "{\"new\":[4],\"delete\":[]}");
        Backend.register("Max").signIn();
        syncInterests();
        // Nothing is cached before the first visit.
        assertNull(cached(lou.id));

        open(ProfileActivity.class, lou.id);
        // The first visit inserts Lou with name and interests.
        Backend.waitFor(() -> cached(lou.id) != null);
        assertEquals("Lou", cached(lou.id).getName());
        assertEquals(Arrays.asList(4), cached(lou.id).getInterests());

        // Name, about and interests change on the server before the second visit.
        Backend.call("POST", "v1/profile/", lou, "name", "Louis", "about", "Chef");
        Backend.call("POST", "v1/profile/interests/", lou, "data", "{\"new\":[15],\"delete\":[4]}");
        ProfileActivity again = open(ProfileActivity.class, lou.id);
        Backend.waitFor(() -> shown(again).contains("Louis"));
        // Read after the new name shows; the cache holds the new values.
        Profile updated = cached(lou.id);
        assertEquals("Louis", updated.getName());
        assertEquals("Chef", updated.getAbout());
        assertEquals(Arrays.asList(15), updated.getInterests());
    }

    @Test
    public void savingAProfileStopsOnARefusalUploadsAGalleryPickAndSkipsTheUploadWithoutOne() throws Exception {
        User me = Backend.register("Nia").signIn();
        EditProfileActivity edit = edit("Nia");
        // The picked image is a red JPEG the content resolver returns for this URI.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        solid(Color.RED).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(edit.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        // Tapping the avatar opens the chooser; its gallery button starts ACTION_GET_CONTENT.
        edit.findViewById(R.id.avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.galleryButton).performClick();
        Intent gallery = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));

        // A refused text stops there: the server's message, nothing uploaded, the screen stays.
        ((EditText) edit.findViewById(R.id.name)).setText(" ");
        ok(edit);
        Backend.waitFor(() -> alert("Name is required"));
        assertFalse(edit.isFinishing());
        assertFalse(profileOf(me).has("photo"));

        // The upload fails once: the screen stays, and the next OK uploads the pick again.
        ((EditText) edit.findViewById(R.id.name)).setText("Nia Ray");
        // A one-element array so the interceptor lambda can read the flag after it is switched
        // off.
        boolean[] offline = {true};
        Request.getThreadSafeClient().addRequestInterceptor((request, context) -> {
            // Only photo uploads fail; the text save still reaches the server.
            if (offline[0] && request.getRequestLine().getUri().contains("profile/photo")) throw new IOException("offline");
        });
        ok(edit);
        // The IOException's message becomes the alert.
        Backend.waitFor(() -> alert("offline"));
        assertFalse(edit.isFinishing());
        offline[0] = false;
        // Back online, the same pick is uploaded on the next OK.
        ok(edit);
        Backend.waitFor(() -> edit.isFinishing());
        assertTrue(alert("Profile changed."));
        String photo = profileOf(me).getString("photo");

        // Without a new picture only the text is saved: the same photo stays.
        EditProfileActivity again = edit("Nia Ray");
        ((EditText) again.findViewById(R.id.about)).setText("Singer");
        ok(again);
        Backend.waitFor(() -> again.isFinishing());
        assertEquals("Singer", profileOf(me).getString("about"));
        assertEquals(photo, profileOf(me).getString("photo"));
    }

    private static EditProfileActivity edit(String name) {
        // The screen gets only the current name as an extra.
        return Robolectric.buildActivity(EditProfileActivity.class, new Intent().putExtra("name", name)).setup().get();
    }

    private static void ok(EditProfileActivity edit) {
        // OK is the edit profile menu's button.
        menuButton(edit, R.id.editProfileMenu);
    }

    private static boolean alert(String message) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Matches only a showing alert with exactly this message; a null message compares as
        // "null".
        return latest != null && latest.isShowing() && message.equals(String.valueOf(shadowOf(latest).getMessage()));
    }

    private static JSONObject profileOf(User user) throws Exception {
        return Backend.call("GET", "v1/users/" + user.id + "/", user).getJSONObject("profile");
    }

    private static Profile cached(int id) {
        // Reads the cache straight from the DAO, opened and closed around a single lookup; null
        // when Lou has no row.
        ProfileDao dao = new ProfileDao(RuntimeEnvironment.getApplication());
        dao.open();
        Profile profile = dao.getProfile(id);
        dao.close();
        return profile;
    }
}
