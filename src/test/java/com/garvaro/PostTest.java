/*
 * Drives the post screens under Robolectric against the Backend helper: each test seeds users,
 * posts, comments and likes through direct Backend calls, then opens ContentCreateActivity,
 * ContentActivity, ProfileActivity or ChannelsActivity and checks both the views and what the
 * server holds afterwards. Every result that arrives asynchronously is awaited with
 * Backend.waitFor before it is asserted. The static helpers below build 64x64 solid pictures, open
 * screens, read comment rows, press like and delete controls and simulate a location. Pictures are
 * compared only through near, which checks the middle pixel within a tolerance, so scaling and
 * JPEG rounding do not fail a test.
 */
package com.garvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.ContentActivity;
import com.garvaro.activity.ContentCreateActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.adapter.CommentAdapter;
import com.garvaro.adapter.ConcreteContentAdapter;
import com.garvaro.adapter.ContentAdapter;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.Comment;
import com.garvaro.dto.Content;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.Response;
import com.garvaro.support.Backend;
import com.garvaro.support.Backend.User;
import com.garvaro.support.Multipart;
import com.garvaro.support.Screen;
import com.garvaro.util.ImageUtils;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Posts, one test per job, through the screens against the backend stand-in. A tall screen lays
 * out every row; pictures are solid colours told apart by their middle pixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h1600dp")
public class PostTest {

    /**
     * Runs before every test, ahead of any register or call the test makes.
     */
    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    @Test
    public void postAPhotoFromTheCameraOrTheGallery() throws Exception {
        // Cleo signs in; her posts list is read back at the end to find what the screen sent.
        User cleo = Backend.register("Cleo").signIn();
        // The location is set before the create screen is built, so the post carries it and the
        // area search at the end can find it.
        locate(48.85, 2.35);
        ContentCreateActivity screen = Robolectric.buildActivity(ContentCreateActivity.class).setup().get();
        // Gives the package manager an activity that answers ACTION_IMAGE_CAPTURE, so the capture
        // intent resolves on the test device.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // The camera source is expected to start its activity with request code 0; the gallery
        // uses 1.
        Intent capture = choose(screen, R.id.cameraButton, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera answers with the bitmap itself in the "data" extra, not with a URI.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture(Color.GREEN)));
        // Both the preview and the map pin's marker must show the captured picture.
        assertTrue(near(Color.GREEN, shown(screen.findViewById(R.id.content))) && near(Color.GREEN, pin(screen)));

        // A later gallery pick replaces the camera picture in both places.
        pickFromGallery(screen, Color.YELLOW);
        assertTrue(near(Color.YELLOW, shown(screen.findViewById(R.id.content))) && near(Color.YELLOW, pin(screen)));

        ((EditText) screen.findViewById(R.id.message)).setText("Rooftops");
        ((ActionMenu) screen.findViewById(R.id.contentAddMenu)).getSecondButton().performClick();
        // The action menu's second button submits; the screen finishes once the post is answered.
        Backend.waitFor(screen::isFinishing);
        assertEquals("Content successfully created.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Cleo has only this one post, so entry 0 is it.
        JSONObject posted = Backend.call("GET", "v1/user/" + cleo.id + "/posts/", cleo).getJSONArray("posts").getJSONObject(0);
        assertEquals("Rooftops", posted.getString("message"));
        // The uploaded thumbnail is downloaded and must be yellow, so the gallery pick, not the
        // earlier camera picture, was sent.
        assertTrue(near(Color.YELLOW, BitmapFactory.decodeStream(new URL(posted.getString("photo_thumb")).openStream())));
        // A box 0.01 degrees on each side of the located point (48.84 to 48.86, 2.34 to 2.36) must
        // contain the post, proving it was stored where the device was.
        JSONArray there = Backend.call("GET", "v2/people/search/rated/", cleo, "latitude1", "48.84", "longitude1", "2.34",
                "latitude2", "48.86", "longitude2", "2.36").getJSONArray("posts");
        assertEquals(posted.getInt("post_id"), there.getJSONObject(0).getInt("post_id"));
    }

    @Test
    public void viewAPostWithItsLatestCommentsThenAll() throws Exception {
        User anna = Backend.register("Anna");
        User ben = Backend.register("Ben");
        // Anna writes the post; the loop gives odd comments to Ben and even ones to Anna (1 Ben, 2
        // Anna, ... 7 Ben).
        int post = post(anna, Color.BLUE, "Sunset at the pier");
        for (int i = 1; i <= 7; i++) {
            comment(post, i % 2 == 0 ? anna : ben, "Comment " + i);
        }
        // Ben likes the post, so the screen should show a count of 1 and a selected like button.
        Backend.call("POST", "v1/posts/" + post + "/likes/", ben);
        // created comes in seconds; it is multiplied by 1000 below to build the Date the screen
        // formats.
        int created = Backend.call("GET", "v2/user/" + anna.id + "/posts/" + post + "/", ben).getJSONObject("post").getInt("created");
        ben.signIn();

        // Opened with only the post and author ids, so everything else must be fetched.
        ContentActivity screen = open(post, anna);
        // Only the latest five of the seven comments are shown at first, oldest of them first.
        Backend.waitFor(() -> comments(screen).size() == 5);
        assertEquals(Arrays.asList("Ben: Comment 3", "Anna: Comment 4", "Ben: Comment 5", "Anna: Comment 6", "Ben: Comment 7"),
                comments(screen));
        List<String> texts = Screen.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sunset at the pier", "Anna",
                new Date(created * 1000L).toLocaleString(), "1", "Show all 7 comments")));
        // Selected because the signed-in viewer, Ben, liked it.
        assertTrue(screen.findViewById(R.id.likeButton).isSelected());
        // Anna has no avatar: the default one for her sex (1), though the pin gave none
        assertTrue(ImageUtils.getAvatarForSex(1).sameAs(shown(screen.findViewById(R.id.avatar))));

        // Showing all reloads the whole list, so Comment 1 and 2 now lead it.
        screen.findViewById(R.id.seeAllButton).performClick();
        Backend.waitFor(() -> comments(screen).size() == 7);
        assertEquals(Arrays.asList("Ben: Comment 1", "Anna: Comment 2"), comments(screen).subList(0, 2));
        assertTrue(Screen.texts(screen).contains("7 comments:"));
        // The button hides once every comment is shown.
        assertFalse(screen.findViewById(R.id.seeAllButton).isShown());
    }

    @Test
    public void likeAndUnlikeOnThePostAndInThePostLists() throws Exception {
        User anna = Backend.register("Anna");
        // A second post that is deleted on the server later, so a like on its row fails.
        int gone = post(anna, Color.RED, "Gone");
        int post = post(anna, Color.BLUE, "Sunset at the pier");
        User ben = Backend.register("Ben").signIn();

        ContentActivity screen = open(post, anna);
        TextView count = (TextView) screen.findViewById(R.id.likesCount);
        // A count of 0 means the post has loaded.
        Backend.waitFor(() -> count.getText().toString().equals("0"));
        // Anna likes behind the screen's back; Ben's like then shows 2, so the count is taken from
        // the server's answer rather than adding one to the shown 0.
        Backend.call("POST", "v1/posts/" + post + "/likes/", anna);
        like(screen.findViewById(R.id.likeButton), true);
        assertEquals("2", count.getText().toString());
        // "2 true": two likes on the server, one of them Ben's.
        assertEquals("2 true", likes(post, anna, ben));
        // Unliking removes only Ben's like; Anna's stays.
        like(screen.findViewById(R.id.likeButton), false);
        assertEquals("1", count.getText().toString());
        assertEquals("1 false", likes(post, anna, ben));

        // the posts on Anna's profile
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("profileId", anna.id);
        // Anna's profile lists her posts; the newer post is expected above the older one.
        ListView posts = (ListView) Robolectric.buildActivity(ProfileActivity.class, intent).setup().get().findViewById(R.id.contentsList);
        // More than two children are needed so that children 1 and 2 exist.
        Backend.waitFor(() -> posts.getChildCount() > 2);
        // Child 1 is taken as the row of post and child 2 as the row of gone, the older one.
        View row = posts.getChildAt(1);
        View goneRow = posts.getChildAt(2);
        // Removing gone on the server makes its like request fail.
        Backend.call("DELETE", "v2/user/" + anna.id + "/posts/" + gone + "/", anna);
        // No wait here; the wait on the next like covers it.
        goneRow.findViewById(R.id.contentListViewItemLikeButton).performClick();
        // requests run one at a time: once this like is answered, the failed one was too
        like(row.findViewById(R.id.contentListViewItemLikeButton), true);
        assertEquals("2", ((TextView) row.findViewById(R.id.contentListViewItemLikesCount)).getText().toString());
        // A failed like leaves the button unselected and the count at 0.
        assertFalse(goneRow.findViewById(R.id.contentListViewItemLikeButton).isSelected());
        assertEquals("0", ((TextView) goneRow.findViewById(R.id.contentListViewItemLikesCount)).getText().toString());
        like(row.findViewById(R.id.contentListViewItemLikeButton), false);
        assertEquals("1 false", likes(post, anna, ben));

        // the people list of the channels screen, under its map
        locate(52.52, 13.40);
        ChannelsActivity channels = Robolectric.buildActivity(ChannelsActivity.class).setup().get();
        locate(52.52, 13.40);
        // Switches the list under the map from channels to people.
        channels.findViewById(R.id.peopleToggle).performClick();
        ListView people = (ListView) channels.findViewById(R.id.channels_list);
        // More than one item, so position 1 exists.
        Backend.waitFor(() -> people.getCount() > 1);
        // Scrolls position 1 into view; idling lets the list lay it out before its child is read.
        people.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The child index is the adapter position minus the first visible position.
        View item = people.getChildAt(1 - people.getFirstVisiblePosition());
        like(item.findViewById(R.id.contentListViewItemLikeButton), true);
        // Anna's like still stands, so Ben's makes 2.
        assertEquals("2", ((TextView) item.findViewById(R.id.contentListViewItemLikesCount)).getText().toString());
        assertEquals("2 true", likes(post, anna, ben));
    }

    @Test
    public void commentThenDeleteMineButNotAnothers() throws Exception {
        User anna = Backend.register("Anna");
        User ben = Backend.register("Ben");
        int post = post(anna, Color.BLUE, "Sunset at the pier");
        // Anna's comment, which Ben must not be able to delete.
        comment(post, anna, "Anna's own");
        ben.signIn();
        ContentActivity screen = open(post, anna);
        Backend.waitFor(() -> comments(screen).size() == 1);

        EditText text = (EditText) screen.findViewById(R.id.commentText);
        text.setText("Lovely colours");
        // Ben is signed in, so the new row reads as his.
        screen.findViewById(R.id.sendButton).performClick();
        Backend.waitFor(() -> comments(screen).size() == 2);
        assertEquals(Arrays.asList("Anna: Anna's own", "Ben: Lovely colours"), comments(screen));
        // The input field is emptied after a sent comment.
        assertEquals("", text.getText().toString());
        // On the server the new comment comes second, after Anna's.
        assertEquals("Lovely colours", serverComments(post, ben).getJSONObject(1).getString("message"));

        // Comment 1 is Ben's own; its row stays but with the deletion text.
        delete(screen, 1);
        Backend.waitFor(() -> comments(screen).get(1).equals("Ben: Comment was deleted by user"));
        assertTrue(serverComments(post, ben).getJSONObject(1).getBoolean("deleted"));

        // Comment 0 is Anna's: the refusal is a toast and neither screen nor server changes.
        delete(screen, 0);
        assertEquals("You are allowed to delete only your comments", ShadowToast.getTextOfLatestToast());
        assertEquals("Anna: Anna's own", comments(screen).get(0));
        assertFalse(serverComments(post, ben).getJSONObject(0).getBoolean("deleted"));

        // Delete on the two headers or the foot spacer, and a tap on the spacer, do nothing.
        delete(screen, -2);
        // With the header count added, -2 and -1 land on the two header rows and 2 on the foot
        // spacer after the two comments; all must be ignored.
        delete(screen, -1);
        delete(screen, 2);
        ListView list = (ListView) screen.findViewById(R.id.commentsList);
        // The last list position is the foot spacer; a tap on it must start no screen.
        list.performItemClick(null, list.getCount() - 1, 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(Arrays.asList("Anna: Anna's own", "Ben: Comment was deleted by user"), comments(screen));
    }

    @Test
    public void deleteWhileASentCommentComesInFlagsThePressedOne() throws Exception {
        User anna = Backend.register("Anna");
        User ben = Backend.register("Ben");
        int post = post(anna, Color.BLUE, "Harbour");
        // Five comments, all by Ben, so all five are shown at first.
        for (int i = 1; i <= 5; i++) {
            comment(post, ben, "c" + i);
        }
        ben.signIn();
        ContentActivity screen = open(post, anna);
        Backend.waitFor(() -> comments(screen).size() == 5);
        // From here AsyncTask work queues in this executor until settle runs it, so the send and
        // the delete are both pressed before either is answered.
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ((EditText) screen.findViewById(R.id.commentText)).setText("c6");
        screen.findViewById(R.id.sendButton).performClick();
        // Index 4 is c5, the last row shown when the delete is pressed.
        delete(screen, 4);
        ProfileTest.settle(network);
        // c6 arrives and c1 drops out of the five shown; the deletion lands on c5, the pressed
        // comment, not on whatever row index 4 holds once the list has shifted.
        assertEquals(Arrays.asList("Ben: c2", "Ben: c3", "Ben: c4", "Ben: Comment was deleted by user", "Ben: c6"), comments(screen));
        // On the server c1 to c5 sit at indices 0 to 4, so index 4 is c5.
        assertTrue(serverComments(post, ben).getJSONObject(4).getBoolean("deleted"));
    }

    @Test
    public void imagesComeFromTheServerAndAreCached() throws Exception {
        User anna = Backend.register("Anna");
        // Anna gets a red avatar; the answer gives its URL.
        String avatar = Multipart.upload("v1/profile/photo/", anna, picture(Color.RED)).getString("avatar");
        int post = post(anna, Color.BLUE, "Sunset at the pier");
        User ben = Backend.register("Ben");
        comment(post, ben, "Hello");
        // The photo's thumbnail URL, passed on as a post list would pass it.
        String photo = Backend.call("GET", "v2/user/" + anna.id + "/posts/" + post + "/", ben).getJSONObject("post").getString("photo_thumb");
        ben.signIn();
        // opened as a post list does: with the photo and the author's avatar
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class).putExtra("id", post)
                .putExtra("profileId", anna.id).putExtra("thumb", photo).putExtra("name", "Anna")
                .putExtra("avatar", avatar).putExtra("gender", 1);
        // Opened with the photo, the author's name, avatar and sex already known.
        ContentActivity screen = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        // Waits until the blue photo, the red author avatar and a comment avatar are all shown.
        Backend.waitFor(() -> near(Color.BLUE, shown(screen.findViewById(R.id.contentImage)))
                && near(Color.RED, shown(screen.findViewById(R.id.avatar)))
                && screen.findViewById(R.id.comment_avatar) != null && shown(screen.findViewById(R.id.comment_avatar)) != null);
        // Ben has no avatar: the default one for his sex, rounded as comments show avatars
        assertTrue(ImageUtils.getRoundedCornerBitmap(ImageUtils.getAvatarForSex(1), 90).sameAs(shown(screen.findViewById(R.id.comment_avatar))));
        // The photo must end up in the image cache under its URL.
        Backend.waitFor(() -> GarvaroApp.imageCacheDao.getImage(photo) != null);

        // Only created, never started or resumed, and checked with no wait: the blue photo must
        // come from the cache filled above, not from a new download.
        ContentActivity again = Robolectric.buildActivity(ContentActivity.class, intent).create().get();
        assertTrue(near(Color.BLUE, shown(again.findViewById(R.id.contentImage))));
    }

    @Test
    public void aRowBoundToAnotherItemIgnoresTheLateImagesOfTheFirst() throws Exception {
        // The red picture's URL, used for every image of the first items.
        String red = Multipart.upload("v1/profile/photo/", Backend.register("Anna"), picture(Color.RED)).getString("avatar");
        // Anna's items with her red picture, not yet downloaded; Ben's with no pictures
        List<Profile> users = parsed(Profile.class, "{user_id:1,sex:1,avatar:'" + red + "'},{user_id:2,sex:1}");
        List<Content> posts = parsed(Content.class, "{post_id:1,user_id:1,photo_thumb:'" + red + "'},{post_id:2,user_id:2}");
        List<Comment> comments = parsed(Comment.class, "{comment_id:1,user_id:1,created:0},{comment_id:2,user_id:2,created:0}");
        // A bare Activity serves only as context for the adapters.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> rows = new ArrayList<View>();
        // Each adapter's row for item 0 is passed back as the convertView for item 1, so the row
        // is rebound before item 0's images have arrived.
        for (ArrayAdapter<?> adapter : Arrays.asList(new ContentAdapter(screen, R.layout.content_list_item, posts, users),
                new ConcreteContentAdapter(screen, R.layout.concrete_content_list_item, posts),
                new CommentAdapter(screen, R.layout.content_comment_list_item, comments, users))) {
            ListView parent = new ListView(screen);
            rows.add(adapter.getView(1, adapter.getView(0, null, parent), parent));
        }
        // Lets the pending image loads finish.
        ChannelsScreenTest.imagesLoaded();
        for (int id : new int[] {R.id.contentListViewItemImage, R.id.contentListViewItemAvatar, R.id.comment_avatar}) {
            for (View row : rows) {
                // No rebound row may show red in any of the three image views; views a layout
                // lacks come back null and are skipped.
                assertFalse(row.findViewById(id) != null && near(Color.RED, shown(row.findViewById(id))));
            }
        }
    }

    /** Items as the app parses them from an answer. */
    static <T> List<T> parsed(Class<T> type, String items) throws Exception {
        // Wraps the items in an object keyed by the type's static getJsonFieldName result, the
        // shape Response.parseJSON reads; org.json accepts the unquoted keys and single-quoted
        // strings the tests write.
        return new Response(new JSONObject("{" + type.getMethod("getJsonFieldName").invoke(null) + ":[" + items + "]}")).parseJSON(type);
    }

    /**
     * Every pixel, the middle one included, takes the single colour.
     */
    static Bitmap picture(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /**
     * Every post is placed at 52.52, 13.40, the point the channels part of the like test locates
     * at; the post_id from the answer is returned.
     */
    static int post(User author, int color, String message) throws Exception {
        return Multipart.upload("v1/profile/posts/", author, picture(color), "message", message,
                "latitude", "52.52", "longitude", "13.40").getInt("post_id");
    }

    static void comment(int post, User as, String message) throws Exception {
        Backend.call("POST", "v2/posts/" + post + "/comments/", as, "message", message);
    }

    static JSONArray serverComments(int post, User as) throws Exception {
        // The server keeps comments oldest first, which the index checks in the tests rely on.
        return Backend.call("GET", "v2/posts/" + post + "/comments/", as).getJSONArray("comments");
    }

    /** Opens a post as a map pin does: with its id and its author's only. */
    static ContentActivity open(int post, User author) {
        // Only the post id and the author's id, so the screen must fetch everything else.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContentActivity.class)
                .putExtra("id", post).putExtra("profileId", author.id);
        return Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
    }

    /** The comment rows shown, as "author: text". */
    static List<String> comments(Activity screen) {
        // Only the rows currently laid out are read, which is why the class runs on a tall screen.
        ListView list = (ListView) screen.findViewById(R.id.commentsList);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.comment_user_name);
            // Rows without a comment name, such as headers and the foot spacer, are skipped.
            if (name != null) {
                rows.add(name.getText() + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.comment_text)).getText());
            }
        }
        return rows;
    }

    /** Long-presses a comment row, picks Delete in its menu and confirms. */
    static void delete(Activity screen, int comment) {
        ListView list = (ListView) screen.findViewById(R.id.commentsList);
        // Comment index plus header count gives the adapter position; subtracting the first
        // visible position gives the child. With two headers and no scrolling, comment 0 is child
        // 2 and -2 is child 0.
        list.getChildAt(list.getHeaderViewsCount() + comment - list.getFirstVisiblePosition()).performLongClick();
        // The first menu item is Delete; the positive button confirms it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the delete posted to the main thread before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a like button and waits for it to take the given state. */
    static void like(View button, boolean liked) throws Exception {
        // The button must start in the opposite state, so a click that does not toggle it cannot
        // pass.
        assertEquals(!liked, button.isSelected());
        button.performClick();
        Backend.waitFor(() -> button.isSelected() == liked);
    }

    /** The post's like count and whether the viewer likes it, as the server holds them. */
    static String likes(int post, User author, User viewer) throws Exception {
        JSONObject json = Backend.call("GET", "v2/user/" + author.id + "/posts/" + post + "/", viewer).getJSONObject("post");
        // For example "2 true": two likes, one of them the viewer's.
        return json.getInt("likes_count") + " " + json.getBoolean("liked");
    }

    /** Taps the photo, then a source in the chooser; returns the intent started with that code. */
    static Intent choose(ContentCreateActivity screen, int source, int requestCode) {
        // Tapping the photo opens the source chooser.
        screen.findViewById(R.id.content).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        chooser.findViewById(source).performClick();
        // Picking a source must close the chooser.
        assertFalse(chooser.isShowing());
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // The request code tells which source's result comes back to the screen.
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** Picks a picture in the gallery: the picker answers with a content URI to a JPEG. */
    static void pickFromGallery(ContentCreateActivity screen, int color) {
        Intent pick = choose(screen, R.id.galleryButton, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The colour only keeps each picture's URI distinct.
        Uri uri = Uri.parse("content://media/external/images/media/" + color);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100 keeps the decoded colour close to the original for near.
        picture(color).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The content resolver will answer this URI with the JPEG bytes, as a gallery provider
        // would.
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static void locate(double latitude, double longitude) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A GPS fix at the given point.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(manager).simulateLocation(location);
        // Idling delivers the fix to listeners registered on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The marker of the create screen's map pin. */
    static Bitmap pin(ContentCreateActivity screen) {
        List<Overlay> overlays = ((MapView) screen.findViewById(R.id.contentAddMap)).getOverlays();
        // The last overlay is taken as the pin overlay, and its first item is the pin.
        MapOverlay pins = (MapOverlay) overlays.get(overlays.size() - 1);
        return ((BitmapDrawable) pins.getItems().get(0).getMarker(0)).getBitmap();
    }

    static Bitmap shown(View image) {
        // Views showing a non-bitmap drawable would fail this cast; no drawable gives null.
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) image).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Whether the middle pixel is the colour, give or take JPEG rounding. */
    static boolean near(int color, Bitmap bitmap) {
        if (bitmap == null) {
            // A missing bitmap never matches, so a wait on near keeps waiting.
            return false;
        }
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // The summed channel differences must stay under 30. A JPEG pixel of (2, 250, 3) against
        // pure green gives 2 + 5 + 3 = 10 and passes; yellow against green differs by 255 in red
        // and fails.
        return Math.abs(Color.red(pixel) - Color.red(color)) + Math.abs(Color.green(pixel) - Color.green(color))
                + Math.abs(Color.blue(pixel) - Color.blue(color)) < 30;
    }
}
