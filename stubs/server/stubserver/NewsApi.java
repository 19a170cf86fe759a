// Part of the server stand-in: the news paths the app calls (the two news feeds, the article page,
// news comments), answered from the tables news, news2 and news_comments of stubs/data/news.json.
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NewsApi {
	static final int NEWS_PAGE = 10;
	static final int COMMENT_PAGE = 5;

	static void register(StubServer s) {
		// news.php, news2.php: id, caozuo -> one page of a feed, newest first
		s.route("news.php", r -> feed(s.table("news"), r));
		s.route("news2.php", r -> feed(s.table("news2"), r));
		// newsinfo.php: id (POST or ?id=) -> the article as an HTML page
		s.route("newsinfo.php", r -> articlePage(article(s, r.get("id"))));
		// getnewcomment.php: id, caozuo, comment_news_id -> one page of the article's comments, newest first
		s.route("getnewcomment.php", r -> {
			List<JSONObject> found = new ArrayList<>();
			JSONArray all = s.table("news_comments");
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				if (c.getString("comment_news_id").equals(r.get("comment_news_id"))) {
					found.add(c);
				}
			}
			found.sort((a, b) -> Integer.compare(num(b.optString("id")), num(a.optString("id"))));
			JSONArray rows = new JSONArray();
			for (JSONObject c : found) {
				JSONObject u = UsersApi.userBy(s, "u_id", c.getString("u_id"));
				rows.put(new JSONObject().put("id", c.getString("id")).put("u_id", c.getString("u_id"))
						.put("userhead", u == null ? "" : u.getString("userhead"))
						.put("nickname", u == null ? "" : u.getString("nickname"))
						.put("comment_info", c.getString("comment_info"))
						.put("comment_time", c.getString("comment_time"))
						.put("cartype1", u == null ? "" : u.getString("cartype1")));
			}
			return StubServer.tagList(StubServer.page(rows, "id", r, COMMENT_PAGE));
		});
		// addcomment.php: user_id, comment_info, comment_target, comment_news_id -> "1" when stored
		s.route("addcomment.php", r -> {
			String info = r.get("comment_info").trim();
			if (UsersApi.userBy(s, "u_id", r.get("user_id")) == null || info.isEmpty() || article(s, r.get("comment_news_id")) == null) {
				return "0";
			}
			JSONArray all = s.table("news_comments");
			int id = 0;
			for (int i = 0; i < all.length(); i++) {
				id = Math.max(id, num(all.getJSONObject(i).optString("id")));
			}
			all.put(new JSONObject().put("id", String.valueOf(id + 1)).put("u_id", r.get("user_id"))
					.put("comment_info", info)
					.put("comment_time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()))
					.put("comment_target", r.get("comment_target"))
					.put("comment_news_id", r.get("comment_news_id")));
			return "1";
		});
	}

	/** One page of a feed sorted by time, then id, newest first, with the fields the lists read (a row without a picture is sent without one). */
	static JSONObject feed(JSONArray table, Request r) throws JSONException {
		List<JSONObject> sorted = new ArrayList<>();
		for (int i = 0; i < table.length(); i++) {
			sorted.add(table.getJSONObject(i));
		}
		sorted.sort((a, b) -> {
			int t = b.optString("news_time").compareTo(a.optString("news_time"));
			return t != 0 ? t : Integer.compare(num(b.optString("news_id")), num(a.optString("news_id")));
		});
		JSONArray rows = new JSONArray();
		for (JSONObject n : sorted) {
			rows.put(new JSONObject().put("news_id", n.getString("news_id")).put("news_img", n.opt("news_img"))
					.put("news_title", n.getString("news_title")).put("news_time", n.getString("news_time")));
		}
		return StubServer.tagList(StubServer.page(rows, "news_id", r, NEWS_PAGE));
	}

	/** The article with this id in either feed, or null. */
	static JSONObject article(StubServer s, String id) throws JSONException {
		for (String name : new String[] {"news", "news2"}) {
			JSONArray t = s.table(name);
			for (int i = 0; i < t.length(); i++) {
				if (t.getJSONObject(i).getString("news_id").equals(id)) {
					return t.getJSONObject(i);
				}
			}
		}
		return null;
	}

	static String articlePage(JSONObject n) throws JSONException {
		if (n == null) {
			return "<html><head><meta charset=\"utf-8\"></head><body><p>没有找到这条资讯。</p></body></html>";
		}
		return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(n.getString("news_title")) + "</title></head><body>"
				+ "<h3>" + esc(n.getString("news_title")) + "</h3>"
				+ "<p style=\"color:#888\">" + esc(n.getString("news_time")) + "</p>"
				+ "<img src=\"" + esc(n.getString("news_img")) + "\" style=\"width:100%\">"
				+ "<p>" + esc(n.getString("news_info")) + "</p></body></html>";
	}

	static int num(String v) {
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String esc(String v) {
		return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
