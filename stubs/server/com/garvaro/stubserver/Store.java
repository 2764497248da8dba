// Stand-in for the app's REST backend (not the real server): the in-memory store and the logic of every endpoint.
package com.garvaro.stubserver;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.garvaro.stubserver.BackendServer.Call;

/**
 * Everything the backend knows, kept in memory. Each endpoint method takes the parsed call and
 * returns the answer; BackendServer calls them while holding this object's lock. Every record
 * carries an updated stamp from one global counter, raised on each change.
 */
final class Store {

	/** An error answer: code and message go to the client. */
	static final class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static final class User {
		int id, sex, updated;
		long birthday;
		String email, password, name, about = "";
		Integer image;
		Double latitude, longitude;
		final Set<Integer> interests = new TreeSet<Integer>();
	}

	static final class Interest {
		int id, area;
		String name;
	}

	static final class Post {
		int id, author, image, created;
		String message;
		double latitude, longitude;
		final Set<Integer> likes = new LinkedHashSet<Integer>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static final class Comment {
		int id, user, created;
		String message;
		boolean deleted;
	}

	static final class Channel {
		int id, owner, cat, updated;
		String topic, address;
		double latitude, longitude, radius;
		final Set<Integer> members = new LinkedHashSet<Integer>();
		/** Pending invites by invitee. */
		final Map<Integer, Invite> invites = new LinkedHashMap<Integer, Invite>();
		final List<ChatMessage> messages = new ArrayList<ChatMessage>();
	}

	static final class Invite {
		int updated;
		final Set<Integer> inviters = new LinkedHashSet<Integer>();
	}

	static final class ChatMessage {
		int id, user, created;
		String text;
	}

	static final class Pm {
		int id, from, to, created, updated;
		String text;
		boolean read;
	}

	static final class News {
		int id, to, type, actor, created;
		Integer channel, cat, post;
		String topic, photo;
	}

	/** A map area: latitudes south..north, longitudes west..east (across 180 when west > east). */
	static final class Box {
		double south, west, north, east;

		boolean contains(Double lat, Double lon) {
			if (lat == null || lon == null || lat < south || lat > north) return false;
			return west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
		}
	}

	private static final String[][] CATALOGUE = {
			{ "Photography", "Hiking", "Chess", "Cooking", "Cycling", "Guitar" },
			{ "Software development", "Graphic design", "Marketing", "Finance", "Teaching", "Medicine" },
			{ "Travel", "Reading", "Cinema", "Music", "Volunteering", "Pets" } };

	private final String imageRoot;
	private int clock, nextUser, nextPost, nextComment, nextChannel, nextChat, nextPm, nextNews, nextImage;
	private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	private final Map<String, Integer> tokens = new HashMap<String, Integer>();
	private final Map<Integer, byte[]> images = new HashMap<Integer, byte[]>();
	private final Map<Integer, Interest> interests = new LinkedHashMap<Integer, Interest>();
	private final Set<Long> friendships = new HashSet<Long>();
	/** Pending friend invites, key (inviter, invitee), value the invite's stamp. */
	private final Map<Long, Integer> friendInvites = new LinkedHashMap<Long, Integer>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final Map<Integer, Channel> channels = new LinkedHashMap<Integer, Channel>();
	private final List<Pm> pms = new ArrayList<Pm>();
	private final List<News> news = new ArrayList<News>();
	private final Map<String, Integer> devices = new HashMap<String, Integer>();

	/** imageRoot is the server's root URL ending in "/"; images are served under it. */
	Store(String imageRoot) {
		this.imageRoot = imageRoot;
		int id = 0;
		for (int area = 0; area < CATALOGUE.length; area++) {
			for (String name : CATALOGUE[area]) {
				Interest i = new Interest();
				i.id = ++id;
				i.area = area + 1;
				i.name = name;
				interests.put(i.id, i);
			}
		}
	}

	// ---- access used by the server ----

	Integer userOf(String token) {
		return token == null ? null : tokens.get(token);
	}

	void locate(int userId, double latitude, double longitude) {
		User u = users.get(userId);
		u.latitude = latitude;
		u.longitude = longitude;
	}

	byte[] image(int id) {
		return images.get(id);
	}

	Set<String> devicesOf(int userId) {
		Set<String> ids = new TreeSet<String>();
		for (Map.Entry<String, Integer> e : devices.entrySet()) {
			if (e.getValue() == userId) ids.add(e.getKey());
		}
		return ids;
	}

	// ---- auth and devices ----

	JSONObject login(Call c) throws Exception {
		User u = byEmail(c.str("email", ""));
		if (u == null || !u.password.equals(c.str("password", ""))) throw new ApiError(403, "Wrong email or password");
		return signIn(u);
	}

	JSONObject register(Call c) throws Exception {
		String email = c.str("email", "").trim();
		String password = c.str("password", "");
		if (email.isEmpty() || password.isEmpty()) throw new ApiError(400, "Email and password are required");
		if (byEmail(email) != null) throw new ApiError(409, "This email is already registered");
		User u = new User();
		u.id = ++nextUser;
		u.email = email;
		u.password = password;
		u.name = c.str("name", "").trim();
		if (u.name.isEmpty()) u.name = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
		u.sex = c.integer("sex", 0);
		u.birthday = c.lng("birthday", 0);
		u.updated = stamp();
		users.put(u.id, u);
		return signIn(u);
	}

	JSONObject addDevice(Call c) throws Exception {
		devices.put(c.str("id"), c.me);
		return ok();
	}

	JSONObject deleteDevice(Call c) throws Exception {
		devices.remove(c.str("id"));
		return ok();
	}

	// ---- interests and profile ----

	JSONObject interests(Call c) throws Exception {
		int last = c.integer("last_id", 0);
		JSONArray list = new JSONArray();
		for (Interest i : interests.values()) {
			if (i.id > last) list.put(obj("interest_id", i.id, "area_id", i.area, "name", i.name));
		}
		return ok().put("interests", list);
	}

	JSONObject saveInterests(Call c) throws Exception {
		JSONObject data = c.json("data");
		User me = users.get(c.me);
		for (int id : ints(data.optJSONArray("new"))) {
			if (interests.containsKey(id)) me.interests.add(id);
		}
		for (int id : ints(data.optJSONArray("delete"))) {
			me.interests.remove(id);
		}
		me.updated = stamp();
		return ok();
	}

	JSONObject profile(Call c) throws Exception {
		User u = user(c.id(0));
		JSONObject p = obj("age", age(u), "about", u.about, "name", u.name, "sex", u.sex);
		p.put("birthday", u.birthday);
		if (u.image != null) {
			p.put("avatar", imageUrl(u.image));
			p.put("photo", imageUrl(u.image));
		}
		return ok().put("profile", p).put("friend_state", friendState(c.me, u.id))
				.put("interests", new JSONArray(u.interests));
	}

	JSONObject saveProfile(Call c) throws Exception {
		User me = users.get(c.me);
		String name = c.str("name", me.name).trim();
		if (name.isEmpty()) throw new ApiError(400, "Name is required");
		me.name = name;
		me.about = c.str("about", me.about);
		me.updated = stamp();
		return ok();
	}

	JSONObject savePhoto(Call c) throws Exception {
		User me = users.get(c.me);
		me.image = saveImage(c.file("photo"));
		me.updated = stamp();
		return ok().put("avatar", imageUrl(me.image));
	}

	// ---- posts, comments, likes ----

	JSONObject userPosts(Call c) throws Exception {
		User u = user(c.id(0));
		int count = c.integer("count", 5);
		Integer from = c.optInt("from_id");
		List<Post> newest = new ArrayList<Post>(posts.values());
		Collections.reverse(newest);
		JSONArray list = new JSONArray();
		for (Post p : newest) {
			if (list.length() >= count) break;
			if (p.author == u.id && (from == null || p.id < from)) list.put(postJson(p, c.me));
		}
		return ok().put("posts", list);
	}

	JSONObject deletePost(Call c) throws Exception {
		Post p = post(c.id(1));
		if (p.author != c.me) throw new ApiError(403, "You can delete only your own posts");
		posts.remove(p.id);
		return ok();
	}

	JSONObject addPost(Call c) throws Exception {
		User me = users.get(c.me);
		Post p = new Post();
		p.image = saveImage(c.file("photo"));
		p.message = c.str("message", "");
		Double lat = c.optDbl("latitude"), lon = c.optDbl("longitude");
		if (lat == null || lon == null) {
			lat = me.latitude;
			lon = me.longitude;
		}
		if (lat == null || lon == null) throw new ApiError(400, "The post needs a position");
		p.latitude = lat;
		p.longitude = lon;
		p.id = ++nextPost;
		p.author = me.id;
		p.created = now();
		posts.put(p.id, p);
		return ok().put("post_id", p.id);
	}

	JSONObject post(Call c) throws Exception {
		Post p = post(c.id(1));
		List<Comment> all = p.comments;
		JSONObject answer = commentsAnswer(p, all.subList(Math.max(0, all.size() - 5), all.size()));
		return answer.put("post", obj("post_id", p.id, "message", p.message, "created", p.created, "user_id", p.author,
				"photo_thumb", imageUrl(p.image), "likes_count", p.likes.size(), "liked", p.likes.contains(c.me)));
	}

	JSONObject comments(Call c) throws Exception {
		Post p = post(c.id(0));
		int count = Math.max(0, c.integer("count", p.comments.size()));
		return commentsAnswer(p, p.comments.subList(Math.max(0, p.comments.size() - count), p.comments.size()));
	}

	JSONObject addComment(Call c) throws Exception {
		Post p = post(c.id(0));
		Comment cm = new Comment();
		cm.message = c.text("message");
		cm.id = ++nextComment;
		cm.user = c.me;
		cm.created = now();
		p.comments.add(cm);
		int last = c.integer("last_id", 0);
		List<Comment> after = new ArrayList<Comment>();
		for (Comment x : p.comments) {
			if (x.id > last) after.add(x);
		}
		return commentsAnswer(p, after);
	}

	JSONObject deleteComment(Call c) throws Exception {
		Post p = post(c.id(0));
		for (Comment cm : p.comments) {
			if (cm.id == c.id(1)) {
				if (cm.user != c.me) throw new ApiError(403, "You can delete only your own comments");
				cm.deleted = true;
				return ok();
			}
		}
		throw new ApiError(404, "No such comment");
	}

	JSONObject like(Call c) throws Exception {
		Post p = post(c.id(0));
		if (p.likes.add(c.me) && p.author != c.me) {
			News n = addNews(p.author, 7, c.me);
			n.post = p.id;
			n.photo = imageUrl(p.image);
		}
		return ok().put("count", p.likes.size());
	}

	JSONObject unlike(Call c) throws Exception {
		Post p = post(c.id(0));
		p.likes.remove(c.me);
		return ok().put("count", p.likes.size());
	}

	// ---- friends ----

	JSONObject friendsSync(Call c) throws Exception {
		JSONObject data = c.json("data");
		Map<Integer, JSONObject> friends = new LinkedHashMap<Integer, JSONObject>();
		for (User u : users.values()) {
			if (friendships.contains(pair(c.me, u.id))) friends.put(u.id, profileJson(u));
		}
		Map<Integer, JSONObject> invites = new LinkedHashMap<Integer, JSONObject>();
		for (Map.Entry<Long, Integer> e : friendInvites.entrySet()) {
			if (invitee(e.getKey()) != c.me) continue;
			User from = users.get(inviter(e.getKey()));
			invites.put(from.id, profileJson(from).put("updated", Math.max(from.updated, e.getValue())));
		}
		return ok().put("users", diff(data.optJSONObject("users"), friends))
				.put("invites", diff(data.optJSONObject("invites"), invites));
	}

	JSONObject friends(Call c) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (User u : users.values()) {
			if (friendships.contains(pair(c.me, u.id))) ids.add(u.id);
		}
		return ok().put("users", profiles(ids));
	}

	JSONObject addFriend(Call c) throws Exception {
		User other = user(c.id(0));
		if (other.id == c.me) throw new ApiError(400, "You cannot befriend yourself");
		if (friendships.contains(pair(c.me, other.id))) return ok();
		if (friendInvites.remove(key(other.id, c.me)) != null) {
			friendInvites.remove(key(c.me, other.id));
			friendships.add(pair(c.me, other.id));
			addNews(other.id, 2, c.me);
		} else if (!friendInvites.containsKey(key(c.me, other.id))) {
			friendInvites.put(key(c.me, other.id), stamp());
			addNews(other.id, 1, c.me);
		}
		return ok();
	}

	JSONObject removeFriend(Call c) throws Exception {
		User other = user(c.id(0));
		friendships.remove(pair(c.me, other.id));
		friendInvites.remove(key(c.me, other.id));
		return ok();
	}

	JSONObject denyFriend(Call c) throws Exception {
		User other = user(c.id(0));
		if (friendInvites.remove(key(other.id, c.me)) != null) addNews(other.id, 3, c.me);
		return ok();
	}

	// ---- maps and discovery ----

	JSONObject channelMap(Call c) throws Exception {
		Box box = box(c);
		JSONArray map = new JSONArray();
		for (Channel ch : channels.values()) {
			if (box.contains(ch.latitude, ch.longitude)) {
				map.put(obj("type", "channel", "channel_id", ch.id, "latitude", ch.latitude, "longitude", ch.longitude,
						"cat_id", ch.cat, "topic", ch.topic));
			}
		}
		return ok().put("map", map).put("coords", coords(box));
	}

	JSONObject localChannels(Call c) throws Exception {
		User me = users.get(c.me);
		Double lat = c.optDbl("latitude"), lon = c.optDbl("longitude");
		if (lat == null || lon == null) {
			lat = me.latitude;
			lon = me.longitude;
		}
		final Map<Channel, Double> near = new HashMap<Channel, Double>();
		if (lat != null && lon != null) {
			for (Channel ch : channels.values()) {
				double d = distance(lat, lon, ch.latitude, ch.longitude);
				if (d <= ch.radius * 1000) near.put(ch, d);
			}
		}
		List<Channel> sorted = new ArrayList<Channel>(near.keySet());
		Collections.sort(sorted, (a, b) -> Double.compare(near.get(a), near.get(b)));
		JSONArray list = new JSONArray();
		for (Channel ch : sorted) {
			list.put(obj("channel_id", ch.id, "topic", ch.topic, "members_count", ch.members.size(),
					"distance", near.get(ch), "cat_id", ch.cat));
		}
		return ok().put("channels", list);
	}

	JSONObject peopleMap(Call c) throws Exception {
		Box box = box(c);
		JSONArray map = new JSONArray();
		for (Post p : posts.values()) {
			if (box.contains(p.latitude, p.longitude)) {
				map.put(obj("type", "post", "post_id", p.id, "user_id", p.author, "latitude", p.latitude,
						"longitude", p.longitude, "photo", imageUrl(p.image)));
			}
		}
		for (User u : users.values()) {
			if (box.contains(u.latitude, u.longitude)) {
				map.put(obj("type", "user", "user_id", u.id, "latitude", u.latitude, "longitude", u.longitude,
						"photo", avatar(u), "sex", u.sex));
			}
		}
		// the first 10 of the rated order: the client pages in more only once its list holds over 5 posts
		return ratedAnswer(rated(box), 10, c.me).put("map", map).put("coords", coords(box));
	}

	JSONObject rated(Call c) throws Exception {
		return ratedAnswer(rated(box(c)), 100, c.me);
	}

	// ---- channels ----

	JSONObject createChannel(Call c) throws Exception {
		Channel ch = new Channel();
		ch.topic = c.text("topic");
		ch.cat = c.integer("cat_id");
		if (ch.cat < 1 || ch.cat > 4) throw new ApiError(400, "cat_id must be 1 to 4");
		ch.radius = c.dbl("radius");
		ch.latitude = c.dbl("latitude");
		ch.longitude = c.dbl("longitude");
		ch.address = c.str("address", "");
		JSONArray invitees = c.array("users", "[]");
		ch.id = ++nextChannel;
		ch.owner = c.me;
		ch.members.add(c.me);
		ch.updated = stamp();
		channels.put(ch.id, ch);
		String first = c.str("message", "").trim();
		if (!first.isEmpty()) addChatMessage(ch, c.me, first);
		invite(ch, c.me, invitees);
		return ok().put("channel_id", ch.id);
	}

	JSONObject channelsSync(Call c) throws Exception {
		JSONObject data = c.json("data");
		Map<Integer, JSONObject> mine = new LinkedHashMap<Integer, JSONObject>();
		Map<Integer, JSONObject> invites = new LinkedHashMap<Integer, JSONObject>();
		Set<Integer> inviters = new TreeSet<Integer>();
		for (Channel ch : channels.values()) {
			if (ch.members.contains(c.me)) {
				mine.put(ch.id, obj("channel_id", ch.id, "user_id", ch.owner, "cat_id", ch.cat, "topic", ch.topic,
						"updated", ch.updated));
			}
			Invite inv = ch.invites.get(c.me);
			if (inv != null) {
				invites.put(ch.id, obj("channel_id", ch.id, "user_id", ch.owner, "cat_id", ch.cat, "topic", ch.topic,
						"updated", Math.max(ch.updated, inv.updated), "users_ids", new JSONArray(inv.inviters)));
				inviters.addAll(inv.inviters);
			}
		}
		Map<Integer, JSONObject> authors = new LinkedHashMap<Integer, JSONObject>();
		for (int id : inviters) {
			authors.put(id, profileJson(users.get(id)));
		}
		return ok().put("channels", diff(data.optJSONObject("channels"), mine))
				.put("invites", diff(data.optJSONObject("invites"), invites))
				.put("users", diff(data.optJSONObject("users"), authors));
	}

	JSONObject joinChannel(Call c) throws Exception {
		Channel ch = channel(c.id(0));
		ch.members.add(c.me);
		Invite inv = ch.invites.remove(c.me);
		if (inv != null) {
			for (int id : inv.inviters) channelNews(id, 5, c.me, ch);
		}
		return ok();
	}

	JSONObject denyChannel(Call c) throws Exception {
		Channel ch = channel(c.id(0));
		Invite inv = ch.invites.remove(c.me);
		if (inv != null) {
			for (int id : inv.inviters) channelNews(id, 6, c.me, ch);
		}
		return ok();
	}

	JSONObject leaveChannel(Call c) throws Exception {
		Channel ch = channel(c.id(0));
		if (ch.owner == c.me) throw new ApiError(403, "The owner removes the channel instead of leaving it");
		ch.members.remove(c.me);
		return ok();
	}

	JSONObject removeChannel(Call c) throws Exception {
		Channel ch = channel(c.id(1));
		if (ch.owner != c.me || c.id(0) != c.me) throw new ApiError(403, "Only the owner can remove the channel");
		channels.remove(ch.id);
		return ok();
	}

	JSONObject members(Call c) throws Exception {
		return ok().put("users", profiles(channel(c.id(0)).members));
	}

	JSONObject inviteMembers(Call c) throws Exception {
		invite(channel(c.id(0)), c.me, c.array("users", null));
		return ok();
	}

	JSONObject chatMessages(Call c) throws Exception {
		Channel ch = channel(c.id(0));
		Integer last = c.optInt("last_id"), from = c.optInt("from_id");
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		for (ChatMessage m : ch.messages) {
			if (last != null ? m.id > last : from == null || m.id < from) list.add(m);
		}
		if (last == null) {
			int count = Math.max(0, c.integer("count", 20));
			list = list.subList(Math.max(0, list.size() - count), list.size());
		}
		return chatAnswer(list).put("messages_count", ch.messages.size());
	}

	JSONObject sendChatMessage(Call c) throws Exception {
		Channel ch = channel(c.id(0));
		addChatMessage(ch, c.me, c.text("message"));
		int last = c.integer("last_id", 0);
		List<ChatMessage> list = new ArrayList<ChatMessage>();
		for (ChatMessage m : ch.messages) {
			if (m.id > last) list.add(m);
		}
		return chatAnswer(list);
	}

	// ---- private messages ----

	JSONObject pmSync(Call c) throws Exception {
		JSONObject data = c.json("data");
		final Map<Integer, List<Pm>> talks = new LinkedHashMap<Integer, List<Pm>>();
		for (Pm pm : pms) {
			int partner = pm.from == c.me ? pm.to : pm.to == c.me ? pm.from : 0;
			if (partner == 0) continue;
			if (!talks.containsKey(partner)) talks.put(partner, new ArrayList<Pm>());
			talks.get(partner).add(pm);
		}
		final Map<Integer, Integer> stamps = new HashMap<Integer, Integer>();
		for (Map.Entry<Integer, List<Pm>> e : talks.entrySet()) {
			int stamp = 0;
			for (Pm pm : e.getValue()) stamp = Math.max(stamp, pm.updated);
			stamps.put(e.getKey(), stamp);
		}
		List<Integer> partners = new ArrayList<Integer>(talks.keySet());
		Collections.sort(partners, (a, b) -> Integer.compare(stamps.get(b), stamps.get(a)));
		Map<Integer, JSONObject> people = new LinkedHashMap<Integer, JSONObject>();
		Map<Integer, JSONObject> lasts = new LinkedHashMap<Integer, JSONObject>();
		for (int partner : partners) {
			List<Pm> talk = talks.get(partner);
			Pm last = talk.get(talk.size() - 1);
			int unread = 0;
			for (Pm pm : talk) {
				if (pm.to == c.me && !pm.read) unread++;
			}
			people.put(partner, profileJson(users.get(partner)));
			lasts.put(partner, obj("user_id", partner, "message_id", last.id, "message", last.text, "incoming",
					last.to == c.me, "new_count", unread, "created", last.created, "updated", stamps.get(partner)));
		}
		return ok().put("users", diff(data.optJSONObject("users"), people))
				.put("messages", diff(data.optJSONObject("messages"), lasts));
	}

	JSONObject pmRead(Call c) throws Exception {
		User partner = user(c.id(0));
		int last = c.integer("last_id", 0);
		JSONArray list = new JSONArray();
		for (Pm pm : pms) {
			boolean incoming = pm.from == partner.id && pm.to == c.me;
			if (pm.id <= last || !(incoming || pm.from == c.me && pm.to == partner.id)) continue;
			boolean fresh = incoming && !pm.read;
			if (fresh) {
				pm.read = true;
				pm.updated = stamp();
			}
			list.put(obj("message_id", pm.id, "user_id", partner.id, "message", pm.text, "incoming", incoming,
					"created", pm.created, "updated", pm.updated, "new_count", fresh ? 1 : 0));
		}
		return ok().put("messages", list);
	}

	JSONObject pmSend(Call c) throws Exception {
		User partner = user(c.id(0));
		if (partner.id == c.me) throw new ApiError(400, "You cannot write to yourself");
		Pm pm = new Pm();
		pm.text = c.text("message");
		pm.id = ++nextPm;
		pm.from = c.me;
		pm.to = partner.id;
		pm.created = now();
		pm.updated = stamp();
		pms.add(pm);
		return ok().put("message_id", pm.id);
	}

	// ---- news ----

	JSONObject feed(Call c) throws Exception {
		int last = c.integer("last_id", 0);
		JSONArray list = new JSONArray();
		for (int i = news.size() - 1; i >= 0; i--) {
			News n = news.get(i);
			if (n.to != c.me || n.id <= last) continue;
			User a = users.get(n.actor);
			JSONObject j = obj("type", n.type, "user_id", a.id, "name", a.name, "avatar", avatar(a), "sex", a.sex,
					"created", n.created);
			if (n.channel != null) j.put("channel_id", n.channel).put("topic", n.topic).put("cat_id", n.cat);
			if (n.post != null) j.put("post_id", n.post).put("photo_thumb", n.photo);
			list.put(j);
		}
		return ok().put("news", list);
	}

	// ---- helpers ----

	static JSONObject ok() throws JSONException {
		return new JSONObject().put("result", "ok");
	}

	static JSONObject obj(Object... keysAndValues) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private int stamp() {
		return ++clock;
	}

	private static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	private JSONObject signIn(User u) throws JSONException {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, u.id);
		return ok().put("token", token).put("user_id", u.id);
	}

	private User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(email.trim())) return u;
		}
		return null;
	}

	private User user(int id) throws ApiError {
		User u = users.get(id);
		if (u == null) throw new ApiError(404, "No such user");
		return u;
	}

	private Post post(int id) throws ApiError {
		Post p = posts.get(id);
		if (p == null) throw new ApiError(404, "No such post");
		return p;
	}

	private Channel channel(int id) throws ApiError {
		Channel ch = channels.get(id);
		if (ch == null) throw new ApiError(404, "No such channel");
		return ch;
	}

	private int saveImage(byte[] bytes) {
		images.put(++nextImage, bytes);
		return nextImage;
	}

	private String imageUrl(int image) {
		return imageRoot + "images/" + image + ".jpg";
	}

	private String avatar(User u) {
		return u.image == null ? "" : imageUrl(u.image);
	}

	private static int age(User u) {
		LocalDate born = LocalDate.ofEpochDay(Math.floorDiv(u.birthday, 86400L));
		return Math.max(0, Period.between(born, LocalDate.now(ZoneOffset.UTC)).getYears());
	}

	/** A profile as list answers carry it; avatar is "" without an image. */
	private JSONObject profileJson(User u) throws JSONException {
		JSONObject p = obj("user_id", u.id, "name", u.name, "sex", u.sex, "age", age(u), "about", u.about,
				"avatar", avatar(u), "updated", u.updated);
		if (u.image != null) p.put("photo", imageUrl(u.image));
		return p;
	}

	private JSONArray profiles(Collection<Integer> ids) throws JSONException {
		JSONArray list = new JSONArray();
		for (int id : ids) list.put(profileJson(users.get(id)));
		return list;
	}

	private JSONObject postJson(Post p, int me) throws JSONException {
		return obj("post_id", p.id, "user_id", p.author, "message", p.message, "photo_thumb", imageUrl(p.image),
				"likes_count", p.likes.size(), "liked", p.likes.contains(me));
	}

	private JSONObject commentsAnswer(Post p, List<Comment> list) throws JSONException {
		Set<Integer> authors = new LinkedHashSet<Integer>();
		authors.add(p.author);
		JSONArray comments = new JSONArray();
		for (Comment cm : list) {
			authors.add(cm.user);
			comments.put(obj("comment_id", cm.id, "user_id", cm.user, "message", cm.message, "created", cm.created,
					"deleted", cm.deleted));
		}
		return ok().put("comments", comments).put("users", profiles(authors)).put("comments_count", p.comments.size());
	}

	private List<Post> rated(Box box) {
		List<Post> list = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (box.contains(p.latitude, p.longitude)) list.add(p);
		}
		Collections.sort(list, (a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size() : b.id - a.id);
		return list;
	}

	private JSONObject ratedAnswer(List<Post> rated, int limit, int me) throws JSONException {
		JSONArray list = new JSONArray();
		Set<Integer> authors = new LinkedHashSet<Integer>();
		for (Post p : rated.subList(0, Math.min(limit, rated.size()))) {
			list.put(postJson(p, me));
			authors.add(p.author);
		}
		return ok().put("posts", list).put("users", profiles(authors));
	}

	private static Box box(Call c) throws ApiError {
		Box b = new Box();
		double lat1 = c.dbl("latitude1"), lat2 = c.dbl("latitude2");
		b.south = Math.min(lat1, lat2);
		b.north = Math.max(lat1, lat2);
		b.west = c.dbl("longitude1");
		b.east = c.dbl("longitude2");
		return b;
	}

	private static JSONObject coords(Box b) throws JSONException {
		return obj("latitude1", b.south, "longitude1", b.west, "latitude2", b.north, "longitude2", b.east);
	}

	/** The new/updated/deleted diff of the client's id -> stamp map against the current records. */
	private static JSONObject diff(JSONObject known, Map<Integer, JSONObject> current) throws JSONException {
		if (known == null) known = new JSONObject();
		JSONArray added = new JSONArray(), changed = new JSONArray(), gone = new JSONArray();
		for (Map.Entry<Integer, JSONObject> e : current.entrySet()) {
			String key = String.valueOf(e.getKey());
			if (!known.has(key)) added.put(e.getValue());
			else if (known.optInt(key, -1) != e.getValue().getInt("updated")) changed.put(e.getValue());
		}
		for (Iterator<String> keys = known.keys(); keys.hasNext();) {
			String key = keys.next();
			try {
				if (!current.containsKey(Integer.parseInt(key))) gone.put(Integer.parseInt(key));
			} catch (NumberFormatException e) {
				// not an id: nothing to compare
			}
		}
		return obj("new", added, "updated", changed, "deleted", gone);
	}

	private static List<Integer> ints(JSONArray array) throws JSONException {
		List<Integer> list = new ArrayList<Integer>();
		for (int i = 0; array != null && i < array.length(); i++) list.add(array.getInt(i));
		return list;
	}

	/** Friend state of other as seen by me: 1 friends, 2 I invited them, else 0. */
	private int friendState(int me, int other) {
		if (friendships.contains(pair(me, other))) return 1;
		return friendInvites.containsKey(key(me, other)) ? 2 : 0;
	}

	private static long pair(int a, int b) {
		return key(Math.min(a, b), Math.max(a, b));
	}

	private static long key(int from, int to) {
		return ((long) from << 32) | (to & 0xffffffffL);
	}

	private static int inviter(long key) {
		return (int) (key >> 32);
	}

	private static int invitee(long key) {
		return (int) key;
	}

	private News addNews(int to, int type, int actor) {
		News n = new News();
		n.id = ++nextNews;
		n.to = to;
		n.type = type;
		n.actor = actor;
		n.created = now();
		news.add(n);
		return n;
	}

	private void channelNews(int to, int type, int actor, Channel ch) {
		News n = addNews(to, type, actor);
		n.channel = ch.id;
		n.topic = ch.topic;
		n.cat = ch.cat;
	}

	/** Invites the given users to the channel in the name of inviter; members and unknown ids are skipped. */
	private void invite(Channel ch, int inviter, JSONArray ids) throws JSONException {
		for (int id : ints(ids)) {
			if (!users.containsKey(id) || ch.members.contains(id)) continue;
			Invite inv = ch.invites.get(id);
			if (inv == null) {
				inv = new Invite();
				ch.invites.put(id, inv);
			}
			if (inv.inviters.add(inviter)) {
				inv.updated = stamp();
				channelNews(id, 4, inviter, ch);
			}
		}
	}

	private void addChatMessage(Channel ch, int user, String text) {
		ChatMessage m = new ChatMessage();
		m.id = ++nextChat;
		m.user = user;
		m.text = text;
		m.created = now();
		ch.messages.add(m);
	}

	private JSONObject chatAnswer(List<ChatMessage> list) throws JSONException {
		JSONArray messages = new JSONArray();
		Set<Integer> authors = new LinkedHashSet<Integer>();
		for (ChatMessage m : list) {
			messages.put(obj("message_id", m.id, "user_id", m.user, "message", m.text, "created", m.created));
			authors.add(m.user);
		}
		return ok().put("messages", messages).put("users", profiles(authors));
	}
}
