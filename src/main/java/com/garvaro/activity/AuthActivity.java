/*
 * Signs a user in, either by sending an email and password to the login endpoint or through a web
 * login page shown in an embedded WebView, and then opens the channels screen. Both paths end by
 * storing a token and a user id in the shared Account. The password path reads them from the JSON
 * reply in parseAuthResponse, which also starts an interest sync. The web path reads them,
 * together with a session id, from cookies once the success page has loaded. A progress dialog
 * held in a static field is shown before each request and dismissed by the callbacks.
 */
package com.garvaro.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.garvaro.dao.InterestDao;
import com.garvaro.dto.Account;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.DialogsUtils;

import java.util.HashMap;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthActivity extends Activity {

    private EditText userNameField;
    private EditText passwordField;
    /**
     * The login methods, their callbacks and parseAuthResponse all share this field, and each
     * login replaces it with a new dialog.
     */
    private static ProgressDialog dialog;

    private WebView webView;
    private FrameLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read before any login happens here. A non-empty token means a session
        // already exists, so the channels screen opens at once, while this activity stays on the
        // back stack because it is not finished.
        String token = Account.getInstance().getToken();

        setContentView(R.layout.activity_auth);

        layout = (FrameLayout) findViewById(R.id.head);

        userNameField = (EditText) findViewById(R.id.usernameField);
        passwordField = (EditText) findViewById(R.id.passwordField);

        if (token != null && !token.equals("")) {
            Intent afterLogin = new Intent(this, ChannelsActivity.class);
            startActivity(afterLogin);
        }

        android.content.SharedPreferences prefs =
                getApplicationContext().getSharedPreferences("runtime_preferences", Context.MODE_PRIVATE);
        Boolean autoLoginMode = prefs.getBoolean("autologin", false);
        if (autoLoginMode) {
        }
    }

    private void autoLogin() {
        dialog = ProgressDialog.show(AuthActivity.this, "", "Logging in...", true);

        String email = "user@mail.example";
        String password = "PASSWORD_PLACEHOLDER";
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("email", email);
        data.put("password", password);

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // Parse response JSON
                parseAuthResponse(response.getJsonResult());
                dialog.dismiss();
            }

            @Override
            public void onError(MobbError error) {
                DialogsUtils.showAlertDialog(AuthActivity.this, error.getMessage());
                dialog.dismiss();
            }
        };
        Request.postResource("v1/auth/login", data, callback);
        android.content.SharedPreferences prefs = getApplicationContext().getSharedPreferences("runtime_preferences", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autologin",true);
        editor.commit();
    }

    // Opens the registration screen
    public void register(View view) {
        Intent registerIntent = new Intent(this, RegisterActivity.class);
        startActivity(registerIntent);
    }


    // Logs In the user
    public void logIn(View view) {

        // Account state and the request cookie are cleared before posting, so the login request
        // and its result start from no session.
        Account.getInstance().clear();
        Request.clearCookie();

        dialog = ProgressDialog.show(AuthActivity.this, "", "Logging in...", true);

        String email = userNameField.getText().toString();
        String password = passwordField.getText().toString();
        // The field text is sent exactly as typed, without trimming or checks.
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("email", email);
        data.put("password", password);

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // Parse response JSON
                parseAuthResponse(response.getJsonResult());
                dialog.dismiss();
            }

            @Override
            public void onError(MobbError error) {
                // On failure the error text is shown in an alert. The dialog is dismissed here
                // because parseAuthResponse, which dismisses it on the other path, is never
                // reached.
                DialogsUtils.showAlertDialog(AuthActivity.this, error.getMessage());
                dialog.dismiss();
            }
        };
        Request.postResource("v1/auth/login", data, callback);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void fbLogIn(View view) {
        webView = new WebView(this);
        // On press and on release the WebView takes focus if it lacks it, so input fields in the
        // login page can receive typing. Returning false leaves the event to the WebView's own
        // handling.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        //enabling the javascript for the login page.
        WebSettings webSettings = webView.getSettings();
        // JavaScript and cookies are enabled for the web login page, and the cookies it sets are
        // read back in onPageFinished.
        webSettings.setJavaScriptEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning the default result lets the WebView load every link and redirect
                // itself, so the flow can reach the success URL.
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load and leaves the page unloaded, and no prompt is
                // shown.
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The match uses contains, so a success URL that carries a query string still
                // matches.
                String targetUrl = "https://api.service.example/api/auth/success";
                if (url.contains(targetUrl)) {
                    // Cookies are synced and read before removeAllCookie runs, because in the
                    // other order the read would find none. The page state is then wiped and the
                    // WebView removed from the layout before the values are parsed.
                    CookieSyncManager.getInstance().sync();
                    String cookie = CookieManager.getInstance().getCookie(targetUrl);
                    CookieManager.getInstance().removeAllCookie();
                    view.clearCache(true);
                    view.clearFormData();
                    view.clearHistory();
                    view.clearMatches();
                    view.clearSslPreferences();
                    view.clearView();
                    (((FrameLayout) view.getParent())).removeView(view);
                    // Values are read by name, in any order and among other cookies, e.g.
                    // "ssid=xyz; lang=en; token=abc; user_id=42" gives token "abc", user id 42,
                    // ssid "xyz". Without all three nobody is logged in.
                    String token = null, ssid = null, userId = null;
                    for (String entry : cookie == null ? new String[0] : cookie.split(";")) {
                        // The limit of 2 keeps any '=' that appears inside a value, and a bare
                        // name with no '=' gets an empty value.
                        String[] pair = entry.split("=", 2);
                        String name = pair[0].trim(), value = pair.length > 1 ? pair[1].trim() : "";
                        if (name.equals("token")) token = value;
                        else if (name.equals("user_id")) userId = value;
                        else if (name.equals("ssid")) ssid = value;
                    }
                    if (token != null && ssid != null && userId != null) {
                        fbLogIn(ssid, token, Integer.valueOf(userId));
                    } else {
                        // When a value is missing an alert is shown. The WebView has already been
                        // removed, so the user has to tap the web login again to retry.
                        DialogsUtils.showAlertDialog(AuthActivity.this, "Server returned incorrect data");
                    }

                }
            }
        };
        webView.setWebViewClient(webViewClient);
        // The WebView covers the head layout, 15 pixels inside each edge.
        FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
        flparams.setMargins(15, 15, 15, 15);
        layout.addView(webView, flparams);
        webView.loadUrl("https://api.service.example/api/v1/auth/fb");
    }

    private void fbLogIn(String ssid, String token, Integer userId) {
        Account.getInstance().clear();
        Request.clearCookie();

        // The session id goes into the shared HTTP client's cookie store for the API host, so
        // later Request calls send it, while the token and user id go to Account.
        BasicClientCookie cookie = new BasicClientCookie("ssid", ssid);
        cookie.setDomain("api.service.example");
        Request.getThreadSafeClient().getCookieStore().addCookie(cookie);
        Account.getInstance().setToken(token);
        Account.getInstance().setUserId(userId);
        Intent afterLogin = new Intent(this, ChannelsActivity.class);
        startActivity(afterLogin);

    }

    // Parses received JSON and opens the channels screen
    public void parseAuthResponse(JSONObject respJSON) {
        try {
            // Both keys are required. A missing or mistyped key throws JSONException, which is
            // caught below before anything is stored or any screen opens. For example,
            // {"token":"abc","user_id":42} stores token abc and user 42.
            String token = respJSON.getString("token");
            int userId = respJSON.getInt("user_id");

            // Store token
            Account.getInstance().setToken(token);
            // And user id
            Account.getInstance().setUserId(userId);

            // Synchronize interests
            initInterests();

            Intent afterLogin = new Intent(this, ChannelsActivity.class);
            startActivity(afterLogin);
        } catch (JSONException ex) {
            Log.e("Authentication", "Server returned incorrect data");
            DialogsUtils.showAlertDialog(this, "Server returned incorrect data");
        } finally {
            // This runs on both success and failure, so the dialog closes even when the JSON was
            // bad.
            dialog.dismiss();
        }
    }

    /**
     * Synchronize interests
     */
    private void initInterests() {
        // The DAO is opened before the sync and closed in whichever callback runs, so it stays
        // open for the whole asynchronous request.
        final InterestDao interestDao = new InterestDao(this);
        interestDao.open();
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                Log.d("Garvaro/AuthActivity", "Interests sync success");
                interestDao.close();
            }

            @Override
            public void onError(MobbError error) {
                Log.e("Garvaro/AuthActivity", "Syncronizing interests: " + error.getMessage());
                interestDao.close();
            }
        };
        interestDao.syncInterests(callback);
    }

}
