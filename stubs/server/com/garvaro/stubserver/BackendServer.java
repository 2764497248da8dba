// Stand-in for the app's REST backend (not the real server): an HTTP server on 127.0.0.1 answering the app's endpoints from an in-memory Store.
package com.garvaro.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.garvaro.stubserver.Store.ApiError;

/**
 * The backend on this machine: JSON endpoints under /api/ (the client's Request.host), uploaded
 * images under /images/ without a token. Requests run on a small thread pool; each endpoint runs
 * while holding the store's lock.
 */
public final class BackendServer {

	/** One parsed request: query, form or multipart text parameters, uploaded files, path ids, and the caller. */
	static final class Call {
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final List<Integer> ids = new ArrayList<Integer>();
		/** The caller's user id, 0 when the token is missing or unknown. */
		int me;

		int id(int index) {
			return ids.get(index);
		}

		String str(String name) throws ApiError {
			String value = params.get(name);
			if (value == null) throw new ApiError(400, "Missing parameter " + name);
			return value;
		}

		String str(String name, String fallback) {
			String value = params.get(name);
			return value == null ? fallback : value;
		}

		/** A required text that is not blank, trimmed. */
		String text(String name) throws ApiError {
			String value = str(name).trim();
			if (value.isEmpty()) throw new ApiError(400, "The " + name + " is empty");
			return value;
		}

		Integer optInt(String name) throws ApiError {
			String value = params.get(name);
			try {
				return value == null ? null : Integer.valueOf(value.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(400, "Parameter " + name + " is not an integer");
			}
		}

		int integer(String name) throws ApiError {
			str(name);
			return optInt(name);
		}

		int integer(String name, int fallback) throws ApiError {
			Integer value = optInt(name);
			return value == null ? fallback : value;
		}

		long lng(String name, long fallback) throws ApiError {
			String value = params.get(name);
			try {
				return value == null ? fallback : Long.parseLong(value.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(400, "Parameter " + name + " is not an integer");
			}
		}

		Double optDbl(String name) throws ApiError {
			String value = params.get(name);
			try {
				return value == null ? null : Double.valueOf(value.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(400, "Parameter " + name + " is not a number");
			}
		}

		double dbl(String name) throws ApiError {
			str(name);
			return optDbl(name);
		}

		JSONObject json(String name) throws ApiError, JSONException {
			return new JSONObject(str(name));
		}

		/** A JSON array given as text; fallback is used when absent (null: required). */
		JSONArray array(String name, String fallback) throws ApiError, JSONException {
			return new JSONArray(fallback == null ? str(name) : str(name, fallback));
		}

		byte[] file(String name) throws ApiError {
			byte[] bytes = files.get(name);
			if (bytes == null || bytes.length == 0) throw new ApiError(400, "Missing file " + name);
			return bytes;
		}
	}

	private interface Endpoint {
		JSONObject run(Call call) throws Exception;
	}

	private static final class Route {
		final String method, path;
		final Pattern pattern;
		final Endpoint endpoint;

		Route(String method, String path, Endpoint endpoint) {
			this.method = method;
			this.path = path;
			this.pattern = Pattern.compile(path.replace("{id}", "(-?\\d+)"));
			this.endpoint = endpoint;
		}
	}

	/** Endpoints that need no valid token. */
	private static final List<String> OPEN = Arrays.asList("v1/auth/login", "v1/auth/register",
			"v1/user/devices/android/del/");
	private static final Pattern IMAGE = Pattern.compile("/images/(\\d+)\\.jpg");

	private final HttpServer server;
	private final ExecutorService executor;
	private final Store store;
	private final List<Route> routes = new ArrayList<Route>();

	private BackendServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		store = new Store("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "backend-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		addRoutes();
	}

	/** Starts a server on the given port of 127.0.0.1; port 0 picks a free one. */
	public static BackendServer start(int port) throws IOException {
		BackendServer backend = new BackendServer(port);
		backend.server.start();
		return backend;
	}

	/** The client's Request.host for this server, e.g. "http://127.0.0.1:8080/api/". */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The device ids registered for a user and not deleted since. */
	public Set<String> devicesOf(int userId) {
		synchronized (store) {
			return store.devicesOf(userId);
		}
	}

	public static void main(String[] args) throws Exception {
		BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(backend.baseUrl());
		Thread.currentThread().join();
	}

	private void addRoutes() {
		Store s = store;
		route("POST", "v1/auth/login", s::login);
		route("POST", "v1/auth/register", s::register);
		route("POST", "v1/user/devices/android/", s::addDevice);
		route("POST", "v1/user/devices/android/del/", s::deleteDevice);
		route("GET", "v1/interests/", s::interests);
		route("POST", "v1/profile/interests/", s::saveInterests);
		route("GET", "v1/users/{id}/", s::profile);
		route("POST", "v1/profile/", s::saveProfile);
		route("POST", "v1/profile/photo/", s::savePhoto);
		route("GET", "v1/user/{id}/posts/", s::userPosts);
		route("DELETE", "v2/user/{id}/posts/{id}/", s::deletePost);
		route("POST", "v1/profile/friends/sync/", s::friendsSync);
		route("GET", "v1/profile/friends/", s::friends);
		route("POST", "v1/profile/friends/{id}/", s::addFriend);
		route("DELETE", "v1/profile/friends/{id}/", s::removeFriend);
		route("DELETE", "v1/profile/friends/invites/{id}/", s::denyFriend);
		route("GET", "v2/channels/search/map/", s::channelMap);
		route("GET", "v2/channels/search/local/", s::localChannels);
		route("GET", "v2/people/search/map/", s::peopleMap);
		route("GET", "v2/people/search/rated/", s::rated);
		route("POST", "v1/profile/posts/", s::addPost);
		route("GET", "v2/user/{id}/posts/{id}/", s::post);
		route("GET", "v2/posts/{id}/comments/", s::comments);
		route("POST", "v2/posts/{id}/comments/", s::addComment);
		route("DELETE", "v2/posts/{id}/comments/{id}/", s::deleteComment);
		route("POST", "v1/posts/{id}/likes/", s::like);
		route("DELETE", "v1/posts/{id}/likes/", s::unlike);
		route("POST", "v1/profile/channels/", s::createChannel);
		route("POST", "v1/profile/channels/sync/", s::channelsSync);
		route("POST", "v1/profile/channels/{id}/", s::joinChannel);
		route("DELETE", "v1/profile/channels/invites/{id}/", s::denyChannel);
		route("DELETE", "v1/profile/channels/{id}/", s::leaveChannel);
		route("DELETE", "v1/user/{id}/channels/{id}/", s::removeChannel);
		route("GET", "v1/channels/{id}/members/", s::members);
		route("POST", "v1/channels/{id}/members/", s::inviteMembers);
		route("GET", "v2/channels/{id}/messages/", s::chatMessages);
		route("POST", "v2/channels/{id}/messages/", s::sendChatMessage);
		route("POST", "v1/profile/pm/sync/", s::pmSync);
		route("GET", "v1/profile/pm/{id}/", s::pmRead);
		route("POST", "v1/profile/pm/{id}/", s::pmSend);
		route("GET", "v1/feed/", s::feed);
	}

	private void route(String method, String path, Endpoint endpoint) {
		routes.add(new Route(method, path, endpoint));
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getRawPath();
			Matcher image = IMAGE.matcher(path);
			if (image.matches() && exchange.getRequestMethod().equals("GET")) {
				byte[] bytes;
				synchronized (store) {
					bytes = store.image(Integer.parseInt(image.group(1)));
				}
				if (bytes != null) {
					send(exchange, 200, "image/jpeg", bytes);
					return;
				}
			}
			JSONObject answer;
			try {
				answer = answer(exchange, path);
			} catch (ApiError e) {
				answer = error(e.code, e.getMessage());
			} catch (JSONException | IllegalArgumentException e) {
				answer = error(400, "Malformed request: " + e.getMessage());
			} catch (Exception e) {
				answer = error(500, String.valueOf(e));
			}
			send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(HttpExchange exchange, String path) throws Exception {
		String method = exchange.getRequestMethod();
		String relative = path.startsWith("/api/") ? path.substring(5) : null;
		Route found = null;
		Call call = new Call();
		for (Route r : routes) {
			Matcher m = relative == null ? null : r.pattern.matcher(relative);
			if (m != null && r.method.equals(method) && m.matches()) {
				found = r;
				for (int i = 1; i <= m.groupCount(); i++) call.ids.add(Integer.valueOf(m.group(i)));
				break;
			}
		}
		if (found == null) throw new ApiError(404, "No such endpoint: " + method + " " + path);

		parseUrlEncoded(exchange.getRequestURI().getRawQuery(), call.params);
		String token = call.params.get("token");
		byte[] body = readAll(exchange.getRequestBody());
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			parseMultipart(body, boundary(type), call);
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), call.params);
		}

		synchronized (store) {
			Integer me = store.userOf(token);
			if (me == null && !OPEN.contains(found.path)) throw new ApiError(401, "Not logged in");
			call.me = me == null ? 0 : me;
			if (me != null && call.params.containsKey("latitude") && call.params.containsKey("longitude")) {
				Double lat = call.optDbl("latitude"), lon = call.optDbl("longitude");
				store.locate(me, lat, lon);
			}
			return found.endpoint.run(call);
		}
	}

	private static JSONObject error(int code, String message) {
		try {
			return new JSONObject().put("result", "error").put("message", message).put("code", code);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** Adds the pairs of a query or form body (UTF-8, '+' as space); a repeated key keeps its last value. */
	private static void parseUrlEncoded(String text, Map<String, String> params) throws UnsupportedEncodingException {
		if (text == null) return;
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static String boundary(String contentType) throws ApiError {
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9);
				return b.startsWith("\"") && b.endsWith("\"") && b.length() > 1 ? b.substring(1, b.length() - 1) : b;
			}
		}
		throw new ApiError(400, "Multipart body without boundary");
	}

	/** Splits a multipart/form-data body: parts with a filename go to files, the others to params as text. */
	private static void parseMultipart(byte[] body, String boundary, Call call) throws ApiError {
		byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, first, 0);
		if (pos < 0) throw new ApiError(400, "Multipart body without parts");
		pos += first.length;
		while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
			int start = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;
			int end = indexOf(body, next, start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (start < 2 || end < 0 || headerEnd < 0 || headerEnd > end) throw new ApiError(400, "Broken multipart body");
			String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, end);
			String name = headerParam(headers, "name");
			if (name != null) {
				if (headerParam(headers, "filename") != null) call.files.put(name, content);
				else call.params.put(name, new String(content, charsetOf(headers)));
			}
			pos = end + next.length;
		}
	}

	/** A quoted parameter of the part's Content-Disposition header, e.g. name="photo". */
	private static String headerParam(String headers, String param) {
		Matcher m = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static Charset charsetOf(String headers) {
		Matcher m = Pattern.compile("(?i)content-type:[^\r\n]*charset=\"?([\\w-]+)").matcher(headers);
		return m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) continue outer;
			}
			return i;
		}
		return -1;
	}
}
