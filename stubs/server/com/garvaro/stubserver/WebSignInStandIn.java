// Stand-in for the web sign-in service (not the real service): plays its sign-in page in the app's WebView; logs the user in on the backend stand-in, sets the three cookies and finishes the success page.
package com.garvaro.stubserver;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the sign-in page does once the user has typed email and password: the backend hands out a
 * token, the page sets the cookies token, user_id and ssid (in that order) on the success URL and
 * that page finishes loading.
 */
public final class WebSignInStandIn {
	/** The page the app opens, and the page whose finish it waits for. */
	public static final String SIGN_IN_URL = "https://api.service.example/api/v1/auth/fb";
	public static final String SUCCESS_URL = "https://api.service.example/api/auth/success";

	private WebSignInStandIn() {
	}

	/**
	 * Signs the user in through the backend at baseUrl (the client's Request.host) and finishes the
	 * success page in the given WebView, which must show the sign-in page. Returns the session id
	 * set as the ssid cookie; throws IllegalStateException when the backend refuses the user.
	 */
	public static String signIn(WebView page, String baseUrl, String email, String password)
			throws IOException, JSONException {
		if (!SIGN_IN_URL.equals(page.getUrl())) throw new IllegalStateException("Not the sign-in page: " + page.getUrl());
		JSONObject answer = login(baseUrl, email, password);
		if (!"ok".equals(answer.optString("result"))) throw new IllegalStateException(answer.optString("message"));

		String ssid = UUID.randomUUID().toString();
		// A device's WebView creates the CookieSyncManager the app syncs with; the host's does not.
		CookieSyncManager.createInstance(page.getContext());
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie(SUCCESS_URL, "token=" + answer.getString("token"));
		cookies.setCookie(SUCCESS_URL, "user_id=" + answer.getInt("user_id"));
		cookies.setCookie(SUCCESS_URL, "ssid=" + ssid);
		page.loadUrl(SUCCESS_URL);
		// The app's onPageFinished is called directly here, on the caller's thread, as soon as
		// loadUrl returns, whereas a device's WebView calls its client's onPageFinished itself, on
		// the UI thread, only after the success page has loaded.
		page.getWebViewClient().onPageFinished(page, SUCCESS_URL);
		return ssid;
	}

	private static JSONObject login(String baseUrl, String email, String password) throws IOException, JSONException {
		HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "v1/auth/login").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		String form = "email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) body.write(buffer, 0, n);
		in.close();
		return new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8));
	}
}
