/*
 * Stand-in for the app's own backend, which is not to be had: a small HTTP server on localhost:18080
 * that keeps everything in memory, seeded from stubs/backend/seed.json. /api answers the calls the
 * app sends (rquest names the call) from what it stores, /uploads/ serves the pictures, and it also
 * stands in for Foursquare (OAuth, users/self, check-ins), Google Directions (XML) and the
 * terms/privacy pages.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Function;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Backend implements HttpHandler {

	static final int PORT = 18080;
	// the tables, one JsonArray each, plus "menus" and "foursquare" as the seed has them
	static JsonObject db;
	static Map<String, byte[]> uploads;
	static int seq;

	/** Query or form parameters; a missing one reads as "", as the app sends null values. */
	static class Params extends HashMap<String, String> {
		@Override
		public String get(Object k) {
			String v = super.get(k);
			return v == null ? "" : v;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Backend at http://localhost:" + PORT);
	}

	/**
	 * Robolectric may load this class again in another sandbox of the same JVM, so the running
	 * server is marked in the system properties (JDK types only), where every copy finds it.
	 */
	public static synchronized void start() throws IOException {
		if (System.getProperties().containsKey("backend.reset"))
			return;
		load();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", new Backend());
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.getProperties().put("backend.reset", (Runnable) Backend::load);
		System.getProperties().put("backend.rows", (Function<String, String>) t -> {
			synchronized (Backend.class) {
				return db.get(t).toString();
			}
		});
	}

	/** Back to the seed, for tests that changed the state. */
	public static void reset() {
		((Runnable) System.getProperties().get("backend.reset")).run();
	}

	/** A stored table as a JSON array, e.g. "submissions", for tests to check what was sent. */
	@SuppressWarnings("unchecked")
	public static String rows(String table) {
		return ((Function<String, String>) System.getProperties().get("backend.rows")).apply(table);
	}

	static synchronized void load() {
		try (FileReader in = new FileReader("stubs/backend/seed.json", UTF_8)) {
			db = JsonParser.parseReader(in).getAsJsonObject();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		for (String t : "submissions suggestions reports feedback checkins codes tokens".split(" "))
			db.add(t, new JsonArray());
		// the seed says how many minutes ago each thing happened; stored rows keep the time in ms
		long now = System.currentTimeMillis();
		for (Map.Entry<String, JsonElement> t : db.entrySet())
			if (t.getValue().isJsonArray())
				for (JsonElement e : t.getValue().getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					if (o.has("ago"))
						o.addProperty("at", now - o.remove("ago").getAsLong() * 60000);
				}
		uploads = new HashMap<String, byte[]>();
		for (JsonObject p : where("places"))
			uploads.put(s(p, "photo"), placeholder(s(p, "photo")));
		for (JsonObject u : where("users"))
			uploads.put(s(u, "avatar"), placeholder(s(u, "avatar")));
		for (JsonObject ph : where("photos"))
			uploads.put(s(ph, "link"), placeholder(s(ph, "link")));
		// "none" means no picture
		uploads.remove("none");
		seq = 1000;
	}

	/** A plain PNG of one colour, picked from the name so the seeded pictures differ. */
	static byte[] placeholder(String name) {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 96; y++)
				img.setRGB(x, y, name.hashCode() | 0x404040);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "png", out);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Params p = new Params();
		String query = ex.getRequestURI().getRawQuery();
		for (String kv : ((query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
			int i = kv.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
		String path = ex.getRequestURI().getPath();
		synchronized (Backend.class) {
			if (path.equals("/api")) {
				JsonElement reply = api(p);
				// nothing to answer is a 204 with no body
				send(ex, reply == null ? 204 : 200, "application/json", reply == null ? null : new Gson().toJson(reply).getBytes(UTF_8));
			} else if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", uploads.get(path.substring(9)));
			} else if (PAGES.containsKey(path)) {
				send(ex, 200, "text/html; charset=utf-8", PAGES.get(path).getBytes(UTF_8));
			} else if (path.equals("/directions/xml")) {
				send(ex, 200, "application/xml; charset=utf-8", directions(p).getBytes(UTF_8));
			} else if (path.startsWith("/foursquare/")) {
				foursquare(ex, path.substring(11), p);
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
			}
		}
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null)
			ex.getResponseBody().write(body);
		ex.close();
	}

	/** One call of the app; null for a 204. */
	static JsonElement api(Params p) {
		String rq = p.get("rquest"), uid = p.get("uid"), pid = p.get("pid"), phid = p.get("phid"), rid = p.get("rid");
		if (rq.equals("user")) {
			return user(p);
		} else if (rq.equals("resetPassword")) {
			List<JsonObject> u = where("users", "email", p.get("email"));
			if (u.isEmpty())
				return status(0, 1);
			// no mail goes out from here: the new password is only stored
			u.get(0).addProperty("password", Long.toString(new Random().nextLong() & 0xffffffffL, 36));
			return status(1, 0);
		} else if (rq.equals("sendUserFeedback")) {
			store("feedback", p);
			return status(1, 0);
		} else if (rq.equals("getRecommendations")) {
			// a plain recommendation keeps to 2 km, as the app's header says; 0 means no limit
			double max = p.get("distance").isEmpty() ? 2 : Double.parseDouble(p.get("distance"));
			int price = p.get("price").isEmpty() ? 0 : Integer.parseInt(p.get("price"));
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject o : places(uid, p))
				if ((max == 0 || d(o, "distance") <= max) && (price == 0 || lowestPrice(o) <= price)
						&& fold(s(o, "purposes")).contains(fold(p.get("purpose")))
						&& fold(s(o, "occasions")).contains(fold(p.get("occasion")))
						&& fold(s(o, "cuisine")).contains(fold(p.get("cuisine"))))
					l.add(o);
			// score: the rating, less half a star for each km away
			l.sort(Comparator.comparingDouble((JsonObject o) -> d(o, "rating") - d(o, "distance") / 2).reversed());
			return array(l);
		} else if (rq.equals("getPlaces")) {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject o : places(uid, p))
				if (fold(s(o, "name") + " " + s(o, "address") + " " + s(o, "address_vi")).contains(fold(p.get("key"))))
					l.add(o);
			return array(l);
		} else if (rq.equals("getTopRated")) {
			List<JsonObject> l = places(uid, p);
			l.sort(Comparator.comparingDouble((JsonObject o) -> d(o, "rating")).reversed());
			return array(l);
		} else if (rq.equals("getNearby")) {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject o : places(uid, p))
				if (d(o, "distance") <= 5)
					l.add(o);
			l.sort(Comparator.comparingDouble((JsonObject o) -> d(o, "distance")));
			return array(l);
		} else if (rq.equals("getBookmarks") || rq.equals("getFavorites")) {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject o : places(uid, p))
				if (!where(rq.equals("getBookmarks") ? "bookmarks" : "loves", "uid", uid, "pid", s(o, "pID")).isEmpty())
					l.add(o);
			return array(l);
		} else if (rq.equals("getPlaceById")) {
			return place(uid, pid);
		} else if (rq.equals("getRandom")) {
			List<JsonObject> l = places(uid, p);
			return l.get(new Random().nextInt(l.size()));
		} else if (rq.equals("getMenu")) {
			return db.getAsJsonObject("menus").get(p.get("mID"));
		} else if (rq.equals("lovePlace") || rq.equals("bookmarkPlace")) {
			String t = rq.equals("lovePlace") ? "loves" : "bookmarks";
			if (where(t, "uid", uid, "pid", pid).isEmpty())
				add(t, "uid", uid, "pid", pid);
			return status(1, 0);
		} else if (rq.equals("unlovePlace") || rq.equals("unbookmarkPlace")) {
			remove(rq.equals("unlovePlace") ? "loves" : "bookmarks", "uid", uid, "pid", pid);
			return status(1, 0);
		} else if (rq.equals("suggestEdit")) {
			store("suggestions", p);
			return status(1, 0);
		} else if (rq.equals("submit")) {
			String photo = save(p.get("photo"));
			p.put("photo", photo == null ? "none" : photo);
			store("submissions", p);
			return status(1, 0);
		} else if (rq.equals("getReviews") || rq.equals("getPhotos")) {
			boolean reviews = rq.equals("getReviews");
			List<JsonObject> rows = where(reviews ? "reviews" : "photos", pid.isEmpty() ? "uID" : "pID", pid.isEmpty() ? uid : pid), l = new ArrayList<JsonObject>();
			rows.sort(Comparator.comparingLong((JsonObject o) -> -o.get("at").getAsLong()));
			for (JsonObject o : rows)
				l.add(reviews ? review(o, p.get("user")) : photo(o, p.get("user")));
			return array(l);
		} else if (rq.equals("addFeedback")) {
			add("reviews", "rID", String.valueOf(++seq), "uID", uid, "pID", pid, "rating", p.get("rating"), "review", p.get("review"));
			return status(1, 0);
		} else if (rq.equals("editFeedback")) {
			List<JsonObject> rows = where("reviews", "rID", rid);
			for (JsonObject r : rows) {
				r.addProperty("rating", p.get("rating"));
				r.addProperty("review", p.get("review"));
			}
			return status(rows.isEmpty() ? 0 : 1, 0);
		} else if (rq.equals("deleteFeedback")) {
			remove("reviews", "rID", rid);
			remove("upvotes", "rid", rid);
			return status(1, 0);
		} else if (rq.equals("upvoteReview") || rq.equals("likePhoto")) {
			boolean photo = rq.equals("likePhoto");
			String t = photo ? "photo_likes" : "upvotes", k = photo ? "phid" : "rid", id = photo ? phid : rid;
			// a deleted review or photo can't be liked
			if (where(photo ? "photos" : "reviews", photo ? "phID" : "rID", id).isEmpty())
				return status(0, 0);
			if (where(t, "uid", uid, k, id).isEmpty())
				add(t, "uid", uid, k, id);
			return status(1, 0);
		} else if (rq.equals("undoUpvote")) {
			remove("upvotes", "uid", uid, "rid", rid);
			return status(1, 0);
		} else if (rq.equals("unlikePhoto")) {
			remove("photo_likes", "uid", uid, "phid", phid);
			return status(1, 0);
		} else if (rq.equals("reportReview") || rq.equals("reportPhoto")) {
			store("reports", p);
			return status(1, 0);
		} else if (rq.equals("editCaptionPhoto")) {
			List<JsonObject> rows = where("photos", "phID", phid);
			for (JsonObject o : rows)
				o.addProperty("caption", p.get("caption"));
			return status(rows.isEmpty() ? 0 : 1, 0);
		} else if (rq.equals("deletePhoto")) {
			remove("photos", "phID", phid);
			remove("photo_likes", "phid", phid);
			return status(1, 0);
		} else if (rq.equals("getUser")) {
			List<JsonObject> u = where("users", "uID", uid);
			return u.isEmpty() ? null : user(u.get(0), p.get("user"));
		} else if (rq.equals("followUser")) {
			if (where("follows", "uid1", p.get("uid1"), "uid2", p.get("uid2")).isEmpty())
				add("follows", "uid1", p.get("uid1"), "uid2", p.get("uid2"));
			return status(1, 0);
		} else if (rq.equals("unfollowUser")) {
			remove("follows", "uid1", p.get("uid1"), "uid2", p.get("uid2"));
			return status(1, 0);
		} else if (rq.equals("getFollows")) {
			boolean followers = p.get("tag").equals("followers");
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject f : where("follows", followers ? "uid2" : "uid1", uid))
				l.add(user(where("users", "uID", s(f, followers ? "uid1" : "uid2")).get(0), p.get("user")));
			return array(l);
		} else if (rq.equals("searchUserByName")) {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject u : where("users"))
				if (fold(s(u, "name")).contains(fold(p.get("key"))))
					l.add(user(u, p.get("user")));
			return array(l);
		} else if (rq.equals("getFeaturedUsers")) {
			// the most followed users, leaving out the one asking
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject u : where("users"))
				if (!s(u, "uID").equals(p.get("user")))
					l.add(u);
			l.sort(Comparator.comparingInt((JsonObject u) -> -where("follows", "uid2", s(u, "uID")).size()));
			l.replaceAll(u -> user(u, p.get("user")));
			return array(l);
		} else if (rq.equals("getFacebookFriends")) {
			List<JsonObject> l = new ArrayList<JsonObject>();
			for (JsonObject u : where("users"))
				if (!s(u, "fbid").isEmpty() && ("," + p.get("fbids") + ",").contains("," + s(u, "fbid") + ","))
					l.add(user(u, uid));
			return array(l);
		} else if (rq.equals("getFeed")) {
			return feed(uid);
		}
		return null;
	}

	/** rquest=user: login, register, update, change_password; error codes are user_error1..6. */
	static JsonElement user(Params p) {
		String tag = p.get("tag");
		List<JsonObject> byEmail = where("users", "email", p.get("email"));
		JsonObject u;
		if (tag.equals("login")) {
			if (byEmail.isEmpty() || !s(byEmail.get(0), "password").equals(p.get("password")))
				return status(0, 1);
			u = byEmail.get(0);
		} else if (tag.equals("register")) {
			if (p.get("email").isEmpty() || p.get("password").isEmpty() || p.get("name").isEmpty())
				return status(0, 3);
			if (!p.get("email").contains("@"))
				return status(0, 5);
			if (!byEmail.isEmpty())
				return status(0, 2);
			String avatar = save(p.get("photo"));
			u = add("users", "uID", String.valueOf(++seq), "email", p.get("email"), "password", p.get("password"), "name", p.get("name"),
					"avatar", avatar == null ? "none" : avatar, "bday", p.get("birthday"), "country", p.get("country"),
					"purpose", p.get("purpose"), "bio", "");
		} else {
			List<JsonObject> byId = where("users", "uID", p.get("uid"));
			if (byId.isEmpty())
				return status(0, 6);
			u = byId.get(0);
			if (tag.equals("change_password")) {
				if (!s(u, "password").equals(p.get("password")))
					return status(0, 4);
				u.addProperty("password", p.get("newPassword"));
			} else {
				if (p.get("email").isEmpty() || p.get("name").isEmpty())
					return status(0, 3);
				if (!p.get("email").contains("@"))
					return status(0, 5);
				if (!byEmail.isEmpty() && byEmail.get(0) != u)
					return status(0, 2);
				String avatar = save(p.get("photo"));
				if (avatar != null)
					u.addProperty("avatar", avatar);
				for (String k : "email name country purpose bio".split(" "))
					u.addProperty(k, p.get(k));
				u.addProperty("bday", p.get("birthday"));
			}
		}
		JsonObject reply = status(1, 0), fields = new JsonObject();
		reply.addProperty("uid", s(u, "uID"));
		for (String k : "email name avatar bday country purpose bio".split(" "))
			fields.add(k, u.get(k));
		reply.add("user", fields);
		return reply;
	}

	/** What the users uid follows did, newest first; JSON null when uid follows nobody. */
	static JsonElement feed(String uid) {
		List<JsonObject> follows = where("follows", "uid1", uid), l = new ArrayList<JsonObject>();
		if (follows.isEmpty())
			return JsonNull.INSTANCE;
		for (JsonObject f : follows) {
			String a = s(f, "uid2");
			for (JsonObject o : where("loves", "uid", a))
				l.add(event(a, "favorite", o, "place", place(uid, s(o, "pid"))));
			for (JsonObject o : where("photos", "uID", a))
				l.add(event(a, "photo_post", o, "photo", photo(o, uid)));
			for (JsonObject o : where("photo_likes", "uid", a))
				l.add(event(a, "photo_like", o, "photo", photo(where("photos", "phID", s(o, "phid")).get(0), uid)));
			for (JsonObject o : where("reviews", "uID", a))
				l.add(event(a, "review_post", o, "review", review(o, uid)));
			for (JsonObject o : where("upvotes", "uid", a))
				l.add(event(a, "review_upvote", o, "review", review(where("reviews", "rID", s(o, "rid")).get(0), uid)));
			for (JsonObject o : where("follows", "uid1", a))
				l.add(event(a, "follow", o, "user", user(where("users", "uID", s(o, "uid2")).get(0), uid)));
		}
		l.sort(Comparator.comparingLong((JsonObject e) -> -Long.parseLong(s(e, "timestamp"))));
		// following someone who did nothing yet is an empty list, not "follows nobody"
		return l.isEmpty() ? new JsonArray() : array(l);
	}

	static JsonObject event(String actor, String type, JsonObject row, String key, JsonObject what) {
		JsonObject u = where("users", "uID", actor).get(0), e = new JsonObject();
		e.addProperty("uID", actor);
		e.addProperty("type", type);
		e.addProperty("username", s(u, "name"));
		e.addProperty("ava", s(u, "avatar"));
		e.addProperty("time", ago(row));
		e.addProperty("timestamp", s(row, "at"));
		e.add(key, what);
		return e;
	}

	/**
	 * Every place as the app reads it, for the asking uid: rating and count together with the
	 * stored reviews, the fav and bookmarked flags, and the distance in km from user_lat/user_lng
	 * (0 when no location was sent).
	 */
	static List<JsonObject> places(String uid, Params p) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonObject place : where("places")) {
			JsonObject o = place.deepCopy();
			String pid = s(o, "pID");
			double sum = d(o, "rating") * d(o, "rating_no"), n = d(o, "rating_no");
			for (JsonObject r : where("reviews", "pID", pid)) {
				sum += d(r, "rating");
				n++;
			}
			o.addProperty("rating", n == 0 ? 0 : Math.round(sum / n * 10) / 10.0);
			o.addProperty("rating_no", (int) n);
			o.addProperty("fav", String.valueOf(!where("loves", "uid", uid, "pid", pid).isEmpty()));
			o.addProperty("bookmarked", String.valueOf(!where("bookmarks", "uid", uid, "pid", pid).isEmpty()));
			o.addProperty("distance", p.get("user_lat").isEmpty() ? 0
					: Math.round(km(Double.parseDouble(p.get("user_lat")), Double.parseDouble(p.get("user_lng")), d(o, "lat"), d(o, "lng")) * 100) / 100.0);
			l.add(o);
		}
		return l;
	}

	static JsonObject place(String uid, String pid) {
		for (JsonObject o : places(uid, new Params()))
			if (s(o, "pID").equals(pid))
				return o;
		return null;
	}

	static JsonObject user(JsonObject u, String asker) {
		JsonObject o = new JsonObject();
		for (String k : "uID name country bio avatar".split(" "))
			o.add(k, u.get(k));
		o.addProperty("followed", String.valueOf(!where("follows", "uid1", asker, "uid2", s(u, "uID")).isEmpty()));
		return o;
	}

	static JsonObject review(JsonObject r, String asker) {
		JsonObject o = posted(r, "upvotes", "rid", s(r, "rID"), asker);
		for (String k : "rID uID pID review".split(" "))
			o.add(k, r.get(k));
		o.addProperty("rating", d(r, "rating"));
		return o;
	}

	static JsonObject photo(JsonObject ph, String asker) {
		JsonObject o = posted(ph, "photo_likes", "phid", s(ph, "phID"), asker);
		for (String k : "phID uID pID link caption".split(" "))
			o.add(k, ph.get(k));
		o.addProperty("uploaded_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ph.get("at").getAsLong())));
		return o;
	}

	/** What a review and a photo both carry: who posted it where, when, and its likes in table t by key k. */
	static JsonObject posted(JsonObject row, String t, String k, String id, String asker) {
		JsonObject o = new JsonObject(), u = where("users", "uID", s(row, "uID")).get(0);
		o.addProperty("username", s(u, "name"));
		o.addProperty("ava", s(u, "avatar"));
		o.addProperty("placename", s(where("places", "pID", s(row, "pID")).get(0), "name"));
		o.addProperty("time", ago(row));
		o.addProperty("likes", String.valueOf(where(t, k, id).size()));
		o.addProperty("hasLiked", String.valueOf(!where(t, "uid", asker, k, id).isEmpty()));
		return o;
	}

	/** "N unit(s) ago" in English words, which the app turns into Vietnamese itself. */
	static String ago(JsonObject row) {
		long s = Math.max(1, (System.currentTimeMillis() - row.get("at").getAsLong()) / 1000);
		String[] units = { "year", "month", "week", "day", "hour", "minute", "second" };
		long[] secs = { 31536000, 2592000, 604800, 86400, 3600, 60, 1 };
		int i = 0;
		while (s < secs[i])
			i++;
		return s / secs[i] + " " + units[i] + (s / secs[i] > 1 ? "s" : "") + " ago";
	}

	/** The rows of a table whose keys hold the given values (pairs of key, value). */
	static List<JsonObject> where(String table, String... kv) {
		List<JsonObject> l = new ArrayList<JsonObject>();
		for (JsonElement e : db.getAsJsonArray(table)) {
			boolean match = true;
			for (int i = 0; i < kv.length; i += 2)
				match &= s(e.getAsJsonObject(), kv[i]).equals(kv[i + 1]);
			if (match)
				l.add(e.getAsJsonObject());
		}
		return l;
	}

	static JsonObject add(String table, String... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			o.addProperty(kv[i], kv[i + 1]);
		o.addProperty("at", System.currentTimeMillis());
		db.getAsJsonArray(table).add(o);
		return o;
	}

	static void remove(String table, String... kv) {
		for (JsonObject o : where(table, kv))
			db.getAsJsonArray(table).remove(o);
	}

	/** Keeps all that was sent, for the calls whose data nothing reads back. */
	static void store(String table, Params p) {
		JsonObject o = add(table);
		for (Map.Entry<String, String> e : p.entrySet())
			o.addProperty(e.getKey(), e.getValue());
	}

	/** Stores a Base64 picture the app sent; null for "none". */
	static String save(String base64) {
		if (base64.isEmpty() || base64.equals("none"))
			return null;
		String name = (++seq) + ".jpg";
		uploads.put(name, Base64.getMimeDecoder().decode(base64));
		return name;
	}

	static JsonObject status(int success, int error) {
		JsonObject o = new JsonObject();
		o.addProperty("success", success);
		if (success == 0 && error > 0)
			o.addProperty("error", error);
		return o;
	}

	static JsonElement array(List<JsonObject> l) {
		if (l.isEmpty())
			return null;
		JsonArray a = new JsonArray();
		for (JsonObject o : l)
			a.add(o);
		return a;
	}

	static String s(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsString() : "";
	}

	static double d(JsonObject o, String k) {
		return o.get(k).getAsDouble();
	}

	/** Lower case without accents, so "pho" finds "Phở". */
	static String fold(String s) {
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replace('đ', 'd').replace('Đ', 'd').toLowerCase(Locale.US);
	}

	/** The low end of a price like "50.000 - 60.000", in thousands of dong as the app sends it. */
	static int lowestPrice(JsonObject place) {
		return Integer.parseInt(s(place, "price").split(" ")[0].replace(".", "")) / 1000;
	}

	static double km(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/**
	 * Foursquare: authenticate sends the browser back with a code, access_token trades the code
	 * for a token, and users/self and checkins/add answer for a known token only.
	 */
	static void foursquare(HttpExchange ex, String path, Params p) throws IOException {
		JsonObject reply = new JsonObject(), meta = new JsonObject(), response = new JsonObject();
		int code = 200;
		// Unlike Foursquare, which first asks the user to log in and allow the app, this stub
		// redirects at once with a new code.
		if (path.equals("/oauth2/authenticate")) {
			String c = "code" + (++seq);
			add("codes", "code", c);
			ex.getResponseHeaders().set("Location", p.get("redirect_uri") + "?code=" + c);
			send(ex, 302, "text/plain", null);
			return;
		} else if (path.equals("/oauth2/access_token")) {
			// Only the code is checked here. Foursquare also requires the client id, client
			// secret, grant type and redirect URI, which this stub ignores.
			if (where("codes", "code", p.get("code")).isEmpty()) {
				code = 400;
				reply.addProperty("error", "invalid_grant");
			} else {
				remove("codes", "code", p.get("code"));
				reply.addProperty("access_token", s(add("tokens", "token", "token" + (++seq)), "token"));
			}
		} else {
			if (where("tokens", "token", p.get("oauth_token")).isEmpty()) {
				code = 401;
				meta.addProperty("errorDetail", "OAuth token invalid or revoked.");
			} else if (path.equals("/v2/users/self")) {
				response.add("user", db.get("foursquare"));
			} else if (path.equals("/v2/checkins/add")) {
				// the app reads only meta
				add("checkins", "venueId", p.get("venueId"), "shout", p.get("shout"), "broadcast", p.get("broadcast"));
			}
			meta.addProperty("code", code);
			reply.add("meta", meta);
			// For checkins/add the response object stays empty here, whereas Foursquare returns
			// the new check-in in it.
			if (code == 200)
				reply.add("response", response);
		}
		send(ex, code, "application/json", reply.toString().getBytes(UTF_8));
	}

	/**
	 * Google Directions (XML): a route of three steps from origin to destination, first north or
	 * south halfway, then east or west, then the rest of the way; walking goes at 5 km/h, driving
	 * at 30 km/h. Only the steps, which is all the app reads.
	 */
	static String directions(Params p) {
		String[] o = p.get("origin").split(","), d = p.get("destination").split(",");
		// Origin and destination must be "lat,lng" here; an address or a missing value makes
		// parseDouble throw. Google Directions accepts addresses and reports a failed lookup in
		// its status instead.
		double lat1 = Double.parseDouble(o[0]), lng1 = Double.parseDouble(o[1]), lat2 = Double.parseDouble(d[0]), lng2 = Double.parseDouble(d[1]);
		double[][] pts = { { lat1, lng1 }, { (lat1 + lat2) / 2, lng1 }, { (lat1 + lat2) / 2, lng2 }, { lat2, lng2 } };
		boolean walking = p.get("mode").equals("walking"), vi = p.get("language").startsWith("vi");
		String[] words = vi ? new String[] { "Đi về hướng", "bắc", "nam", "Rẽ", "trái", "phải", "phút" }
				: new String[] { "Head", "north", "south", "Turn", "left", "right", "min" };
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DirectionsResponse>\n<status>OK</status>\n<route>\n<leg>\n");
		for (int i = 0; i < 3; i++) {
			double m = km(pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1]) * 1000;
			// left or right from the sign of the cross product of the two headings
			String html = i == 0 ? words[0] + " <b>" + (lat2 >= lat1 ? words[1] : words[2]) + "</b>"
					: words[3] + " <b>" + (cross(pts[i - 1], pts[i], pts[i + 1]) > 0 ? words[4] : words[5]) + "</b>";
			x.append("<step>\n").append(location("start_location", pts[i])).append(location("end_location", pts[i + 1]))
					.append("<polyline><points>").append(polyline(pts[i], pts[i + 1])).append("</points></polyline>\n")
					.append(measure("duration", m, walking, words[6]))
					.append("<html_instructions>").append(html.replace("<", "&lt;").replace(">", "&gt;")).append("</html_instructions>\n")
					.append(measure("distance", m, walking, words[6])).append("</step>\n");
		}
		return x.append("</leg>\n</route>\n</DirectionsResponse>\n").toString();
	}

	static double cross(double[] a, double[] b, double[] c) {
		return (b[1] - a[1]) * (c[0] - b[0]) - (b[0] - a[0]) * (c[1] - b[1]);
	}

	static String location(String tag, double[] pt) {
		return String.format(Locale.US, "<%s>\n<lat>%.7f</lat>\n<lng>%.7f</lng>\n</%s>\n", tag, pt[0], pt[1], tag);
	}

	/** A distance (m) or the time it takes, as value and text. */
	static String measure(String tag, double meters, boolean walking, String min) {
		long value = tag.equals("distance") ? Math.round(meters) : Math.round(meters / (walking ? 5000 / 3600.0 : 30000 / 3600.0));
		String text = tag.equals("distance") ? (value < 1000 ? value + " m" : String.format(Locale.US, "%.1f km", value / 1000.0))
				: Math.max(1, Math.round(value / 60.0)) + " " + min + (min.equals("min") && Math.round(value / 60.0) > 1 ? "s" : "");
		return "<" + tag + ">\n<value>" + value + "</value>\n<text>" + text + "</text>\n</" + tag + ">\n";
	}

	/** Google's encoded polyline of the points. */
	static String polyline(double[]... pts) {
		StringBuilder b = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] pt : pts) {
			long lat = Math.round(pt[0] * 1e5), lng = Math.round(pt[1] * 1e5);
			for (long v : new long[] { lat - lastLat, lng - lastLng }) {
				v = v < 0 ? ~(v << 1) : v << 1;
				while (v >= 0x20) {
					b.append((char) ((0x20 | (v & 0x1f)) + 63));
					v >>= 5;
				}
				b.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return b.toString();
	}

	static final Map<String, String> PAGES = Map.of(
			"/terms.html", page("Terms of Use", "By using Eateries you agree to post only your own reviews and photos, and to respect other users. Place details are given as they are and may change."),
			"/terms_vi.html", page("Điều khoản sử dụng", "Khi dùng Eateries, bạn đồng ý chỉ đăng nhận xét và ảnh của chính mình và tôn trọng người dùng khác. Thông tin quán ăn có thể thay đổi."),
			"/privacy.html", page("Privacy Policy", "Eateries keeps your email, name, profile and what you post to run the service. Your location is used only to find places near you and is not stored."),
			"/privacy_vi.html", page("Chính sách bảo mật", "Eateries lưu email, tên, hồ sơ và những gì bạn đăng để vận hành dịch vụ. Vị trí của bạn chỉ dùng để tìm quán gần bạn và không được lưu lại."));

	static String page(String title, String text) {
		return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
	}
}
