// Stand-in for the app's server (Global.Host + "/carserver/..."): answers the paths that the app
// calls from in-memory tables seeded from stubs/data/*.json, computing each answer from the request.
// Run by itself: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubserver.StubServer -Dexec.args=PORT
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	/** One path's answer: a String (JSON or HTML) or a byte[] (a file). */
	public interface Route {
		Object answer(Request request) throws Exception;
	}

	private static final String[] TABLE_FILES = {"books", "news", "forum", "users", "cars", "merchants"};

	private final HttpServer http;
	private final Map<String, Route> routes = new HashMap<>();
	private final Map<String, JSONArray> tables = new HashMap<>();
	/** Files stored by the calls that write (uploaded heads), served under /book/upload/. */
	public final Map<String, byte[]> uploads = new HashMap<>();
	private final AtomicInteger open = new AtomicInteger();
	private final AtomicInteger answered = new AtomicInteger();
	private volatile long lastAnswer = System.currentTimeMillis();

	public StubServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.setExecutor(Executors.newFixedThreadPool(4));
		http.createContext("/book/", this::handle);
		reset();
		BooksApi.register(this);
		NewsApi.register(this);
		ForumApi.register(this);
		UsersApi.register(this);
		CarsApi.register(this);
		MerchantsApi.register(this);
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
	}

	/** http://127.0.0.1:PORT/book, the value Global.Host takes. */
	public String base() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/book";
	}

	/** Seeds every table again from the data files. */
	public synchronized void reset() {
		tables.clear();
		uploads.clear();
		for (String name : TABLE_FILES) {
			try (InputStream in = StubServer.class.getResourceAsStream("/stubdata/" + name + ".json")) {
				JSONObject data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)
						.replace("{base}", base()));
				for (java.util.Iterator<String> keys = data.keys(); keys.hasNext();) {
					String key = keys.next();
					tables.put(key, data.getJSONArray(key));
				}
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("stub data " + name, e);
			}
		}
	}

	/** A table of the data files (rows are JSONObjects), changed in place by the calls that write. */
	public synchronized JSONArray table(String name) {
		JSONArray t = tables.get(name);
		if (t == null) {
			throw new IllegalArgumentException("no table " + name);
		}
		return t;
	}

	/** Adds the answer for Global.Host + "/carserver/" + path. */
	public void route(String path, Route route) {
		routes.put(path, route);
	}

	/** True when no request is open and none was answered within the last quietMillis. */
	public boolean quiet(long quietMillis) {
		return open.get() == 0 && System.currentTimeMillis() - lastAnswer >= quietMillis;
	}

	/** How many requests have been answered since the start. */
	public int answered() {
		return answered.get();
	}

	private void handle(HttpExchange ex) throws IOException {
		open.incrementAndGet();
		try {
			String path = ex.getRequestURI().getPath().substring("/book/".length());
			Object body;
			int status = 200;
			String type = "text/html; charset=utf-8";
			try {
				Request request = new Request(ex);
				if (path.startsWith("carserver/") && routes.containsKey(path.substring(10))) {
					synchronized (this) {
						body = routes.get(path.substring(10)).answer(request);
					}
					if (body instanceof JSONObject || body instanceof JSONArray) {
						type = "application/json; charset=utf-8";
					}
				} else if (path.startsWith("img/")) {
					body = image(path.substring(4));
					type = "image/png";
				} else if (path.startsWith("upload/") && uploads.containsKey(path.substring(7))) {
					body = uploads.get(path.substring(7));
					type = "image/png";
				} else {
					status = 404;
					body = "not found: " + path;
				}
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				body = String.valueOf(e);
			}
			byte[] bytes = body instanceof byte[] ? (byte[]) body
					: String.valueOf(body).getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(bytes);
			}
		} finally {
			lastAnswer = System.currentTimeMillis();
			answered.incrementAndGet();
			open.decrementAndGet();
		}
	}

	/** A plain placeholder picture: one solid square whose colour follows the name. */
	private static byte[] image(String name) throws IOException {
		BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Color c = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.85f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** {tag: 1, list: rows}, or {tag: 0, list: []} when there are none. */
	public static JSONObject tagList(JSONArray rows) throws JSONException {
		return new JSONObject().put("tag", rows.length() > 0 ? 1 : 0).put("list", rows);
	}

	/** {result: 1, list: rows}, or {result: 0, list: []} when there are none. */
	public static JSONObject resultList(JSONArray rows) throws JSONException {
		return new JSONObject().put("result", rows.length() > 0 ? 1 : 0).put("list", rows);
	}

	/**
	 * One page of rows already in order: caozuo 1 (or none) gives the first page, caozuo 2 the page
	 * after the row whose idField equals the request's id.
	 */
	public static JSONArray page(JSONArray rows, String idField, Request request, int size) throws JSONException {
		int from = 0;
		if ("2".equals(request.get("caozuo"))) {
			from = rows.length();
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONObject(i).optString(idField).equals(request.get("id"))) {
					from = i + 1;
					break;
				}
			}
		}
		JSONArray out = new JSONArray();
		for (int i = from; i < rows.length() && out.length() < size; i++) {
			out.put(rows.get(i));
		}
		return out;
	}

	/** Metres between two points on the earth. */
	public static double metres(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("stand-in server at " + server.base());
	}
}
