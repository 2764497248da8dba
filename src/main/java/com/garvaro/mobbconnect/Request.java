package com.garvaro.mobbconnect;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.garvaro.app.GarvaroApp;
import com.garvaro.cache.ImageMemoryCache;
import com.garvaro.dto.AbstractProfile;
import com.garvaro.dto.Account;
import com.garvaro.util.ImageUtils;
import com.garvaro.view.DefaultImageStorage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.json.JSONException;

/**
 * Builds requests against host, queues them on task pools, and holds the shared HTTP client and a
 * one-shot location. Every path constant is relative to host.
 */
public class Request {
	// Server address; the system property garvaro.host points it at another server
	public static final String host = System.getProperty("garvaro.host", "https://test.api.example/api/");
	// Path to method
	public static final String photoFileName = "v1/photo";
	public static final String profileInterests = "v1/profile/interests/";
	public static final String interests = "v1/interests/";
	public static final String uploadAvatar = "v1/profile/photo/";
	public static final String profileChannels = "v1/profile/channels/";
	public static final String channelList = "v2/channels/search/local/";
	public static final String contentTop100 = "v2/people/search/rated/";
	public static final String mapContentSearch = "v2/people/search/map/";
	public static final String channelMap = "v2/channels/search/map/";
	public static final String friendInvites = "v1/profile/friends/invites/";
	public static final String friendList = "v1/profile/friends/";
	public static final String syncFriendsInvites = "v1/profile/friends/sync/";
	public static final String syncChannelsInvites = "v1/profile/channels/sync/";
	public static final String loginPath = "v1/auth/login";
	public static final String registerPath = "v1/auth/register";
	public static final String news = "v1/feed/";
	public static final String profileMessages = "v1/profile/pm/";
	public static final String addDevice = "v1/user/devices/android/";
	public static final String deleteDevice = "v1/user/devices/android/del/";
	public static final String addPost = "v1/profile/posts/";
	public static final String selfProfile = "v1/profile/";
	public static final String syncLastMessages = "v1/profile/pm/sync/";
	// Cookie
	protected static DefaultHttpClient httpclient = null;
	public static final String ENCODING = "UTF-8";
	private static GeoPoint myLocation;

	// get image from remote source
	public static void getAvatar(final String url, AbstractProfile profile, RequestCallback callback) {
		Bitmap avatar = null;
		Integer sex = null;
		// A null profile always gets the deleted-user avatar, even when a url is given.
		if (profile == null) {
			avatar = DefaultImageStorage.getDefaultAvatar("deletedAvatar");
			callback.onSuccess(new Response(avatar));
			return;
		} else {
			// An empty url is treated like null and falls through to the avatar chosen by sex.
			if (url != null && !url.equals("")) {
				getBinaryResource(url, callback);
				return;
			}
		}
		sex = profile.getSex();
		avatar = ImageUtils.getAvatarForSex(sex);
		callback.onSuccess(new Response(avatar));
	}

	/**
	 * Gets an image for the url from the memory cache or the database and
	 * queues a download task for it
	 * 
	 * @param url
	 * @param callback
	 */
	public static void getBinaryResource(final String url, RequestCallback callback) {

		// A null url only gets the loading thumbnail, and nothing is downloaded.
		if (url == null) {
			onSuccess(callback, new Response(DefaultImageStorage.getLoadingThumb()));
		} else {
			HttpGet httpGet = new HttpGet(url);

			// trying to get image from memory cache
			Bitmap bitmap = ImageMemoryCache.getInstance().getBitmapFromMemCache(url);
			// A memory-cache hit ends here with a single callback and no download.
			if (bitmap != null) {

				Response response = new Response(bitmap);
				onSuccess(callback, response);
			} else {
				// it was not found in memory cache
				// trying to get image from database
				bitmap = GarvaroApp.imageCacheDao.getImage(url);
				// A database hit is delivered at once and is still queued for download, so the
				// same callback can be called again with the fresh image.
				if (bitmap != null) {
					Response response = new Response(bitmap);
					onSuccess(callback, response);

					// executing task with callback
					BinaryTaskPool.addTask(httpGet, callback);
				} else {
					// it was nowhere found in database
					// executing task with callback. It will get image from url
					BinaryTaskPool.addTask(httpGet, callback);

					// The loading thumbnail is a placeholder. The queued task delivers the real
					// image through the same callback.
					onSuccess(callback, new Response(DefaultImageStorage.getLoadingThumb()));
				}
			}
		}
	}

	/**
	 * Get MobbConnect single resource GET request
	 * 
	 * @param url
	 * @param data
	 * @param callback
	 */
	public static void getResource(String url, HashMap<String, Object> data, RequestCallback callback) {
		// url is a path relative to host. For example, news gives host + "v1/feed/" followed by
		// the token, the location and the parameters.
		HttpGet request = createGetRequest(Request.host + url, data);

		JsonTaskPool.getInstance().addTask(request, callback);
	}

	/**
	 * Post MobbConnect single resource request. Add resource with given data
	 * 
	 * @param url
	 * @param data
	 * @param callback
	 */
	public static void postResource(String url, HashMap<String, Object> data, RequestCallback callback) {
		HttpPost request = createPostRequest(Request.host + url, data);

		JsonTaskPool.getInstance().addTask(request, callback);
	}

	/**
	 * Delete MobbaConnect single resource request. Deletes resource with
	 * relevant id
	 * 
	 * @param url
	 * @param data
	 * @param callback
	 */
	public static void deleteResource(String url, HashMap<String, Object> data, RequestCallback callback) {
		HttpDelete request = createDeleteRequest(Request.host + url, data);

		JsonTaskPool.getInstance().addTask(request, callback);
	}

	/**
	 * Post multipart request, there will be images involved Add resource
	 * 
	 * @param url
	 * @param data
	 * @param callback
	 */
	public static void postMultipartResource(String url, HashMap<String, Object> data, RequestCallback callback) {

		// The token goes on the path and the data go in the body, unlike GET and DELETE where the
		// data go in the query.
		HttpPost httppost = new HttpPost(Request.host + url + Account.getInstance().getTokenString());
		MultipartEntity mpEntity = new MultipartEntity();
		for (Map.Entry<String, Object> entry : data.entrySet()) {
			// Each Bitmap is sent as a JPEG at quality 100 under the file name photoFileName. Any
			// other value is sent as its toString() in UTF-8 text.
			if (entry.getValue() instanceof Bitmap) {
				Bitmap yourBitmap = (Bitmap) entry.getValue();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				yourBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] picture = bos.toByteArray();
				ByteArrayBody bab = new ByteArrayBody(picture, "image/jpeg", Request.photoFileName);
				mpEntity.addPart(entry.getKey(), bab);

			} else {
				StringBody sb;
				try {
					sb = new StringBody(entry.getValue().toString(), "text/plain", Charset.forName(ENCODING));
					mpEntity.addPart(entry.getKey(), sb);
				} catch (UnsupportedEncodingException e) {
					Log.e("Multipart request", e.getMessage());
				}
			}
		}

		httppost.setEntity(mpEntity);
		JsonTaskPool.getInstance().addTask(httppost, callback);
	}

	/**
	 * Re-encodes the given string through UTF-8 bytes
	 * 
	 * @param inputString
	 * @return
	 */
	protected static String UTF8ForString(String inputString) {
		// Gives back an equal string for well-formed text, and returns the input unchanged if
		// UTF-8 is unavailable.
		String utf8String = inputString;
		try {
			byte[] string8bytes = inputString.getBytes("UTF-8");
			utf8String = new String(string8bytes, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e("UTF-8 encoding", e.getMessage());
		}
		return utf8String;
	}

	/**
	 * Creates a POST request with the token and form-encoded params
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	protected static HttpPost createPostRequest(String url, HashMap<String, Object> params) {
		// A null value is sent as the text "null" through String.valueOf.
		url += Account.getInstance().getTokenString();
		HttpPost postRequest = new HttpPost(url);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (String key : params.keySet()) {
			nameValuePairs.add(new BasicNameValuePair(key, UTF8ForString(String.valueOf(params.get(key)))));
		}
		UrlEncodedFormEntity entity;
		try {
			entity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
			postRequest.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			Log.e("createPostRequest", e.getMessage());
		}
		return postRequest;
	}

	/**
	 * Creates a GET request with the token, location and params
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	protected static HttpGet createGetRequest(String url, HashMap<String, Object> params) {
		// Location is added only to GET requests, and reading it clears it, so only the first GET
		// after setMyLocation carries it.
		url += Account.getInstance().getTokenString() + getMyLocationString() + getParameterString(params);

		return new HttpGet(url);
	}

	/**
	 * Creates a DELETE request with the token and params
	 * 
	 * @param url
	 * @param params
	 * @return
	 */
	protected static HttpDelete createDeleteRequest(String url, HashMap<String, Object> params) {
		// Unlike GET, DELETE carries no location.
		url += Account.getInstance().getTokenString() + getParameterString(params);

		return new HttpDelete(url);
	}

	private static String getParameterString(HashMap<String, Object> params) {
		// Every pair starts with '&', so the result is appended right after the token string. An
		// empty map gives an empty string, and pair order follows HashMap iteration, which is
		// unspecified.
		String parameterString = "";
		try {
			for (String key : params.keySet()) {
				parameterString += "&" + URLEncoder.encode(key, ENCODING) + "="
						+ URLEncoder.encode(String.valueOf(params.get(key)), ENCODING);
			}
		} catch (UnsupportedEncodingException e) {
			// Pairs built before the failure stay in the result.
			e.printStackTrace();
		}
		return parameterString;
	}

	/**
	 * When fails to authorize, tries to re-login with new cookie
	 * 
	 * @return
	 * @throws IOException
	 * @throws JSONException
	 */
	protected static boolean relogin(RequestCallback callback) throws IOException, JSONException {
		// Logs in with the stored credentials on the calling thread. Returns true only when the
		// server replies with result "ok".
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("email", Account.getInstance().getLogin());

		params.put("password", Account.getInstance().getPassword());
		// login synchronously as to callbacks failing with auth failure
		HttpRequestBase request = createPostRequest(Request.host + Request.loginPath, params);

		return RequestTask.execute(request);
	}

	/**
	 * A null callback is ignored. A NullPointerException thrown inside the callback is logged and
	 * swallowed, while other exceptions propagate.
	 */
	public static void onSuccess(RequestCallback callback, Response response) {
		if (callback != null) {
			try {
				callback.onSuccess(response);
			} catch (NullPointerException npe) {
				Log.e("Request", "AsyncTask On Error nullpointer " + npe.getMessage());
			}
		}
	}

	public static void onError(RequestCallback callback, MobbError error) {
		// A 401 starts an app-wide relogin before the callback hears of the error. error must not
		// be null.
		if (error.getErrorCode() == 401) {
			GarvaroApp.relogin();
		}
		if (callback != null) {
			try {
				callback.onError(error);
			} catch (NullPointerException npe) {
				Log.e("Request", "AsyncTask On Error nullpointer " + npe.getMessage());
			}
		}

	}

	/**
	 * Dropping the client drops its cookie store and connections, so the next request starts a new
	 * session.
	 */
	public static void clearCookie() {
		httpclient = null;
	}

	public static DefaultHttpClient getThreadSafeClient() {
		// Created lazily on first use and kept until clearCookie.
		if (httpclient == null) {
			DefaultHttpClient client = new DefaultHttpClient();
			ClientConnectionManager mgr = client.getConnectionManager();
			HttpParams params = client.getParams();
			// Keeps the default scheme registry so http and https still resolve. The thread-safe
			// manager lets pooled tasks share one client.
			httpclient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()),
					params);
			// Forces HTTP/1.1 on every request sent through this client.
			httpclient.getParams().setParameter("http.protocol.version", new ProtocolVersion("HTTP", 1, 1));
		}
		return httpclient;
	}

	/**
	 * Sets the location that is added to the next GET request
	 * 
	 * @param myLocation
	 */
	public static void setMyLocation(GeoPoint myLocation) {
		// Only the next GET request will carry this location.
		Request.myLocation = myLocation;
	}

	/**
	 * Adds myLocation coordinates to request
	 * 
	 * @return
	 */
	private static String getMyLocationString() {
		String myLocationString = "";
		if (myLocation != null) {
			try {
				// GeoPoint stores micro-degrees; for example, a longitudeE6 of 13405000 becomes
				// 13.405.
				myLocationString = "&" + URLEncoder.encode("longitude", ENCODING) + "="
						+ URLEncoder.encode(Double.toString(myLocation.getLongitudeE6() / 1E6), ENCODING) + "&"
						+ URLEncoder.encode("latitude", ENCODING) + "="
						+ URLEncoder.encode(Double.toString(myLocation.getLatitudeE6() / 1E6), ENCODING);
			} catch (UnsupportedEncodingException e) {
				Log.e("Request: couldn't create my location string ", e.getMessage());
			} catch (NullPointerException e) {
				Log.e("Request", e.toString());
			} finally {
				// Cleared even when building the string fails, so a location is never sent twice.
				myLocation = null;
			}
		}
		return myLocationString;
	}
}
