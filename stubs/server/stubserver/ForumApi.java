// Part of the server stand-in: the forum paths the app calls (boards, posts, comments, likes, new posts,
// reply messages, a user's page), answered from the tables forum_type and forum of
// stubs/data/forum.json; users are read from the users table (users.json). A comment is a forum row
// whose forum_id_target names its post ("0" for a post); "{day-N}" in a seeded forum_time stands for
// the date N days before today, so that "posts today" means something on any day.
package stubserver;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ForumApi {
	static final int LIST_PAGE = 6;
	static final int COMMENT_PAGE = 5;
	private static final Pattern DAY = Pattern.compile("\\{day-(\\d+)\\}");

	static void register(StubServer s) {
		// forumtype.php -> every board with the number of its posts dated today
		s.route("forumtype.php", r -> {
			String today = LocalDate.now().toString();
			JSONArray rows = new JSONArray();
			JSONArray types = s.table("forum_type");
			for (int i = 0; i < types.length(); i++) {
				JSONObject t = types.getJSONObject(i);
				int n = 0;
				for (JSONObject p : posts(s)) {
					if (p.getString("type_id").equals(t.getString("id")) && p.getString("forum_time").startsWith(today)) {
						n++;
					}
				}
				rows.put(new JSONObject(t.toString()).put("forum_type_num", String.valueOf(n)));
			}
			return StubServer.resultList(rows);
		});
		// forumlist.php: id, caozuo, type_id ("" = every board) -> one page, pinned first, then newest
		s.route("forumlist.php", r -> {
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject p : posts(s)) {
				if (r.get("type_id").isEmpty() || r.get("type_id").equals(p.getString("type_id"))) {
					found.add(p);
				}
			}
			found.sort((a, b) -> {
				int z = b.optString("forum_zhiding").compareTo(a.optString("forum_zhiding"));
				return z != 0 ? z : Integer.compare(num(b.optString("forum_id")), num(a.optString("forum_id")));
			});
			JSONArray rows = new JSONArray();
			for (JSONObject p : found) {
				JSONObject u = UsersApi.userBy(s, "u_id", p.getString("user_id"));
				rows.put(new JSONObject().put("user_id", p.getString("user_id")).put("forum_id", p.getString("forum_id"))
						.put("forum_info", p.getString("forum_info")).put("nickname", field(u, "nickname"))
						.put("userhead", field(u, "userhead")).put("forum_img1", p.getString("forum_img1"))
						.put("forum_img2", p.getString("forum_img2")).put("forum_img3", p.getString("forum_img3"))
						.put("forum_time", p.getString("forum_time")).put("forum_zan", p.getString("forum_zan"))
						.put("forum_huifu", String.valueOf(comments(s, p.getString("forum_id")).size()))
						.put("forum_zhiding", p.getString("forum_zhiding")).put("cartype1", field(u, "cartype1"))
						.put("forum_title", p.getString("forum_title")));
			}
			return StubServer.tagList(StubServer.page(rows, "forum_id", r, LIST_PAGE));
		});
		// foruminfolist.php: id, caozuo, forum_id -> the post and one page of its comments, newest
		// first (tag 1), the post alone when no comment is left (tag 2), tag 0 for no such post
		s.route("foruminfolist.php", r -> {
			JSONObject post = post(s, r.get("forum_id"));
			if (post == null) {
				return new JSONObject().put("tag", 0).put("info", new JSONArray()).put("list", new JSONArray());
			}
			JSONArray rows = new JSONArray();
			for (JSONObject c : comments(s, post.getString("forum_id"))) {
				rows.put(infoRow(s, c));
			}
			JSONArray list = StubServer.page(rows, "forum_id", r, COMMENT_PAGE);
			return new JSONObject().put("tag", list.length() > 0 ? 1 : 2)
					.put("info", new JSONArray().put(infoRow(s, post))).put("list", list);
		});
		// forumzan.php: id -> one more like on that post
		s.route("forumzan.php", r -> {
			JSONObject post = post(s, r.get("id"));
			if (post != null) {
				post.put("forum_zan", String.valueOf(num(post.getString("forum_zan")) + 1));
			}
			return new JSONObject().put("result", post == null ? 0 : 1);
		});
		// addforumcomment.php: user_id, forum_info, forum_id_target -> "1" when stored
		s.route("addforumcomment.php", r -> {
			String info = r.get("forum_info").trim();
			if (UsersApi.userBy(s, "u_id", r.get("user_id")) == null || info.isEmpty() || post(s, r.get("forum_id_target")) == null) {
				return "0";
			}
			s.table("forum").put(new JSONObject().put("forum_id", nextId(s)).put("forum_id_target", r.get("forum_id_target"))
					.put("user_id", r.get("user_id")).put("forum_info", info).put("forum_time", now()));
			return "1";
		});
		// addforum.php: user_id, forum_title, forum_info, type_id -> "1" when stored
		s.route("addforum.php", r -> {
			String title = r.get("forum_title").trim();
			String info = r.get("forum_info").trim();
			if (UsersApi.userBy(s, "u_id", r.get("user_id")) == null || title.isEmpty() || info.isEmpty()) {
				return "0";
			}
			s.table("forum").put(new JSONObject().put("forum_id", nextId(s)).put("forum_id_target", "0")
					.put("user_id", r.get("user_id")).put("type_id", r.get("type_id")).put("forum_zhiding", "0")
					.put("forum_zan", "0").put("forum_title", title).put("forum_info", info)
					.put("forum_img1", "").put("forum_img2", "").put("forum_img3", "").put("forum_time", now()));
			return "1";
		});
		// messagelist.php: id (user id) -> comments by others on that user's posts, newest first
		s.route("messagelist.php", r -> {
			List<JSONObject> found = new ArrayList<>();
			JSONArray all = rows(s);
			for (int i = 0; i < all.length(); i++) {
				JSONObject c = all.getJSONObject(i);
				JSONObject post = post(s, c.getString("forum_id_target"));
				if (post != null && post.getString("user_id").equals(r.get("id")) && !c.getString("user_id").equals(r.get("id"))) {
					found.add(c);
				}
			}
			found.sort(ForumApi::newestFirst);
			JSONArray rows = new JSONArray();
			for (JSONObject c : found) {
				JSONObject u = UsersApi.userBy(s, "u_id", c.getString("user_id"));
				rows.put(new JSONObject().put("forum_id_target", c.getString("forum_id_target"))
						.put("user_id", c.getString("user_id")).put("forum_time", c.getString("forum_time"))
						.put("forum_info", c.getString("forum_info")).put("forum_img2", field(u, "nickname"))
						.put("forum_zan", c.getString("forum_id")).put("forum_img1", field(u, "username")));
			}
			return StubServer.resultList(rows);
		});
		// getuserinfo.php: u_id -> the user and their posts, newest first (result 0: no posts)
		s.route("getuserinfo.php", r -> {
			JSONObject u = UsersApi.userBy(s, "u_id", r.get("u_id"));
			List<JSONObject> found = new ArrayList<>();
			for (JSONObject p : posts(s)) {
				if (p.getString("user_id").equals(r.get("u_id"))) {
					found.add(p);
				}
			}
			found.sort(ForumApi::newestFirst);
			JSONArray forumlist = new JSONArray();
			for (JSONObject p : found) {
				forumlist.put(new JSONObject().put("forum_id", p.getString("forum_id")).put("forum_title", p.getString("forum_title"))
						.put("forum_info", p.getString("forum_info")).put("forum_time", p.getString("forum_time")));
			}
			JSONArray userlist = new JSONArray();
			if (u != null) {
				userlist.put(new JSONObject().put("cartype1", field(u, "cartype1")).put("cartype2", field(u, "cartype2"))
						.put("userhead", field(u, "userhead")).put("nickname", field(u, "nickname")));
			}
			return new JSONObject().put("result", u != null && forumlist.length() > 0 ? 1 : 0)
					.put("userlist", userlist).put("forumlist", forumlist);
		});
	}

	/** The forum table, its "{day-N}" dates made real. */
	private static JSONArray rows(StubServer s) throws JSONException {
		JSONArray all = s.table("forum");
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			Matcher m = DAY.matcher(row.getString("forum_time"));
			if (m.find()) {
				row.put("forum_time", m.replaceFirst(LocalDate.now().minusDays(Integer.parseInt(m.group(1))).toString()));
			}
		}
		return all;
	}

	private static List<JSONObject> posts(StubServer s) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = rows(s);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("forum_id_target").equals("0")) {
				out.add(all.getJSONObject(i));
			}
		}
		return out;
	}

	private static JSONObject post(StubServer s, String id) throws JSONException {
		for (JSONObject p : posts(s)) {
			if (p.getString("forum_id").equals(id)) {
				return p;
			}
		}
		return null;
	}

	/** The comments of a post, newest first. */
	private static List<JSONObject> comments(StubServer s, String postId) throws JSONException {
		List<JSONObject> out = new ArrayList<>();
		JSONArray all = rows(s);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("forum_id_target").equals(postId)) {
				out.add(all.getJSONObject(i));
			}
		}
		out.sort(ForumApi::newestFirst);
		return out;
	}

	/** Later forum_time first, then the higher forum_id. */
	private static int newestFirst(JSONObject a, JSONObject b) {
		int t = b.optString("forum_time").compareTo(a.optString("forum_time"));
		return t != 0 ? t : Integer.compare(num(b.optString("forum_id")), num(a.optString("forum_id")));
	}

	/** A post or comment as foruminfolist.php gives it. */
	private static JSONObject infoRow(StubServer s, JSONObject row) throws JSONException {
		JSONObject u = UsersApi.userBy(s, "u_id", row.getString("user_id"));
		return new JSONObject().put("forum_id", row.getString("forum_id")).put("u_id", row.getString("user_id"))
				.put("userhead", field(u, "userhead")).put("username", field(u, "username"))
				.put("nickname", field(u, "nickname")).put("forum_info", row.getString("forum_info"))
				.put("forum_time", row.getString("forum_time")).put("forum_img1", row.optString("forum_img1"))
				.put("forum_img2", row.optString("forum_img2")).put("forum_img3", row.optString("forum_img3"))
				.put("forum_title", row.optString("forum_title"));
	}

	private static String field(JSONObject user, String name) {
		return user == null ? "" : user.optString(name);
	}

	private static String nextId(StubServer s) throws JSONException {
		int id = 0;
		JSONArray all = rows(s);
		for (int i = 0; i < all.length(); i++) {
			id = Math.max(id, num(all.getJSONObject(i).getString("forum_id")));
		}
		return String.valueOf(id + 1);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
