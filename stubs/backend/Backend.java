/*
 * Stand-in for the Fitrainer back-end server, which is outside code that cannot be had. A small
 * in-memory HTTP server on 127.0.0.1 that answers every path APIWrapper calls, in the shapes the
 * app's parsers read. Success: HTTP 200 {"result":{"code":200,"msg":"OK","data":...[,"total"][,"service"]}}.
 * Error: {"result":{"code":N,"msg":"readable text"}} with HTTP status N when N is 400..599, else 400.
 * The session is the connect.sid cookie; "me" (or "null") in a path is the session's user. The
 * read-only catalogues come from catalog.json beside this class. Uploaded files are kept in memory
 * and served at /files/{id}. Use new Backend(port).start() (port 0 = any free port) and stop(), or main.
 */
package backend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {

	interface Handler {
		Object handle(Req r) throws Exception;
	}

	static class ApiError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;

		ApiError(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	static class Part {
		String type;
		byte[] data;
	}

	static class Route {
		String method;
		String[] segs;
		boolean open;
		Handler handler;
	}

	static class Req {
		String method, base, me, sid, setCookie;
		String[] path;
		Map<String, String> vars = new HashMap<String, String>();
		Map<String, String> query = new HashMap<String, String>();
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, Part> files = new HashMap<String, Part>();
		JSONObject json = new JSONObject();
		JSONObject extra = new JSONObject();

		String v(String k) {
			return vars.get(k);
		}

		String q(String k) {
			String s = query.get(k);
			return s == null ? "" : s;
		}

		int i(String k) throws ApiError {
			try {
				return Integer.parseInt(vars.get(k));
			} catch (NumberFormatException e) {
				throw new ApiError(400, "Bad number in the path: " + vars.get(k));
			}
		}
	}

	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
	static final Map<String, String> LIST = Map.of("wtraining", "wts", "aerobic", "aes", "dietary", "dietaries");
	static final Map<String, String> BODY = Map.of("wtraining", "wt", "aerobic", "ae", "dietary", "dietary");
	static final Map<String, String> DOT = Map.of("wtraining", "wt", "aerobic", "ae", "dietary", "dietary");
	static final String[] PARTS = { "C", "B", "L", "S", "AB", "A" };
	static final String[] NUTRIENTS = { "calorie", "carbo", "protein", "fat", "sodium" };
	static final String PLACEHOLDER_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNYAAAAogCh3I2xzAAAAABJRU5ErkJggg==";
	static final long START = System.currentTimeMillis() / 1000;

	private final int port;
	private HttpServer server;
	private ExecutorService pool;
	private final Object lock = new Object();
	private final List<Route> routes = new ArrayList<Route>();
	private final SecureRandom random = new SecureRandom();
	private long seq;

	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, Part> files = new HashMap<String, Part>();
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>(), wtcats = new LinkedHashMap<String, JSONObject>(),
			aecats = new LinkedHashMap<String, JSONObject>(), foods = new LinkedHashMap<String, JSONObject>(), ptcats = new LinkedHashMap<String, JSONObject>(),
			days = new LinkedHashMap<String, JSONObject>(), physicals = new LinkedHashMap<String, JSONObject>(), pts = new LinkedHashMap<String, JSONObject>(),
			schedules = new LinkedHashMap<String, JSONObject>(), comments = new LinkedHashMap<String, JSONObject>(), likes = new LinkedHashMap<String, JSONObject>(),
			contacts = new LinkedHashMap<String, JSONObject>(), contents = new LinkedHashMap<String, JSONObject>(), devices = new LinkedHashMap<String, JSONObject>(),
			tprogs = new LinkedHashMap<String, JSONObject>();
	private JSONArray profs, ads, notices, faqs;

	public Backend(int port) throws IOException {
		this.port = port;
		InputStream in = Backend.class.getResourceAsStream("catalog.json");
		if (in == null)
			in = new FileInputStream("stubs/backend/catalog.json");
		try (InputStream s = in) {
			JSONObject c = new JSONObject(new String(s.readAllBytes(), StandardCharsets.UTF_8));
			profs = c.getJSONArray("profs");
			ads = c.getJSONArray("ads");
			notices = c.getJSONArray("notices");
			faqs = c.getJSONArray("faqs");
			for (Map.Entry<String, Map<String, JSONObject>> m : Map.of("wtcats", wtcats, "aecats", aecats, "foods", foods, "ptcats", ptcats).entrySet())
				for (JSONObject o : objs(c.getJSONArray(m.getKey())))
					m.getValue().put(o.getString("id"), o);
		} catch (JSONException e) {
			throw new IOException("Bad catalog.json: " + e.getMessage());
		}
		Part p = new Part();
		p.type = "image/png";
		p.data = Base64.getDecoder().decode(PLACEHOLDER_PNG);
		files.put("placeholder", p);
		routes();
	}

	/** Starts listening on 127.0.0.1 and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		pool = Executors.newCachedThreadPool();
		server.setExecutor(pool);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		int port = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("Backend listening on http://127.0.0.1:" + port + "/");
	}

	// ---------------------------------------------------------------- routing and transport

	private void routes() {
		route(true, "POST login", this::login);
		route(true, "GET logout", this::logout);
		route(true, "POST user", this::createUser);
		route(true, "GET findpassword", this::findPassword);
		route(true, "GET profs", r -> new JSONArray(profs.toString()));
		route(true, "GET notices", r -> new JSONArray(notices.toString()));
		route(true, "GET faqs", r -> new JSONArray(faqs.toString()));
		route(true, "GET ads", this::ads);
		route(false, "PUT user/location", this::updateLocation);
		route(false, "PUT user/delprofile", this::deleteProfileImage);
		route(false, "PUT user", this::updateUser);
		route(false, "GET user/:id", this::retrieveUser);
		route(false, "GET users/user", this::inviteSearch);
		route(false, "GET users/near", this::near);
		route(false, "GET users/near/:grade", this::near);
		route(false, "GET users/recommend", this::recommend);
		route(false, "POST device/android/:token", this::createDevice);
		route(false, "DELETE device/android/:token", r -> jo("token", r.v("token"), "removed", devices.remove(r.v("token")) != null));
		route(false, "GET wtcats", r -> catalog(r, wtcats, "wt"));
		route(false, "POST wtcat", r -> addCatalog(r, wtcats, "wt"));
		route(false, "GET aecats", r -> catalog(r, aecats, "ae"));
		route(false, "POST aecat", r -> addCatalog(r, aecats, "ae"));
		route(false, "GET foods", r -> catalog(r, foods, "food"));
		route(false, "POST food", r -> addCatalog(r, foods, "food"));
		route(false, "GET ptcats", r -> catalog(r, ptcats, "pt"));
		route(false, "POST ptcat", r -> addCatalog(r, ptcats, "pt"));
		route(false, "GET wtrainings/:uid/monthly/:y/:m", this::monthly);
		route(false, "GET aerobics/:uid/monthly/:y/:m", this::monthly);
		route(false, "GET wtrainings/:uid", this::allWeightTrainings);
		for (String kind : LIST.keySet()) {
			route(false, "GET " + kind + "/:uid/:y/:m/:d", this::dayGet);
			route(false, "POST " + kind + "/:uid/:y/:m/:d", this::dayPost);
			route(false, "PUT " + kind + "/:uid/:y/:m/:d/:idx", this::dayPut);
			route(false, "DELETE " + kind + "/:uid/:y/:m/:d/:idx", this::dayDelete);
		}
		route(false, "GET physical/:uid/:y/:m/:d", this::physicalGet);
		route(false, "POST physical/:uid/:y/:m/:d", this::physicalSave);
		route(false, "PUT physical/:uid/:y/:m/:d", this::physicalSave);
		route(false, "GET today/:uid/:y/:m/:d", this::today);
		route(false, "GET dots/:uid/:kind", this::dots);
		route(false, "GET chart/:uid", this::chart);
		route(false, "POST pt", this::createPT);
		route(false, "GET pts", this::searchPT);
		route(false, "GET pts/:type", this::searchPT);
		route(false, "PUT pt/activate/:id", this::acceptPT);
		route(false, "PUT pt/expire/:id", r -> ptOut(r, status(pt(r, null), "EXPIRED")));
		route(false, "PUT pt/info/:id", this::updatePT);
		route(false, "PUT pt/done/:id", this::donePT);
		route(false, "GET pt/:id", r -> ptOut(r, pt(r, null)));
		route(false, "DELETE pt/:id", r -> jo("id", pts.remove(pt(r, null).getString("id")).getString("id")));
		route(false, "POST schedule", this::createSchedule);
		route(false, "PUT schedule/:id", r -> schedOut(r, sched(r).put("sched", schedBody(r)).put("updated_at", now())));
		route(false, "DELETE schedule/:id", r -> jo("id", schedules.remove(sched(r).getString("id")).getString("id")));
		route(false, "GET schedules/:uid/daily/:y/:m/:d", this::schedulesDaily);
		route(false, "POST comment/:type/:id", this::createComment);
		route(false, "DELETE comment/:id", this::deleteComment);
		route(false, "GET comments/:type/:id", this::searchComments);
		route(false, "POST dailycomment/:uid/:y/:m/:d", r -> commentOut(r, addComment(r, "daily", target(r, r.v("uid")) + "/" + pathDate(r))));
		route(false, "DELETE dailycomment/:id", this::deleteComment);
		route(false, "GET dailycomments/:uid/:y/:m/:d", r -> commentList(r, "daily", target(r, r.v("uid")) + "/" + pathDate(r)));
		route(false, "POST like/:type/:id", this::createLike);
		route(false, "DELETE like/:type/:id", this::deleteLike);
		route(false, "GET likes/:type/:id", this::searchLikes);
		route(false, "GET contents", this::searchContents);
		route(false, "GET contents/user/:uid", this::searchContents);
		route(false, "POST content", this::createContent);
		route(false, "GET content/:id", this::retrieveContent);
		route(false, "PUT content/:id", this::updateContent);
		route(false, "DELETE content/:id", this::deleteContent);
		route(false, "POST contact/:id", this::createContact);
		route(false, "DELETE contact/:id", this::deleteContact);
		route(false, "GET contacts", this::searchContacts);
		route(false, "GET contacts/:id", this::searchContacts);
		route(false, "POST tprog", this::createTrainerProgram);
		route(false, "GET tprogs", this::searchTrainerPrograms);
	}

	private void route(boolean open, String spec, Handler h) {
		String[] p = spec.split(" ", 2);
		Route rt = new Route();
		rt.method = p[0];
		rt.segs = p[1].split("/");
		rt.open = open;
		rt.handler = h;
		routes.add(rt);
	}

	private void serve(HttpExchange ex) throws IOException {
		Req r = new Req();
		int status = 200;
		JSONObject result = new JSONObject();
		try {
			try {
				r.method = ex.getRequestMethod().toUpperCase(Locale.US);
				String host = ex.getRequestHeaders().getFirst("Host");
				r.base = "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort()) + "/";
				r.path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
				if (r.path.length == 2 && r.path[0].equals("files") && r.method.equals("GET")) {
					Part f;
					synchronized (lock) {
						f = files.get(r.path[1]);
					}
					if (f == null)
						throw new ApiError(404, "No such file.");
					send(ex, 200, f.type, f.data);
					return;
				}
				parseQuery(ex.getRequestURI().getRawQuery(), r.query);
				parseBody(ex, r);
				Object data;
				synchronized (lock) {
					data = dispatch(r, ex.getRequestHeaders().getFirst("Cookie"));
				}
				result = r.extra.put("code", 200).put("msg", "OK").put("data", data);
			} catch (ApiError e) {
				status = e.code >= 400 && e.code <= 599 ? e.code : 400;
				result = new JSONObject().put("code", e.code).put("msg", e.getMessage());
			} catch (JSONException | DateTimeException e) {
				status = 400;
				result = new JSONObject().put("code", 400).put("msg", "Bad request: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				result = new JSONObject().put("code", 500).put("msg", "Server error: " + e);
			}
			if (r.setCookie != null)
				ex.getResponseHeaders().add("Set-Cookie", r.setCookie);
			send(ex, status, "application/json; charset=utf-8", new JSONObject().put("result", result).toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private Object dispatch(Req r, String cookie) throws Exception {
		for (Route rt : routes) {
			if (!rt.method.equals(r.method) || rt.segs.length != r.path.length)
				continue;
			Map<String, String> vars = new HashMap<String, String>();
			boolean ok = true;
			for (int i = 0; i < rt.segs.length && ok; i++) {
				if (rt.segs[i].startsWith(":"))
					vars.put(rt.segs[i].substring(1), r.path[i]);
				else
					ok = rt.segs[i].equals(r.path[i]);
			}
			if (!ok)
				continue;
			r.vars = vars;
			Matcher m = Pattern.compile("(?:^|;)\\s*connect\\.sid=([^;]*)").matcher(cookie == null ? "" : cookie);
			r.sid = m.find() ? m.group(1).trim() : null;
			r.me = r.sid == null ? null : sessions.get(r.sid);
			if (!rt.open && r.me == null)
				throw new ApiError(403, "Your session has expired. Please log in again.");
			return rt.handler.handle(r);
		}
		throw new ApiError(404, "No such API: " + r.method + " /" + String.join("/", r.path));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** Query values come raw from the app (commas, UTF-8, emails), so bad escapes are kept as they are. */
	private static void parseQuery(String raw, Map<String, String> m) {
		if (raw == null)
			return;
		for (String kv : raw.split("&")) {
			int e = kv.indexOf('=');
			if (!kv.isEmpty())
				m.put(decode(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : decode(kv.substring(e + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static void parseBody(HttpExchange ex, Req r) throws IOException, JSONException {
		byte[] b = ex.getRequestBody().readAllBytes();
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		ct = ct == null ? "" : ct;
		Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(ct);
		if (ct.toLowerCase(Locale.US).startsWith("multipart/") && m.find()) {
			parseMultipart(b, m.group(1), r);
			return;
		}
		String s = new String(b, StandardCharsets.UTF_8).trim();
		if (s.startsWith("{"))
			r.json = strip(new JSONObject(s));
		else
			parseQuery(s, r.fields);
	}

	/** Standard multipart/form-data: text parts go to fields, parts with a filename to files. */
	private static void parseMultipart(byte[] b, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-')
				break;
			while (start < b.length && (b[start] == '\r' || b[start] == '\n'))
				start++;
			int next = indexOf(b, delim, start);
			if (next < 0)
				break;
			int end = next;
			if (end > start && b[end - 1] == '\n')
				end--;
			if (end > start && b[end - 1] == '\r')
				end--;
			int hdrEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (hdrEnd >= 0 && hdrEnd <= end) {
				String headers = new String(b, start, hdrEnd - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(b, Math.min(hdrEnd + 4, end), end);
				Matcher name = Pattern.compile("(?i)[;\\s]name=\"([^\"]*)\"").matcher(headers);
				Matcher type = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)").matcher(headers);
				if (name.find()) {
					if (Pattern.compile("(?i)filename=").matcher(headers).find()) {
						Part p = new Part();
						p.type = type.find() ? type.group(1).trim() : "application/octet-stream";
						p.data = data;
						r.files.put(name.group(1), p);
					} else
						r.fields.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] p, int from) {
		outer: for (int i = from; i <= b.length - p.length; i++) {
			for (int j = 0; j < p.length; j++)
				if (b[i + j] != p[j])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---------------------------------------------------------------- shared helpers

	private static String now() {
		return ISO.format(Instant.now());
	}

	private static Instant instant(String s) {
		try {
			return Instant.parse(s);
		} catch (Exception e) {
			return null;
		}
	}

	private static LocalDate localDay(String iso) {
		return instant(iso).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static JSONObject dateObj(LocalDate d, int hour) throws JSONException {
		return jo("year", d.getYear(), "month", d.getMonthValue(), "day", d.getDayOfMonth(), "full", ISO.format(d.atTime(hour, 0).toInstant(ZoneOffset.UTC)));
	}

	private static LocalDate pathDate(Req r) throws ApiError {
		return LocalDate.of(r.i("y"), r.i("m"), r.i("d"));
	}

	/** "Y,M,D" as sent in from= and to=. */
	private static LocalDate ymd(String s) throws ApiError {
		String[] p = s.split(",");
		try {
			return LocalDate.of(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()), Integer.parseInt(p[2].trim()));
		} catch (RuntimeException e) {
			throw new ApiError(400, "Bad date: " + s);
		}
	}

	private static boolean within(LocalDate d, LocalDate from, LocalDate to) {
		return !d.isBefore(from) && !d.isAfter(to);
	}

	private static int intq(Req r, String k, int def) {
		try {
			return Integer.parseInt(r.q(k));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static double dq(Req r, String k) {
		try {
			return Double.parseDouble(r.q(k));
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	private String newId() {
		return String.format("%08x%016x", START, ++seq);
	}

	private String token() {
		return String.format("%032x", new BigInteger(128, random));
	}

	private static String hash(String salt, String pw) throws Exception {
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest((salt + ":" + pw).getBytes(StandardCharsets.UTF_8))));
	}

	/** Key/value pairs to a JSONObject; null values are left out. */
	private static JSONObject jo(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] != null)
				o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	private static JSONObject copy(JSONObject o) throws JSONException {
		return o == null ? new JSONObject() : new JSONObject(o.toString());
	}

	private static String str(JSONObject o, String k) {
		return o == null || o.isNull(k) ? null : o.optString(k);
	}

	private static List<JSONObject> objs(JSONArray a) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i) != null)
				l.add(a.optJSONObject(i));
		return l;
	}

	/** JSON null means "absent" in the app's bodies (new JSONObject(Map) with null values). */
	private static JSONObject strip(JSONObject o) throws JSONException {
		JSONArray names = o.names();
		for (int i = 0; names != null && i < names.length(); i++) {
			Object v = o.get(names.getString(i));
			if (v == JSONObject.NULL)
				o.remove(names.getString(i));
			else if (v instanceof JSONObject)
				strip((JSONObject) v);
			else if (v instanceof JSONArray)
				for (JSONObject x : objs((JSONArray) v))
					strip(x);
		}
		return o;
	}

	/** A body field that is a JSON object, or JSON text in a multipart / form field. */
	private static JSONObject obj(Req r, String key) throws JSONException {
		Object o = r.json.opt(key);
		if (o instanceof JSONObject)
			return (JSONObject) o;
		String s = o instanceof String ? (String) o : r.fields.get(key);
		return s == null || s.trim().isEmpty() ? null : strip(new JSONObject(s));
	}

	private String saveFile(Part p) {
		String id = newId();
		files.put(id, p);
		return "files/" + id;
	}

	private void deleteFile(String path) {
		if (path != null && path.startsWith("files/"))
			files.remove(path.substring(6));
	}

	private static int count(Map<String, JSONObject> m, String type, String target) {
		int n = 0;
		for (JSONObject x : m.values())
			if (x.optString("type").equals(type) && x.optString("target").equals(target))
				n++;
		return n;
	}

	private JSONObject like(String me, String type, String target) {
		for (JSONObject l : likes.values())
			if (l.optString("type").equals(type) && l.optString("target").equals(target) && l.optString("uid").equals(me))
				return l;
		return null;
	}

	private static double distance(JSONObject loc, double lat, double lon) {
		if (loc == null || Double.isNaN(lat) || Double.isNaN(lon))
			return Double.MAX_VALUE;
		double la1 = Math.toRadians(lat), la2 = Math.toRadians(loc.optDouble("latitude")), dlo = Math.toRadians(loc.optDouble("longitude") - lon);
		double a = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- users and sessions

	private JSONObject user(String id) throws ApiError {
		JSONObject u = users.get(id);
		if (u == null)
			throw new ApiError(404, "No such user.");
		return u;
	}

	private static String uid(Req r, String id) {
		return id == null || id.equals("me") || id.equals("null") ? r.me : id;
	}

	private boolean isTrainer(String id) {
		return "TRAINER".equals(users.get(id).optJSONObject("user").optString("grade"));
	}

	private JSONObject ptBetween(String trainer, String user, String status) {
		for (JSONObject p : pts.values())
			if (p.optString("trainer").equals(trainer) && p.optString("user").equals(user) && (status == null || status.equals(p.optJSONObject("pt").optString("status"))))
				return p;
		return null;
	}

	private boolean canSee(String me, String uid) {
		return me.equals(uid) || ptBetween(me, uid, "ACTIVE") != null;
	}

	/** The user a {uid} path names: self, or a member the requester trains in an ACTIVE PT. */
	private String target(Req r, String id) throws ApiError {
		String uid = uid(r, id);
		user(uid);
		if (!canSee(r.me, uid))
			throw new ApiError(403, "You can see this member's records only during an active PT.");
		return uid;
	}

	private JSONObject byEmail(String email) {
		for (JSONObject u : users.values())
			if (u.optJSONObject("auth").optString("email").equalsIgnoreCase(email))
				return u;
		return null;
	}

	private void startSession(Req r, String uid, boolean remember) {
		String sid = token();
		sessions.put(sid, uid);
		r.me = uid;
		r.setCookie = "connect.sid=" + sid + "; Path=/; HttpOnly" + (remember ? "; Max-Age=2592000" : "");
	}

	private static JSONObject profile(Req r, JSONObject in) throws JSONException {
		JSONObject p = in.optJSONObject("profile");
		return p == null ? jo("img", "", "thumb", "") : jo("img", r.base + p.optString("img"), "thumb", r.base + p.optString("thumb"));
	}

	/** Owner summary: always carries dob and profile objects (OwnerType drops entries without them). */
	private JSONObject owner(Req r, String id) throws JSONException {
		JSONObject in = users.get(id).getJSONObject("user");
		return jo("id", id, "nick", in.optString("nick"), "grade", in.optString("grade"), "gender", in.optString("gender"), "dob", copy(in.optJSONObject("dob")),
				"profile", profile(r, in));
	}

	private JSONObject userDoc(Req r, JSONObject u, boolean email) throws JSONException {
		String id = u.getString("id");
		JSONObject in = u.getJSONObject("user"), user = new JSONObject();
		for (String k : new String[] { "nick", "grade", "gender", "place", "intro" })
			if (str(in, k) != null)
				user.put(k, in.getString(k));
		JSONArray ps = new JSONArray(), ids = in.optJSONArray("profs");
		for (int i = 0; ids != null && i < ids.length(); i++)
			for (JSONObject p : objs(profs))
				if (p.optString("id").equals(ids.optString(i)))
					ps.put(copy(p));
		user.put("ilike", like(r.me, "user", id) != null).put("profile", profile(r, in)).put("phy", copy(in.optJSONObject("phy"))).put("profs", ps);
		if (in.has("dob"))
			user.put("dob", copy(in.getJSONObject("dob")));
		JSONObject o = jo("id", id, "created_at", u.getString("created_at"), "updated_at", u.getString("updated_at"), "cnt", jo("like", count(likes, "user", id), "favorite", 0),
				"__location", u.optJSONObject("__location"), "user", user);
		if (email)
			o.put("auth", jo("email", u.getJSONObject("auth").getString("email")));
		return o;
	}

	private Object login(Req r) throws Exception {
		JSONObject u = null;
		if ("facebook".equals(str(r.json, "strategy"))) {
			String t = str(r.json, "access_token");
			for (JSONObject x : users.values())
				if (t != null && t.equals(str(x.getJSONObject("auth"), "fbat")))
					u = x;
			if (u == null)
				throw new ApiError(100, "This Facebook account has not signed up yet.");
		} else {
			u = byEmail(str(r.json, "user"));
			if (u == null)
				throw new ApiError(100, "This email has not signed up yet.");
			JSONObject auth = u.getJSONObject("auth");
			if (!hash(auth.getString("salt"), String.valueOf(str(r.json, "pw"))).equals(auth.getString("pw")))
				throw new ApiError(101, "The password is wrong.");
		}
		startSession(r, u.getString("id"), r.json.optBoolean("rememberme"));
		return userDoc(r, u, true);
	}

	private Object logout(Req r) throws Exception {
		if (r.sid != null)
			sessions.remove(r.sid);
		r.setCookie = "connect.sid=; Path=/; Max-Age=0";
		return new JSONObject();
	}

	private Object createUser(Req r) throws Exception {
		JSONObject auth = r.json.optJSONObject("auth");
		String email = str(auth, "email"), pw = str(auth, "pw");
		if (email == null || !email.contains("@") || pw == null || pw.isEmpty())
			throw new ApiError(400, "Enter an email address and a password.");
		if (byEmail(email) != null)
			throw new ApiError(103, "This email is already signed up.");
		String id = newId(), salt = token();
		JSONObject u = jo("id", id, "created_at", now(), "updated_at", now(), "tel", str(r.json, "tel"),
				"auth", jo("email", email, "salt", salt, "pw", hash(salt, pw), "fbat", str(auth, "fbat")),
				"user", jo("nick", "", "grade", "USER", "gender", "", "phy", new JSONObject(), "profs", new JSONArray()));
		users.put(id, u);
		startSession(r, id, false);
		return userDoc(r, u, true);
	}

	private Object findPassword(Req r) throws Exception {
		if (byEmail(r.q("email")) == null)
			throw new ApiError(404, "No account uses this email.");
		System.out.println("Backend: password reset asked for " + r.q("email"));
		return jo("email", r.q("email"));
	}

	private Object retrieveUser(Req r) throws Exception {
		String id = uid(r, r.v("id"));
		return userDoc(r, user(id), id.equals(r.me));
	}

	private Object updateUser(Req r) throws Exception {
		JSONObject u = users.get(r.me), in = u.getJSONObject("user"), b = obj(r, "user");
		if (b == null)
			throw new ApiError(400, "The user field is missing.");
		for (String k : new String[] { "grade", "gender", "nick", "place", "intro" })
			if (str(b, k) != null)
				in.put(k, b.getString(k));
		JSONObject dob = b.optJSONObject("dob");
		if (dob != null)
			in.put("dob", dateObj(LocalDate.of(dob.getInt("year"), dob.getInt("month"), dob.getInt("day")), 0));
		if (b.optJSONArray("profs") != null)
			in.put("profs", b.getJSONArray("profs"));
		JSONObject phy = b.optJSONObject("phy"), old = in.optJSONObject("phy");
		for (int i = 0; phy != null && phy.names() != null && i < phy.names().length(); i++)
			old.put(phy.names().getString(i), phy.get(phy.names().getString(i)));
		Part f = r.files.get("profile");
		if (f != null) {
			JSONObject p = in.optJSONObject("profile");
			if (p != null)
				deleteFile(p.optString("img"));
			String path = saveFile(f);
			in.put("profile", jo("img", path, "thumb", path));
		}
		u.put("updated_at", now());
		return userDoc(r, u, true);
	}

	private Object deleteProfileImage(Req r) throws Exception {
		JSONObject u = users.get(r.me), p = (JSONObject) u.getJSONObject("user").remove("profile");
		if (p != null)
			deleteFile(p.optString("img"));
		u.put("updated_at", now());
		return userDoc(r, u, true);
	}

	private Object updateLocation(Req r) throws Exception {
		JSONObject loc = obj(r, "__location");
		if (loc == null)
			throw new ApiError(400, "The location is missing.");
		users.get(r.me).put("__location", jo("latitude", loc.optDouble("latitude"), "longitude", loc.optDouble("longitude")));
		return new JSONObject();
	}

	/** users/near and users/recommend also record the requester's own position (nothing else sends it). */
	private void recordLocation(Req r, double lat, double lon) throws JSONException {
		if (!Double.isNaN(lat) && !Double.isNaN(lon))
			users.get(r.me).put("__location", jo("latitude", lat, "longitude", lon));
	}

	private Object inviteSearch(Req r) throws Exception {
		String w = r.q("w").trim().toLowerCase(Locale.US);
		JSONArray out = new JSONArray();
		for (JSONObject u : users.values()) {
			JSONObject in = u.getJSONObject("user");
			String id = u.getString("id");
			if (w.isEmpty() || id.equals(r.me) || !"USER".equals(in.optString("grade")) || !in.has("dob"))
				continue;
			if (!u.getJSONObject("auth").optString("email").toLowerCase(Locale.US).contains(w) && !in.optString("nick").toLowerCase(Locale.US).contains(w))
				continue;
			JSONObject doc = userDoc(r, u, true), p = ptBetween(r.me, id, "ACTIVE");
			p = p != null ? p : ptBetween(r.me, id, "PENDING");
			if (p != null)
				doc.getJSONObject("user").put("pt_status", p.getJSONObject("pt").getString("status"));
			out.put(doc);
		}
		if (out.length() == 0)
			throw new ApiError(404, "No member was found.");
		return out;
	}

	private Object near(Req r) throws Exception {
		double lat = dq(r, "lat"), lon = dq(r, "lon"), radius = dq(r, "radius");
		recordLocation(r, lat, lon);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject u : users.values()) {
			JSONObject loc = u.optJSONObject("__location");
			if (u.getString("id").equals(r.me) || loc == null || (!Double.isNaN(radius) && distance(loc, lat, lon) > radius))
				continue;
			if (r.v("grade") == null || r.v("grade").equalsIgnoreCase(u.getJSONObject("user").optString("grade")))
				l.add(u);
		}
		l.sort(Comparator.comparingDouble(u -> distance(u.optJSONObject("__location"), lat, lon)));
		JSONArray out = new JSONArray();
		for (JSONObject u : l)
			out.put(userDoc(r, u, false));
		return out;
	}

	private Set<String> list(Req r, String k) {
		if (!r.query.containsKey(k))
			return null;
		Set<String> s = new HashSet<String>();
		for (String x : r.q(k).split(","))
			if (!x.trim().isEmpty())
				s.add(x.trim().toLowerCase(Locale.US));
		return s;
	}

	private static int age(JSONObject in) {
		JSONObject dob = in.optJSONObject("dob");
		return dob == null ? -1 : Period.between(LocalDate.of(dob.optInt("year"), dob.optInt("month"), dob.optInt("day")), LocalDate.now()).getYears();
	}

	private Object recommend(Req r) throws Exception {
		JSONObject me = users.get(r.me).getJSONObject("user");
		JSONArray mine = me.optJSONArray("profs");
		if (mine == null || mine.length() == 0)
			throw new ApiError(405, "Enter your interests or majors in your profile first.");
		double lat = dq(r, "lat"), lon = dq(r, "lon");
		recordLocation(r, lat, lon);
		Set<String> genders = list(r, "gender"), ages = list(r, "age"), myProfs = new HashSet<String>();
		for (int i = 0; i < mine.length(); i++)
			myProfs.add(mine.getString(i));
		String want = "TRAINER".equals(me.optString("grade")) ? "USER" : "TRAINER";
		Map<JSONObject, Integer> shared = new HashMap<JSONObject, Integer>();
		for (JSONObject u : users.values()) {
			JSONObject in = u.getJSONObject("user");
			int age = age(in);
			if (u.getString("id").equals(r.me) || !want.equals(in.optString("grade")))
				continue;
			if (genders != null && !genders.contains(in.optString("gender").toLowerCase(Locale.US)))
				continue;
			if (ages != null && (age < 10 || !ages.contains(String.valueOf(Math.min(age / 10, 5) * 10))))
				continue;
			int n = 0;
			JSONArray ps = in.optJSONArray("profs");
			for (int i = 0; ps != null && i < ps.length(); i++)
				if (myProfs.contains(ps.getString(i)))
					n++;
			shared.put(u, n);
		}
		List<JSONObject> l = new ArrayList<JSONObject>(shared.keySet());
		l.sort(Comparator.comparing((JSONObject u) -> -shared.get(u)).thenComparingDouble(u -> distance(u.optJSONObject("__location"), lat, lon)));
		r.extra.put("total", l.size());
		JSONArray out = new JSONArray();
		int skip = Math.max(0, intq(r, "skip", 0)), limit = intq(r, "limit", l.size());
		for (int i = skip; i < l.size() && i < skip + limit; i++)
			out.put(userDoc(r, l.get(i), false));
		return out;
	}

	private Object createDevice(Req r) throws Exception {
		String t = r.v("token");
		if (!t.isEmpty() && !t.equals("null"))
			devices.put(t, jo("token", t, "platform", "android", "uid", r.me, "notice", r.json.optBoolean("notice")));
		return jo("token", t);
	}

	private Object ads(Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject a : objs(ads)) {
			JSONObject c = copy(a), b = c.getJSONObject("ad").getJSONObject("banner");
			if (!b.optString("img").startsWith("http"))
				b.put("img", r.base + b.optString("img"));
			out.put(c);
		}
		return out;
	}

	// ---------------------------------------------------------------- catalogues (built-in + own)

	/** Built-in entries plus the requester's own, name containing w, sorted by name; 404 when none. */
	private Object catalog(Req r, Map<String, JSONObject> m, String inner) throws Exception {
		String w = r.q("w").trim().toLowerCase(Locale.US);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : m.values()) {
			JSONObject in = c.getJSONObject(inner);
			if ((!in.has("own") || in.optString("own").equals(r.me)) && in.optString("name").toLowerCase(Locale.US).contains(w))
				l.add(c);
		}
		l.sort(Comparator.comparing((JSONObject c) -> c.optJSONObject(inner).optString("name")));
		if ("desc".equals(r.q("order")))
			Collections.reverse(l);
		if (l.isEmpty())
			throw new ApiError(404, "Nothing was found.");
		JSONArray out = new JSONArray();
		for (JSONObject c : l)
			out.put(copy(c));
		return out;
	}

	private Object addCatalog(Req r, Map<String, JSONObject> m, String inner) throws Exception {
		JSONObject in = r.json.optJSONObject(inner);
		if (in == null || str(in, "name") == null || str(in, "name").trim().isEmpty())
			throw new ApiError(400, "Enter a name.");
		JSONObject c = jo("id", newId(), inner, copy(in).put("own", r.me));
		m.put(c.getString("id"), c);
		return copy(c);
	}

	private JSONObject wtCat(String id) throws JSONException {
		JSONObject c = wtcats.get(id), wt = c == null ? new JSONObject() : c.getJSONObject("wt");
		return jo("id", id, "part", wt.optString("part"), "name", wt.optString("name"));
	}

	private JSONObject aeCat(String id) throws JSONException {
		JSONObject c = aecats.get(id), ae = c == null ? new JSONObject() : c.getJSONObject("ae");
		return jo("id", id, "name", ae.optString("name"), "calorie", copy(ae.optJSONObject("calorie")));
	}

	private JSONObject ptCat(String id) throws JSONException {
		JSONObject c = ptcats.get(id);
		return jo("id", id, "name", c == null ? "" : c.getJSONObject("pt").optString("name"));
	}

	/** The food with its nutrients scaled to the entry: value * intake / cap.val. */
	private JSONObject foodOut(String id, double intake) throws JSONException {
		JSONObject f = foods.get(id);
		if (f == null)
			return jo("id", id, "name", "");
		JSONObject o = copy(f.getJSONObject("food"));
		o.remove("own");
		double cap = o.optJSONObject("cap") == null ? 1 : o.getJSONObject("cap").optDouble("val", 1);
		double k = intake / (cap > 0 ? cap : 1);
		for (String n : NUTRIENTS)
			if (o.has(n))
				o.put(n, o.optDouble(n, 0) * k);
		return o.put("id", id);
	}

	// ---------------------------------------------------------------- day records (wtraining, aerobic, dietary)

	private String dayKey(Req r) throws ApiError {
		return r.path[0] + "/" + target(r, r.v("uid")) + "/" + pathDate(r);
	}

	private List<JSONObject> userDays(String kind, String uid) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject d : days.values())
			if (d.optString("kind").equals(kind) && d.optString("uid").equals(uid) && d.optJSONArray(LIST.get(kind)).length() > 0)
				l.add(d);
		l.sort(Comparator.comparing((JSONObject d) -> LocalDate.parse(d.optString("day"))));
		return l;
	}

	private JSONObject entryOut(String kind, JSONObject e) throws JSONException {
		JSONObject o = copy(e);
		if (kind.equals("wtraining")) {
			if (e.has("tp"))
				o.put("tp", tpOut(e.getJSONObject("tp")));
			else if (!e.has("slack"))
				o.put("cat", wtCat(e.optString("cat")));
		} else if (kind.equals("aerobic")) {
			JSONObject def = o.optJSONObject("def");
			if (def != null)
				def.put("cat", aeCat(def.optString("cat"))).put("unit", def.optString("unit"));
		} else if (e.has("food"))
			o.put("food", foodOut(e.optString("food"), e.optDouble("intake", 0)));
		return o;
	}

	private JSONObject tpOut(JSONObject tp) throws JSONException {
		JSONObject prog = tprogs.get(tp.optString("id"));
		JSONArray progs = new JSONArray();
		for (JSONObject p : objs(tp.optJSONArray("progs")))
			progs.put(jo("cat", wtCat(p.optString("cat")), "weight", p.optDouble("weight", 0), "times", p.optInt("times")));
		return jo("id", tp.optString("id"), "name", prog == null ? "" : prog.getJSONObject("tp").optString("name"), "sets", tp.optInt("sets"), "progs", progs);
	}

	private JSONObject dayOut(Req r, JSONObject doc) throws JSONException {
		String kind = doc.getString("kind");
		JSONArray a = new JSONArray();
		for (JSONObject e : objs(doc.getJSONArray(LIST.get(kind))))
			a.put(entryOut(kind, e));
		return jo("id", doc.getString("id"), "created_at", doc.getString("created_at"), "updated_at", doc.getString("updated_at"),
				"date", dateObj(LocalDate.parse(doc.getString("day")), 12), "own", jo("USER", owner(r, doc.getString("uid"))), LIST.get(kind), a);
	}

	private List<JSONObject> bodyEntries(Req r) throws ApiError {
		Object o = r.json.opt(BODY.get(r.path[0]));
		if (o instanceof JSONArray)
			return objs((JSONArray) o);
		if (o instanceof JSONObject)
			return List.of((JSONObject) o);
		throw new ApiError(400, "The record is missing from the request.");
	}

	private Object dayGet(Req r) throws Exception {
		JSONObject doc = days.get(dayKey(r));
		if (doc == null)
			throw new ApiError(404, "There are no records for this day.");
		return dayOut(r, doc);
	}

	private Object dayPost(Req r) throws Exception {
		String key = dayKey(r), kind = r.path[0];
		List<JSONObject> es = bodyEntries(r);
		JSONObject doc = days.get(key);
		if (doc == null) {
			String[] k = key.split("/");
			doc = jo("id", newId(), "kind", kind, "uid", k[1], "day", k[2], "created_at", now(), "updated_at", now(), LIST.get(kind), new JSONArray());
			days.put(key, doc);
		}
		for (JSONObject e : es)
			doc.getJSONArray(LIST.get(kind)).put(e.put("idx", newId()));
		doc.put("updated_at", now());
		return dayOut(r, doc);
	}

	private int entryIndex(JSONObject doc, Req r) throws ApiError {
		JSONArray a = doc == null ? null : doc.optJSONArray(LIST.get(r.path[0]));
		for (int i = 0; a != null && i < a.length(); i++)
			if (a.optJSONObject(i).optString("idx").equals(r.v("idx")))
				return i;
		throw new ApiError(404, "No such record.");
	}

	private Object dayPut(Req r) throws Exception {
		JSONObject doc = days.get(dayKey(r));
		int i = entryIndex(doc, r);
		JSONArray a = doc.getJSONArray(LIST.get(r.path[0]));
		JSONObject e = bodyEntries(r).get(0);
		if (r.path[0].equals("dietary") && !e.has("cat"))
			e.put("cat", a.getJSONObject(i).optString("cat"));
		a.put(i, e.put("idx", r.v("idx")));
		doc.put("updated_at", now());
		return dayOut(r, doc);
	}

	private Object dayDelete(Req r) throws Exception {
		JSONObject doc = days.get(dayKey(r));
		int i = entryIndex(doc, r);
		doc.getJSONArray(LIST.get(r.path[0])).remove(i);
		doc.put("updated_at", now());
		return dayOut(r, doc);
	}

	private Object allWeightTrainings(Req r) throws Exception {
		List<JSONObject> l = userDays("wtraining", target(r, r.v("uid")));
		Collections.reverse(l);
		JSONArray out = new JSONArray();
		for (JSONObject d : l)
			out.put(dayOut(r, d));
		return out;
	}

	/** Part codes of a weight entry; a trainer-program entry gives T, or its exercises' parts. */
	private Set<String> parts(JSONObject e, boolean programAsT) {
		Set<String> s = new LinkedHashSet<String>();
		if (e.has("slack"))
			s.add(e.optJSONObject("slack").optString("part"));
		else if (e.has("tp") && programAsT)
			s.add("T");
		else if (e.has("tp"))
			for (JSONObject p : objs(e.optJSONObject("tp").optJSONArray("progs")))
				s.add(wtcats.containsKey(p.optString("cat")) ? wtcats.get(p.optString("cat")).optJSONObject("wt").optString("part") : "");
		else
			s.add(wtcats.containsKey(e.optString("cat")) ? wtcats.get(e.optString("cat")).optJSONObject("wt").optString("part") : "");
		s.remove("");
		return s;
	}

	/** {calorie, minutes, km} of a day's aerobic entries; names collects the exercise names. */
	private double[] aeTotals(List<JSONObject> es, Set<String> names) {
		double[] t = new double[3];
		for (JSONObject e : es) {
			JSONObject def = e.optJSONObject("def"), slack = e.optJSONObject("slack");
			if (def != null) {
				t[0] += def.optDouble("calorie", 0);
				t["D".equals(def.optString("unit")) ? 2 : 1] += def.optDouble("amount", 0);
				JSONObject c = aecats.get(def.optString("cat"));
				if (names != null && c != null)
					names.add(c.optJSONObject("ae").optString("name"));
			} else if (slack != null)
				t[0] += slack.optDouble("calorie", 0);
		}
		return t;
	}

	private double dietCalorie(List<JSONObject> es, Set<String> names) throws JSONException {
		double cal = 0;
		for (JSONObject e : es) {
			if (e.has("food")) {
				JSONObject f = foodOut(e.optString("food"), e.optDouble("intake", 0));
				cal += f.optDouble("calorie", 0);
				if (names != null && !f.optString("name").isEmpty())
					names.add(f.optString("name"));
			} else if (e.optJSONObject("slack") != null)
				cal += e.optJSONObject("slack").optDouble("calorie", 0);
		}
		return cal;
	}

	private Object monthly(Req r) throws Exception {
		String kind = r.path[0].equals("wtrainings") ? "wtraining" : "aerobic";
		String uid = target(r, r.v("uid"));
		int y = r.i("y"), m = r.i("m");
		JSONArray out = new JSONArray();
		for (JSONObject doc : userDays(kind, uid)) {
			LocalDate d = LocalDate.parse(doc.getString("day"));
			List<JSONObject> es = objs(doc.getJSONArray(LIST.get(kind)));
			if (d.getYear() != y || d.getMonthValue() != m)
				continue;
			JSONObject sum = new JSONObject();
			if (kind.equals("wtraining")) {
				for (String p : PARTS)
					sum.put(p, false);
				for (JSONObject e : es)
					for (String p : parts(e, false))
						sum.put(p, true);
			} else {
				double[] t = aeTotals(es, null);
				sum = jo("calories", Math.round(t[0]), "mins", Math.round(t[1]), "kms", t[2]);
			}
			out.put(jo("date", dateObj(d, 12), "summary", sum));
		}
		r.extra.put("service", kind);
		return out;
	}

	// ---------------------------------------------------------------- physical, today, dots, chart

	private Object physicalGet(Req r) throws Exception {
		JSONObject p = physicals.get(target(r, r.v("uid")) + "/" + pathDate(r));
		if (p == null)
			throw new ApiError(404, "There is no body record for this day.");
		return physicalOut(p);
	}

	/** POST and PUT both store the day's record (replacing it when it exists). */
	private Object physicalSave(Req r) throws Exception {
		String uid = target(r, r.v("uid"));
		LocalDate d = pathDate(r);
		JSONObject phy = r.json.optJSONObject("phy"), p = physicals.get(uid + "/" + d);
		if (phy == null)
			throw new ApiError(400, "The body record is missing.");
		if (p == null)
			physicals.put(uid + "/" + d, p = jo("id", newId(), "uid", uid, "day", d.toString(), "created_at", now()));
		p.put("phy", phy).put("updated_at", now());
		return physicalOut(p);
	}

	private static JSONObject physicalOut(JSONObject p) throws JSONException {
		return jo("id", p.getString("id"), "created_at", p.getString("created_at"), "updated_at", p.getString("updated_at"),
				"date", dateObj(LocalDate.parse(p.getString("day")), 12), "phy", copy(p.getJSONObject("phy")));
	}

	/** The latest body record on or before d, else the profile's phy. */
	private JSONObject phyAsOf(String uid, LocalDate d) throws JSONException {
		JSONObject best = null;
		for (JSONObject p : physicals.values()) {
			LocalDate x = LocalDate.parse(p.optString("day"));
			if (p.optString("uid").equals(uid) && !x.isAfter(d) && (best == null || x.isAfter(LocalDate.parse(best.optString("day")))))
				best = p;
		}
		return copy(best != null ? best.getJSONObject("phy") : users.get(uid).getJSONObject("user").optJSONObject("phy"));
	}

	private List<JSONObject> entries(String kind, String uid, LocalDate d) {
		JSONObject doc = days.get(kind + "/" + uid + "/" + d);
		return doc == null ? new ArrayList<JSONObject>() : objs(doc.optJSONArray(LIST.get(kind)));
	}

	private Object today(Req r) throws Exception {
		String uid = target(r, r.v("uid"));
		LocalDate d = pathDate(r);
		JSONObject t = jo("user", owner(r, uid));
		JSONObject p = null;
		if (!uid.equals(r.me))
			p = ptBetween(r.me, uid, "ACTIVE");
		else
			for (JSONObject x : pts.values())
				if (x.optString("user").equals(uid) && "ACTIVE".equals(x.getJSONObject("pt").optString("status")))
					p = x;
		if (p != null)
			t.put("pt", ptOut(r, p).getJSONObject("pt").put("id", p.getString("id")).put("trainer", owner(r, p.getString("trainer")))
					.put("user", owner(r, p.getString("user"))));
		List<JSONObject> wts = entries("wtraining", uid, d), aes = entries("aerobic", uid, d), diets = entries("dietary", uid, d);
		if (!wts.isEmpty()) {
			JSONObject wt = new JSONObject();
			for (JSONObject e : wts)
				for (String part : parts(e, true))
					wt.put(part, true);
			t.put("wt", wt);
		}
		if (!aes.isEmpty()) {
			Set<String> names = new LinkedHashSet<String>();
			double[] a = aeTotals(aes, names);
			t.put("ae", jo("calorie", Math.round(a[0]), "mins", Math.round(a[1]), "exes", new JSONArray(names)));
		}
		if (!diets.isEmpty()) {
			Set<String> names = new LinkedHashSet<String>();
			t.put("dietary", jo("calorie", Math.round(dietCalorie(diets, names)), "foods", new JSONArray(names)));
		}
		JSONObject phy = phyAsOf(uid, d);
		if (phy.length() > 0)
			t.put("phy", phy);
		return jo("today", t);
	}

	private static JSONObject day(TreeMap<LocalDate, JSONObject> m, LocalDate d) {
		return m.computeIfAbsent(d, k -> new JSONObject());
	}

	private Object dots(Req r) throws Exception {
		String uid = target(r, r.v("uid"));
		LocalDate from = ymd(r.q("from")), to = ymd(r.q("to"));
		TreeMap<LocalDate, JSONObject> m = new TreeMap<LocalDate, JSONObject>();
		if (r.v("kind").equals("schedule")) {
			for (JSONObject s : schedules.values()) {
				LocalDate d = localDay(s.getJSONObject("sched").getString("from"));
				if (s.optString("uid").equals(uid) && within(d, from, to))
					day(m, d).put("schedule", true);
			}
		} else if (r.v("kind").equals("today")) {
			for (String kind : LIST.keySet())
				for (JSONObject doc : userDays(kind, uid)) {
					LocalDate d = LocalDate.parse(doc.getString("day"));
					if (within(d, from, to))
						day(m, d).put(DOT.get(kind), true);
				}
		} else
			throw new ApiError(404, "No such API: dots " + r.v("kind"));
		JSONArray out = new JSONArray();
		for (Map.Entry<LocalDate, JSONObject> e : m.entrySet())
			out.put(e.getValue().put("date", dateObj(e.getKey(), 12)));
		return jo("dots", out);
	}

	private Object chart(Req r) throws Exception {
		String uid = target(r, r.v("uid"));
		LocalDate from = ymd(r.q("from")), to = ymd(r.q("to"));
		TreeMap<LocalDate, JSONObject> m = new TreeMap<LocalDate, JSONObject>();
		for (JSONObject p : physicals.values()) {
			LocalDate d = LocalDate.parse(p.getString("day"));
			if (p.optString("uid").equals(uid) && within(d, from, to))
				day(m, d).put("phy", copy(p.getJSONObject("phy")));
		}
		for (String kind : LIST.keySet())
			for (JSONObject doc : userDays(kind, uid)) {
				LocalDate d = LocalDate.parse(doc.getString("day"));
				List<JSONObject> es = objs(doc.getJSONArray(LIST.get(kind)));
				if (!within(d, from, to))
					continue;
				if (kind.equals("aerobic")) {
					double[] t = aeTotals(es, null);
					day(m, d).put("ae", jo("calorie", Math.round(t[0]), "mins", Math.round(t[1])));
				} else if (kind.equals("dietary")) {
					JSONObject phy = phyAsOf(uid, d);
					day(m, d).put("dietary", jo("calorie", Math.round(dietCalorie(es, null)), "height", phy.opt("height"), "weight", phy.opt("weight"),
							"activity", phy.opt("activity")));
				} else {
					Map<String, Double> best = new LinkedHashMap<String, Double>();
					for (JSONObject e : es) {
						List<JSONObject> lifts = e.has("tp") ? objs(e.getJSONObject("tp").optJSONArray("progs")) : e.has("slack") ? List.of() : List.of(e);
						for (JSONObject x : lifts)
							best.merge(x.optString("cat"), x.optDouble("weight", 0), Math::max);
					}
					JSONArray wts = new JSONArray();
					for (Map.Entry<String, Double> b : best.entrySet()) {
						JSONObject c = wtCat(b.getKey());
						wts.put(jo("cat", b.getKey(), "part", c.getString("part"), "name", c.getString("name"), "weight", b.getValue()));
					}
					day(m, d).put("wts", wts);
				}
			}
		JSONArray out = new JSONArray();
		for (Map.Entry<LocalDate, JSONObject> e : m.entrySet())
			out.put(e.getValue().put("date", dateObj(e.getKey(), 12)));
		return out;
	}

	// ---------------------------------------------------------------- PT, schedules

	private JSONObject ptOut(Req r, JSONObject p) throws JSONException {
		JSONObject pt = copy(p.getJSONObject("pt"));
		if (pt.has("cat"))
			pt.put("cat", ptCat(pt.optString("cat")));
		return jo("id", p.getString("id"), "created_at", p.getString("created_at"), "updated_at", p.getString("updated_at"),
				"own", jo("TRAINER", owner(r, p.getString("trainer")), "USER", owner(r, p.getString("user"))), "pt", pt);
	}

	/** The PT of the path id; role "trainer"/"user" limits who may act, null = either party. */
	private JSONObject pt(Req r, String role) throws ApiError {
		JSONObject p = pts.get(r.v("id"));
		if (p == null)
			throw new ApiError(404, "This PT no longer exists.");
		boolean ok = role == null ? r.me.equals(p.optString("trainer")) || r.me.equals(p.optString("user")) : r.me.equals(p.optString(role));
		if (!ok)
			throw new ApiError(403, "This PT is not yours to change.");
		return p;
	}

	private JSONObject status(JSONObject p, String status) throws JSONException {
		p.getJSONObject("pt").put("status", status).put("s_at", now());
		return p.put("updated_at", now());
	}

	private Object createPT(Req r) throws Exception {
		if (!isTrainer(r.me))
			throw new ApiError(403, "Only trainers can invite members.");
		String uid = str(r.json.optJSONObject("own"), "uID");
		if (uid == null || uid.equals(r.me) || !users.containsKey(uid))
			throw new ApiError(404, "No such member.");
		if (ptBetween(r.me, uid, "ACTIVE") != null)
			throw new ApiError(503, "This member is already in PT with you.");
		if (ptBetween(r.me, uid, "PENDING") != null)
			throw new ApiError(504, "This member has already been invited.");
		JSONObject p = jo("id", newId(), "created_at", now(), "updated_at", now(), "trainer", r.me, "user", uid, "pt", jo("status", "PENDING", "s_at", now()));
		pts.put(p.getString("id"), p);
		return ptOut(r, p);
	}

	private Object searchPT(Req r) throws Exception {
		String role = isTrainer(r.me) ? "trainer" : "user", type = r.v("type");
		JSONArray out = new JSONArray();
		for (JSONObject p : pts.values())
			if (p.optString(role).equals(r.me) && (type == null || type.equalsIgnoreCase(p.getJSONObject("pt").optString("status"))))
				out.put(ptOut(r, p));
		if (out.length() == 0)
			throw new ApiError(404, "There is no PT.");
		return out;
	}

	private Object acceptPT(Req r) throws Exception {
		JSONObject p = pt(r, "user");
		if (!"PENDING".equals(p.getJSONObject("pt").optString("status")))
			throw new ApiError(404, "This invitation has been cancelled.");
		for (JSONObject o : pts.values())
			if (o != p && o.optString("user").equals(r.me) && "ACTIVE".equals(o.getJSONObject("pt").optString("status")))
				status(o, "EXPIRED");
		return ptOut(r, status(p, "ACTIVE"));
	}

	private Object updatePT(Req r) throws Exception {
		JSONObject p = pt(r, "trainer"), b = r.json.optJSONObject("pt"), pt = p.getJSONObject("pt");
		if (b == null)
			throw new ApiError(400, "The PT details are missing.");
		for (String k : new String[] { "cat", "goal", "begin", "end", "sessions" })
			if (b.has(k))
				pt.put(k, b.get(k));
		pt.put("s_at", now());
		return ptOut(r, p.put("updated_at", now()));
	}

	private Object donePT(Req r) throws Exception {
		JSONObject p = pt(r, null), pt = p.getJSONObject("pt"), s = pt.optJSONObject("sessions");
		if (!"ACTIVE".equals(pt.optString("status")))
			throw new ApiError(400, "This PT is not active.");
		if (s == null || s.optInt("done") >= s.optInt("total"))
			throw new ApiError(400, "All sessions of this PT are done.");
		s.put("done", s.optInt("done") + 1);
		pt.put("s_at", now());
		return ptOut(r, p.put("updated_at", now()));
	}

	private JSONObject schedBody(Req r) throws ApiError {
		JSONObject s = r.json.optJSONObject("sched");
		if (s == null || instant(str(s, "from")) == null || instant(str(s, "to")) == null)
			throw new ApiError(400, "A schedule needs a start and an end time.");
		String pt = str(s, "pt");
		if (pt != null && (!pts.containsKey(pt) || !r.me.equals(pts.get(pt).optString("trainer"))))
			throw new ApiError(404, "No such PT.");
		return s;
	}

	private JSONObject sched(Req r) throws ApiError {
		JSONObject s = schedules.get(r.v("id"));
		if (s == null)
			throw new ApiError(404, "No such schedule.");
		if (!r.me.equals(s.optString("uid")))
			throw new ApiError(403, "This schedule is not yours.");
		return s;
	}

	private JSONObject schedOut(Req r, JSONObject s) throws JSONException {
		JSONObject o = jo("id", s.getString("id"), "created_at", s.getString("created_at"), "updated_at", s.getString("updated_at"), "sched", copy(s.getJSONObject("sched")));
		JSONObject own = jo("TRAINER", owner(r, s.getString("uid"))), p = pts.get(s.getJSONObject("sched").optString("pt"));
		if (p != null) {
			own.put("USER", owner(r, p.getString("user")));
			o.put("pt", ptOut(r, p).getJSONObject("pt").put("id", p.getString("id")));
		}
		return o.put("own", own);
	}

	private Object createSchedule(Req r) throws Exception {
		JSONObject s = jo("id", newId(), "uid", r.me, "created_at", now(), "updated_at", now(), "sched", schedBody(r));
		schedules.put(s.getString("id"), s);
		return schedOut(r, s);
	}

	/** Schedules starting on that date in this machine's time zone (the path date is the device's). */
	private Object schedulesDaily(Req r) throws Exception {
		String uid = target(r, r.v("uid"));
		LocalDate d = pathDate(r);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject s : schedules.values())
			if (s.optString("uid").equals(uid) && localDay(s.getJSONObject("sched").getString("from")).equals(d))
				l.add(s);
		l.sort(Comparator.comparing((JSONObject s) -> instant(s.optJSONObject("sched").optString("from"))));
		JSONArray out = new JSONArray();
		for (JSONObject s : l)
			out.put(schedOut(r, s));
		return out;
	}

	// ---------------------------------------------------------------- comments, likes

	/** What a comment or like points at; type is lower-case. */
	private JSONObject targetOf(Req r, String type, String id) throws ApiError {
		JSONObject t = null;
		if (type.equals("user"))
			t = users.get(id);
		else if (type.equals("content"))
			t = contents.containsKey(id) && visible(r, contents.get(id)) ? contents.get(id) : null;
		else if (type.equals("contact")) {
			t = contacts.get(id);
			if (t != null && !party(t, r.me))
				throw new ApiError(403, "This conversation is not yours.");
		} else
			for (JSONObject d : days.values())
				if (d.optString("id").equals(id) && d.optString("kind").equals(type)) {
					if (!canSee(r.me, d.optString("uid")))
						throw new ApiError(403, "You can see this member's records only during an active PT.");
					t = d;
				}
		if (t == null)
			throw new ApiError(404, "The item was not found.");
		return t;
	}

	private JSONObject addComment(Req r, String type, String target) throws Exception {
		JSONObject cmt = r.json.optJSONObject("cmt");
		JSONObject c = jo("id", newId(), "type", type, "target", target, "uid", r.me, "txt", str(cmt, "txt") == null ? "" : cmt.getString("txt"), "created_at", now(),
				"updated_at", now());
		comments.put(c.getString("id"), c);
		return c;
	}

	private JSONObject commentOut(Req r, JSONObject c) throws JSONException {
		return jo("id", c.getString("id"), "created_at", c.getString("created_at"), "updated_at", c.getString("updated_at"), "own", jo("USER", owner(r, c.getString("uid"))),
				"cmt", jo("txt", c.getString("txt")), "target", jo("type", c.getString("type"), "id", c.getString("target")));
	}

	private JSONArray commentList(Req r, String type, String target) throws JSONException {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : comments.values())
			if (c.optString("type").equals(type) && c.optString("target").equals(target))
				l.add(c);
		if ("desc".equals(r.q("order")))
			Collections.reverse(l);
		JSONArray out = new JSONArray();
		for (JSONObject c : l)
			out.put(commentOut(r, c));
		return out;
	}

	private Object createComment(Req r) throws Exception {
		String type = r.v("type").toLowerCase(Locale.US), id = r.v("id");
		JSONObject t = targetOf(r, type, id), c = addComment(r, type, id);
		if (type.equals("contact")) {
			String other = r.me.equals(t.optString("a")) ? t.optString("b") : t.optString("a");
			JSONObject unread = t.getJSONObject("unread");
			unread.put(other, unread.optInt(other) + 1);
			t.put("lcmt", now()).put("txt", c.getString("txt")).put("updated_at", now());
		}
		return commentOut(r, c);
	}

	private Object searchComments(Req r) throws Exception {
		String type = r.v("type").toLowerCase(Locale.US), id = r.v("id");
		JSONObject t = targetOf(r, type, id);
		JSONArray out = commentList(r, type, id);
		if (type.equals("contact")) {
			t.getJSONObject("unread").put(r.me, 0);
			if (out.length() == 0)
				throw new ApiError(404, "There are no messages yet.");
		}
		return out;
	}

	/** comment/{id} deletes a record comment, dailycomment/{id} a daily one; author only. */
	private Object deleteComment(Req r) throws Exception {
		JSONObject c = comments.get(r.v("id"));
		if (c == null || r.path[0].equals("dailycomment") != c.optString("type").equals("daily"))
			throw new ApiError(404, "No such comment.");
		if (!r.me.equals(c.optString("uid")))
			throw new ApiError(403, "You can delete only your own comments.");
		comments.remove(r.v("id"));
		return jo("id", r.v("id"));
	}

	private JSONObject likeOut(Req r, JSONObject l) throws JSONException {
		return jo("id", l.getString("id"), "created_at", l.getString("created_at"), "own", jo("USER", owner(r, l.getString("uid"))),
				"target", jo("type", l.getString("type"), "id", l.getString("target")));
	}

	/** Like types are matched as the app names them (APIWrapper.LIKE_TYPE_*: lower case). */
	private Object createLike(Req r) throws Exception {
		String type = r.v("type"), id = r.v("id");
		targetOf(r, type, id);
		if (like(r.me, type, id) != null)
			throw new ApiError(504, "You already like this.");
		JSONObject l = jo("id", newId(), "type", type, "target", id, "uid", r.me, "created_at", now());
		likes.put(l.getString("id"), l);
		return likeOut(r, l);
	}

	private Object deleteLike(Req r) throws Exception {
		JSONObject l = like(r.me, r.v("type"), r.v("id"));
		if (l == null)
			throw new ApiError(404, "You do not like this.");
		likes.remove(l.getString("id"));
		return jo("id", l.getString("id"));
	}

	private Object searchLikes(Req r) throws Exception {
		String type = r.v("type"), id = r.v("id");
		targetOf(r, type, id);
		List<JSONObject> l = new ArrayList<JSONObject>(likes.values());
		Collections.reverse(l);
		JSONArray out = new JSONArray();
		for (JSONObject x : l)
			if (x.optString("type").equals(type) && x.optString("target").equals(id))
				out.put(likeOut(r, x));
		return out;
	}

	// ---------------------------------------------------------------- contents ("health village" posts)

	private static boolean visible(Req r, JSONObject c) {
		return c.optBoolean("public") || r.me.equals(c.optString("uid"));
	}

	private JSONObject content(Req r, boolean own) throws ApiError {
		JSONObject c = contents.get(r.v("id"));
		if (c == null || !visible(r, c))
			throw new ApiError(404, "This post no longer exists.");
		if (own && !r.me.equals(c.optString("uid")))
			throw new ApiError(403, "This post is not yours.");
		return c;
	}

	private JSONObject contentOut(Req r, JSONObject c) throws JSONException {
		String id = c.getString("id");
		JSONArray imgs = new JSONArray(), paths = c.getJSONArray("imgs");
		for (int i = 0; i < paths.length(); i++)
			imgs.put(jo("idx", String.valueOf(i), "thumb", r.base + paths.getString(i), "img", r.base + paths.getString(i)));
		JSONObject content = jo("public", c.optBoolean("public"), "txt", c.optString("txt"), "ilike", like(r.me, "content", id) != null, "imgs", imgs);
		if (c.has("video"))
			content.put("video", jo("v", r.base + c.getString("video"), "thumb", r.base + "files/placeholder"));
		return jo("id", id, "created_at", c.getString("created_at"), "updated_at", c.getString("updated_at"), "own", jo("USER", owner(r, c.getString("uid"))),
				"__location", c.optJSONObject("__location"), "cnt", jo("view", c.optInt("view"), "comment", count(comments, "content", id), "like", count(likes, "content", id),
						"favorite", 0), "content", content);
	}

	private Object createContent(Req r) throws Exception {
		JSONObject c = obj(r, "content"), loc = obj(r, "__location");
		if (c == null)
			throw new ApiError(400, "The post is missing.");
		JSONArray imgs = new JSONArray();
		Part video = r.files.get("video");
		for (int i = 0; video == null && r.files.containsKey("imgs" + i); i++)
			imgs.put(saveFile(r.files.get("imgs" + i)));
		JSONObject doc = jo("id", newId(), "uid", r.me, "created_at", now(), "updated_at", now(), "public", c.optBoolean("public"), "txt", c.optString("txt"),
				"imgs", imgs, "video", video == null ? null : saveFile(video), "view", 0,
				"__location", loc == null ? null : jo("latitude", loc.optDouble("latitude"), "longitude", loc.optDouble("longitude")));
		contents.put(doc.getString("id"), doc);
		return contentOut(r, doc);
	}

	private Object retrieveContent(Req r) throws Exception {
		JSONObject c = content(r, false);
		c.put("view", c.optInt("view") + 1);
		return contentOut(r, c);
	}

	private Object updateContent(Req r) throws Exception {
		JSONObject c = content(r, true), b = r.json.optJSONObject("content");
		if (str(b, "txt") != null)
			c.put("txt", b.getString("txt"));
		return contentOut(r, c.put("updated_at", now()));
	}

	private Object deleteContent(Req r) throws Exception {
		JSONObject c = content(r, true);
		String id = c.getString("id");
		contents.remove(id);
		for (int i = 0; i < c.getJSONArray("imgs").length(); i++)
			deleteFile(c.getJSONArray("imgs").getString(i));
		deleteFile(str(c, "video"));
		comments.values().removeIf(x -> x.optString("type").equals("content") && x.optString("target").equals(id));
		likes.values().removeIf(x -> x.optString("type").equals("content") && x.optString("target").equals(id));
		return jo("id", id);
	}

	/** Newest first: public posts and the requester's own; contents/user/{uid} = that user's. */
	private Object searchContents(Req r) throws Exception {
		String uid = r.v("uid") == null ? null : uid(r, r.v("uid"));
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : contents.values())
			if (visible(r, c) && (uid == null || uid.equals(c.optString("uid"))))
				l.add(0, c);
		r.extra.put("total", l.size());
		JSONArray out = new JSONArray();
		int skip = Math.max(0, intq(r, "skip", 0)), limit = intq(r, "limit", l.size());
		for (int i = skip; i < l.size() && i < skip + limit; i++)
			out.put(contentOut(r, l.get(i)));
		return out;
	}

	// ---------------------------------------------------------------- contacts, trainer programs

	private static boolean party(JSONObject c, String uid) {
		return uid.equals(c.optString("a")) || uid.equals(c.optString("b"));
	}

	private JSONObject contactOut(Req r, JSONObject c) throws JSONException {
		return jo("id", c.getString("id"), "created_at", c.getString("created_at"), "updated_at", c.getString("updated_at"), "lcmt", str(c, "lcmt"),
				"own", jo("USER", owner(r, c.getString("a")), "FORUSER", owner(r, c.getString("b"))),
				"cmt", jo("newcmts", c.getJSONObject("unread").optInt(r.me), "txt", str(c, "txt")));
	}

	private Object createContact(Req r) throws Exception {
		String uid = uid(r, r.v("id"));
		if (uid.equals(r.me) || !users.containsKey(uid))
			throw new ApiError(306, "You cannot start a conversation with this user.");
		for (JSONObject c : contacts.values())
			if (party(c, r.me) && party(c, uid))
				return contactOut(r, c);
		JSONObject c = jo("id", newId(), "a", r.me, "b", uid, "created_at", now(), "updated_at", now(), "unread", jo(r.me, 0, uid, 0));
		contacts.put(c.getString("id"), c);
		return contactOut(r, c);
	}

	private Object searchContacts(Req r) throws Exception {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : contacts.values())
			if (party(c, r.me) && (r.v("id") == null || r.v("id").equals(c.optString("id"))))
				l.add(c);
		l.sort(Comparator.comparing((JSONObject c) -> c.has("lcmt") ? c.optString("lcmt") : c.optString("updated_at")).reversed());
		if (l.isEmpty())
			throw new ApiError(404, "There are no conversations.");
		JSONArray out = new JSONArray();
		for (JSONObject c : l)
			out.put(contactOut(r, c));
		return out;
	}

	private Object deleteContact(Req r) throws Exception {
		String id = r.v("id");
		targetOf(r, "contact", id);
		contacts.remove(id);
		comments.values().removeIf(x -> x.optString("type").equals("contact") && x.optString("target").equals(id));
		return jo("id", id);
	}

	private JSONObject tprogOut(JSONObject t) throws JSONException {
		JSONArray progs = new JSONArray(), ids = t.getJSONObject("tp").getJSONArray("progs");
		for (int i = 0; i < ids.length(); i++)
			progs.put(jo("cat", wtCat(ids.getString(i))));
		return jo("id", t.getString("id"), "created_at", t.getString("created_at"), "updated_at", t.getString("updated_at"),
				"tp", jo("name", t.getJSONObject("tp").getString("name"), "progs", progs));
	}

	private Object createTrainerProgram(Req r) throws Exception {
		JSONObject tp = r.json.optJSONObject("tp");
		if (tp == null || str(tp, "name") == null)
			throw new ApiError(400, "A program needs a name.");
		JSONObject t = jo("id", newId(), "uid", r.me, "created_at", now(), "updated_at", now(),
				"tp", jo("name", tp.getString("name"), "progs", tp.optJSONArray("progs") == null ? new JSONArray() : tp.getJSONArray("progs")));
		tprogs.put(t.getString("id"), t);
		return tprogOut(t);
	}

	/** The requester's programs, and a member's those of the trainers in an ACTIVE PT with them. */
	private Object searchTrainerPrograms(Req r) throws Exception {
		JSONArray out = new JSONArray();
		for (JSONObject t : tprogs.values())
			if (t.optString("uid").equals(r.me) || ptBetween(t.optString("uid"), r.me, "ACTIVE") != null)
				out.put(tprogOut(t));
		if (out.length() == 0)
			throw new ApiError(404, "There are no programs.");
		return out;
	}
}
