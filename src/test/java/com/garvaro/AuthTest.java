/*
 * Robolectric tests that drive the app's sign-in screens against a backend server started for each
 * test in setUp. They type into fields and click views found by their shown text. Because requests
 * answer on other threads, they poll with Backend.waitFor before checking the result: the activity
 * or service intent started, the Account singleton, the HTTP client's cookie store or the server's
 * own records. assertStarted takes started intents in order, so each check sees the next one. The
 * last tests check error answers and how Response maps JSON onto the dto classes.
 */
package com.garvaro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garvaro.activity.AuthActivity;
import com.garvaro.activity.ChannelCreateActivity;
import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.GCMIntentService;
import com.garvaro.activity.NewsActivity;
import com.garvaro.activity.R;
import com.garvaro.activity.RegisterActivity;
import com.garvaro.activity.SettingsActivity;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dao.InterestDao;
import com.garvaro.dto.Account;
import com.garvaro.dto.Channel;
import com.garvaro.dto.Interest;
import com.garvaro.dto.Profile;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.GCMBroadcastManager;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.stubserver.BackendServer;
import com.garvaro.stubserver.WebSignInStandIn;
import com.garvaro.support.Backend;
import com.garvaro.support.Screen;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in and out (issue 3): register, log in, a held token and a refused one, the web sign-in,
 * and the options menu of the base screens; then the refusals and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * Started afresh for each test by setUp; its baseUrl() feeds the web sign-in.
     */
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // The application whose shadow records every activity and service the app starts.
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void registerHoldsTheNewAccountAndOpensChannels() throws Exception {
        RegisterActivity screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // nanoTime makes the email unique, so registration never meets an address already taken on
        // the server.
        String email = "ann" + System.nanoTime() + "@mail.example";
        type(screen, R.id.email, email);
        type(screen, R.id.password, "pw1");
        type(screen, R.id.personName, "Ann");
        // This choice is checked below as sex code 2.
        click(screen, "Female");
        click(screen, "Register");
        // Registration answers later, so the wait ends once the app has started any activity.
        Backend.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertStarted(ChannelsActivity.class);
        // Logging in with the same credentials returns the id the server assigned, which must
        // equal the id the app holds.
        JSONObject login = Backend.call("POST", "v1/auth/login", null, "email", email, "password", "pw1");
        int id = Account.getInstance().getUserId();
        assertEquals(login.getInt("user_id"), id);
        // The held token is the server's: it reads the new profile as typed.
        JSONObject profile = appGet("v1/users/" + id + "/").getJSONObject("profile");
        assertEquals("Ann", profile.getString("name"));
        assertEquals(2, profile.getInt("sex"));
    }

    @Test
    public void logInHoldsTheAccountSyncsInterestsAndOpensChannels() throws Exception {
        Backend.User bo = Backend.register("Bo");
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(screen, R.id.usernameField, bo.email);
        type(screen, R.id.passwordField, "secret");
        click(screen, "Log in");
        // The full catalogue from the server. The app's sync counts as done once the local table
        // holds as many rows.
        JSONArray catalogue = Backend.call("GET", "v1/interests/", bo, "last_id", "0").getJSONArray("interests");
        InterestDao interests = new InterestDao(app);
        // The DAO must be opened before it is read; it is closed at the end.
        interests.open();
        Backend.waitFor(() -> interests.getInterests().size() == catalogue.length());

        assertStarted(ChannelsActivity.class);
        assertEquals(bo.id, Account.getInstance().getUserId());
        assertFalse(Account.getInstance().getToken().isEmpty());
        // The last catalogue entry shows that the sync reached the end of the list, not just its
        // start.
        JSONObject last = catalogue.getJSONObject(catalogue.length() - 1);
        Interest stored = interests.getInterest(last.getInt("interest_id"));
        assertEquals(last.getString("name"), stored.getName());
        assertEquals(last.getInt("area_id"), (int) stored.getArea_id());
        interests.close();
    }

    @Test
    public void heldTokenSkipsTheFormAndARefusedOneLeadsBackToLogin() throws Exception {
        Robolectric.buildActivity(AuthActivity.class).setup();
        // No token is held yet, so the login form stays and no screen is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once signed in, the next AuthActivity goes straight to the channel list without its
        // form.
        Backend.register("Cy").signIn();
        Robolectric.buildActivity(AuthActivity.class).setup();
        assertStarted(ChannelsActivity.class);

        // A token the server no longer knows: the first answer (code 401) leads back to login.
        Account.getInstance().setToken("forgotten");
        Account.getInstance().setUserId(7);
        // A stale session cookie, which must be removed together with the token.
        Request.getThreadSafeClient().getCookieStore().addCookie(new BasicClientCookie("ssid", "old"));
        Robolectric.buildActivity(NewsActivity.class).setup();
        // An empty token shows that the 401 answer has been handled.
        Backend.waitFor(() -> Account.getInstance().getToken().isEmpty());

        Intent login = assertStarted(AuthActivity.class);
        // Checked as one bit, because other flags may be set as well.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(0, Account.getInstance().getUserId());
        assertTrue(Request.getThreadSafeClient().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void webSignInHoldsTheServicesAccountAndSession() throws Exception {
        Backend.User di = Backend.register("Di");
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(screen, "Sign in through the web");
        FrameLayout head = (FrameLayout) screen.findViewById(R.id.head);
        // The web page is the last child the app added to the head frame.
        WebView page = (WebView) head.getChildAt(head.getChildCount() - 1);

        // Returns the session cookie value the server set, which must be the only cookie the
        // client then holds.
        String ssid = WebSignInStandIn.signIn(page, server.baseUrl(), di.email, "secret");

        assertStarted(ChannelsActivity.class);
        assertEquals(di.id, Account.getInstance().getUserId());
        // The held token works: the app's own client can read the profile.
        assertEquals("Di", appGet("v1/users/" + di.id + "/").getJSONObject("profile").getString("name"));
        List<Cookie> cookies = Request.getThreadSafeClient().getCookieStore().getCookies();
        assertEquals(1, cookies.size());
        assertEquals("ssid", cookies.get(0).getName());
        assertEquals(ssid, cookies.get(0).getValue());
        // The page is gone and its cookies wiped, so the next web sign-in starts afresh.
        assertNull(page.getParent());
        // hasCookies is false only once every web cookie has been removed.
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void webSignInReadsTheCookiesByNameAndLogsNobodyInWithoutThem() throws Exception {
        Backend.User di = Backend.register("Di");
        AuthActivity screen = Robolectric.buildActivity(AuthActivity.class).setup().get();
        click(screen, "Sign in through the web");
        FrameLayout head = (FrameLayout) screen.findViewById(R.id.head);
        WebView page = (WebView) head.getChildAt(head.getChildCount() - 1);
        // Only the ssid cookie must reach the client, so this extra cookie shows that cookies are
        // picked by name.
        CookieManager.getInstance().setCookie(WebSignInStandIn.SUCCESS_URL, "lang=en"); // a cookie of the page's own
        String ssid = WebSignInStandIn.signIn(page, server.baseUrl(), di.email, "secret");
        assertStarted(ChannelsActivity.class);
        assertEquals(di.id, Account.getInstance().getUserId());
        assertEquals(ssid, Request.getThreadSafeClient().getCookieStore().getCookies().get(0).getValue());

        // Logs out in memory only, so the second web sign-in starts with no token.
        Account.getInstance().clear();
        click(screen, "Sign in through the web");
        page = (WebView) head.getChildAt(head.getChildCount() - 1);
        // A cookie named token and no ssid: the page hands the app no session.
        CookieManager.getInstance().setCookie(WebSignInStandIn.SUCCESS_URL, "token=abc");
        // Calls the page-finished hook directly, as if the page had reached the success URL.
        page.getWebViewClient().onPageFinished(page, WebSignInStandIn.SUCCESS_URL);
        // Without an ssid the app shows this alert and signs nobody in.
        assertAlert("Server returned incorrect data");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", Account.getInstance().getToken());
    }

    @Test
    public void optionsMenuOfEveryBaseScreenOpensNewsAndSettingsAndLogsOut() throws Exception {
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsActivity.class,
                FriendsPagerActivity.class, ChannelCreateActivity.class);
        // Each round signs in again, because the previous round ended with a logout.
        for (Class<? extends Activity> type : screens) {
            Backend.register("Eve").signIn();
            Activity screen = Robolectric.buildActivity(type).setup().get();
            shadowOf(screen).clickMenuItem(R.id.news);
            assertStarted(NewsActivity.class);
            shadowOf(screen).clickMenuItem(R.id.settings);
            assertStarted(SettingsActivity.class);
            shadowOf(screen).clickMenuItem(R.id.logout);
            assertStarted(AuthActivity.class);
            assertTrue(type.getSimpleName(), screen.isFinishing());
            assertEquals("", Account.getInstance().getToken());
            assertEquals(0, Account.getInstance().getUserId());
            // Logout also starts GCMIntentService, which takes the device off the server.
            Intent unregistered = shadowOf(app).getNextStartedService();
            assertEquals(GCMIntentService.class.getName(), unregistered.getComponent().getClassName());
        }

        // No account is held now. The action menu's first button must finish the screen.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(Screen.texts(settings).contains("Settings"));
        ((ActionMenu) settings.findViewById(R.id.settingsMenu)).getFirstButton().performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void plainScreenTakesTheAppContextBackOnResume() {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        first.pause();
        // The second screen takes over on setup and is then finished, so the first one resumes and
        // must become GarvaroApp's context again.
        Robolectric.buildActivity(SettingsActivity.class).setup().get().finish();
        first.resume();
        assertEquals(first.get(), GarvaroApp.getContext());
    }

    @Test
    public void logOutDropsTheDeviceOnTheServer() throws Exception {
        Backend.User fay = Backend.register("Fay").signIn();
        // register starts the GCM service; runGcmService runs it so the server records the device.
        GCMBroadcastManager.getInstance().register(app);
        runGcmService();
        // The device reaches the server asynchronously, so the test waits until one entry is
        // recorded.
        Backend.waitFor(() -> server.devicesOf(fay.id).size() == 1);

        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.logout);
        assertStarted(AuthActivity.class);
        // The unregister intent started by logout runs the same way.
        runGcmService();
        Backend.waitFor(() -> server.devicesOf(fay.id).isEmpty());
        assertEquals("", Account.getInstance().getToken());
    }

    @Test
    public void refusedRegisterAndLogInShowTheServersMessageAndStay() throws Exception {
        Backend.User gus = Backend.register("Gus");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(register, R.id.email, gus.email);
        // The email is already taken, so the server refuses.
        type(register, R.id.password, "other");
        click(register, "Register");
        assertAlert("This email is already registered");
        assertFalse(register.isFinishing());

        AuthActivity login = Robolectric.buildActivity(AuthActivity.class).setup().get();
        type(login, R.id.usernameField, gus.email);
        type(login, R.id.passwordField, "wrong");
        click(login, "Log in");
        assertAlert("Wrong email or password");
        // Not a 401: no relogin, no screen opened, no account held.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("", Account.getInstance().getToken());
    }

    @Test
    public void errorAnswersReachTheCallerWithTheServersCodeAndMessage() throws Exception {
        Backend.User hal = Backend.register("Hal").signIn();
        // One-slot arrays let the callback, which runs later on another thread, hand its result to
        // the test.
        MobbError[] error = new MobbError[1];
        // An unknown path, so the server answers 404.
        Request.getResource("v1/nowhere/", new HashMap<String, Object>(), callback(null, error));
        Backend.waitFor(() -> error[0] != null);
        assertEquals(404, error[0].getErrorCode());
        assertEquals("No such endpoint: GET /api/v1/nowhere/", error[0].getMessage());
        // The account stays: only 401 logs out.
        assertEquals(hal.token, Account.getInstance().getToken());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void responseMapsJsonKeysOntoDtoFieldsByType() throws Exception {
        // distance is the integer 250 in one entry and 1.5 in the other, and members_count is an
        // explicit null.
        JSONObject json = new JSONObject("{\"channels\":[{\"channel_id\":3,\"topic\":\"Jazz\",\"distance\":250,"
                + "\"members_count\":null},{\"channel_id\":4,\"topic\":\"Chess\",\"distance\":1.5}],"
                + "\"users\":[{\"user_id\":9,\"name\":\"Ida\",\"interests\":[2,5],\"birthday\":-86400}]}");
        Response response = new Response(json);

        // Reads the "channels" array, the key that Channel.getJsonFieldName returns.
        List<Channel> channels = response.parseJSON(Channel.class);
        assertEquals(2, channels.size());
        assertEquals(3, (int) channels.get(0).getChannel_id());
        assertEquals("Jazz", channels.get(0).getTopic());
        assertEquals(250.0, channels.get(0).getDistance(), 0);
        assertNull(channels.get(0).getMembers_count());
        assertEquals(1.5, channels.get(1).getDistance(), 0);
        // Superclass fields, a list of raw elements and a primitive long.
        Profile ida = (Profile) response.<Profile>parseJSON(Profile.class).get(0);
        assertEquals(9, (int) ida.getUser_id());
        assertEquals("Ida", ida.getName());
        assertEquals(Arrays.asList(2, 5), ida.getInterests());
        // A negative epoch second stays negative in the long field.
        assertEquals(-86400L, ida.getBirthday());
    }

    private static Intent assertStarted(Class<? extends Activity> type) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next start
        // in order.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing started, expected " + type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Returned so the caller can check its flags.
        return intent;
    }

    private static void assertAlert(String message) throws Exception {
        // ProgressDialog extends AlertDialog, so it is excluded; the wait is for the message
        // alert, not a spinner.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage().toString());
        // Dismissed so a later assertAlert does not find this same dialog still showing.
        alert.dismiss();
    }

    /** Hands the service intent the app last started to GCMIntentService, as the platform would. */
    private void runGcmService() {
        // Takes and removes the next started service intent, so each call runs a different start.
        Intent intent = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    /** GET through the app's own client with the held token; the answer, or a failed assert. */
    private static JSONObject appGet(String path) throws Exception {
        JSONObject[] answer = new JSONObject[1];
        MobbError[] error = new MobbError[1];
        Request.getResource(path, new HashMap<String, Object>(), callback(answer, error));
        Backend.waitFor(() -> answer[0] != null || error[0] != null);
        // If an error arrived, its message becomes the failure text.
        assertNull(error[0] == null ? null : error[0].getMessage(), error[0]);
        return answer[0];
    }

    private static RequestCallback callback(final JSONObject[] answer, final MobbError[] error) {
        // Each slot is written once, and Backend.waitFor polls until one of them is set.
        return new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                answer[0] = response.getJsonResult();
            }

            @Override
            public void onError(MobbError e) {
                error[0] = e;
            }
        };
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Clicks the shown view with this text, as a finger would. */
    private static void click(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        view.performClick();
    }

    private static View find(View view, String text) {
        // Only shown views match, so a hidden view with the same text is passed over.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Searches depth first in child order; the first match wins.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
