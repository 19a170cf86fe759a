// Part of the server stand-in: the user, points and order paths the app calls (login, register,
// password reset, profile update, head upload, points, orders of the users table's users).
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class UsersApi {
	/** Orders a page of dingdan.php holds. */
	static final int ORDER_PAGE = 5;
	/** Points that one addjifen.php (a day's visit) and one addjifenhuitie.php (a reply) add. */
	static final int JIFEN_VISIT = 2;
	static final int JIFEN_REPLY = 5;

	/** The user with this name and password (md5 hex), or null. */
	static JSONObject user(StubServer s, String username, String password) throws Exception {
		JSONArray users = s.table("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
				return u;
			}
		}
		return null;
	}

	/** The user whose field holds this value, or null. */
	static JSONObject userBy(StubServer s, String field, String value) throws JSONException {
		JSONArray users = s.table("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.getString(field).equals(value)) {
				return u;
			}
		}
		return null;
	}

	/** The login row of a user: what login.php and register.php answer. */
	static JSONObject loginRow(JSONObject u) throws Exception {
		JSONObject row = new JSONObject();
		for (String f : new String[] {"u_id", "userhead", "nickname", "cartype1", "cartype2", "carlogo", "km", "jifen"}) {
			row.put(f, u.get(f));
		}
		return row;
	}

	/** An order as dingdan.php and tradeinfo.php answer it (without its owner). */
	static JSONObject orderRow(JSONObject t) throws Exception {
		JSONObject row = new JSONObject();
		for (String f : new String[] {"trade_id", "tradenum", "trade_status", "trade_time", "goods_info", "goods_type",
				"goods_price", "tradepwd", "trade_use_status"}) {
			row.put(f, t.get(f));
		}
		return row;
	}

	static JSONObject result(boolean done) throws Exception {
		return new JSONObject().put("result", done ? 1 : 0);
	}

	static void register(StubServer s) {
		// login.php: username, password (md5) -> the user's row, result 0 on a wrong pair
		s.route("login.php", r -> {
			JSONObject u = user(s, r.get("username"), r.get("password"));
			return StubServer.resultList(u == null ? new JSONArray() : new JSONArray().put(loginRow(u)));
		});
		// register.php: username, password (md5), nickname -> the new user's login row; result 0
		// when a field is empty or the name is taken
		s.route("register.php", r -> {
			String name = r.get("username");
			if (name.isEmpty() || r.get("password").isEmpty() || r.get("nickname").isEmpty()
					|| userBy(s, "username", name) != null) {
				return StubServer.resultList(new JSONArray());
			}
			JSONArray users = s.table("users");
			int id = 0;
			for (int i = 0; i < users.length(); i++) {
				id = Math.max(id, Integer.parseInt(users.getJSONObject(i).getString("u_id")));
			}
			JSONObject u = new JSONObject().put("u_id", String.valueOf(id + 1)).put("username", name)
					.put("password", r.get("password")).put("nickname", r.get("nickname")).put("userhead", "")
					.put("cartype1", "").put("cartype2", "").put("carlogo", "").put("km", "0").put("jifen", 0);
			users.put(u);
			return StubServer.resultList(new JSONArray().put(loginRow(u)));
		});
		// findpwd.php: username, password (md5) -> that user's password becomes the new one
		s.route("findpwd.php", r -> {
			JSONObject u = userBy(s, "username", r.get("username"));
			if (u != null && !r.get("password").isEmpty()) {
				u.put("password", r.get("password"));
				return result(true);
			}
			return result(false);
		});
		// userupdate.php: username, password, and nickname or km
		s.route("userupdate.php", r -> {
			JSONObject u = user(s, r.get("username"), r.get("password"));
			if (u != null) {
				for (String f : new String[] {"nickname", "km"}) {
					if (!r.get(f).isEmpty()) {
						u.put(f, r.get(f));
					}
				}
			}
			return new JSONObject().put("result", u == null ? 0 : 1);
		});
		// uploadhead.php: username, file (multipart) -> the file is stored, served at
		// {base}/upload/NAME, and becomes the user's head
		s.route("uploadhead.php", r -> {
			JSONObject u = userBy(s, "username", r.get("username"));
			byte[] file = r.files.get("file");
			if (u == null || file == null || file.length == 0) {
				return result(false).put("userhead", "");
			}
			String name = "head" + u.getString("u_id") + "_" + (s.uploads.size() + 1) + ".png";
			s.uploads.put(name, file);
			u.put("userhead", s.base() + "/upload/" + name);
			return result(true).put("userhead", u.getString("userhead"));
		});
		// addjifen.php: user_id -> that user gets the points of a day's visit
		s.route("addjifen.php", r -> {
			JSONObject u = userBy(s, "u_id", r.get("user_id"));
			if (u != null) {
				u.put("jifen", u.getInt("jifen") + JIFEN_VISIT);
			}
			return result(u != null);
		});
		// addjifenhuitie.php: username -> that user gets the points of a reply
		s.route("addjifenhuitie.php", r -> {
			JSONObject u = userBy(s, "username", r.get("username"));
			if (u != null) {
				u.put("jifen", u.getInt("jifen") + JIFEN_REPLY);
			}
			return result(u != null);
		});
		// dingdan.php: id, caozuo, username -> that user's orders, newest first; caozuo 2 gives
		// the page after the order whose trade_id equals id (the app may send it as "7.0")
		s.route("dingdan.php", r -> {
			JSONArray mine = new JSONArray();
			JSONArray trades = s.table("trades");
			for (int i = trades.length() - 1; i >= 0; i--) {
				JSONObject t = trades.getJSONObject(i);
				if (t.getString("username").equals(r.get("username"))) {
					mine.put(t);
				}
			}
			int from = 0;
			if ("2".equals(r.get("caozuo"))) {
				from = mine.length();
				double after = r.getDouble("id", -1);
				for (int i = 0; i < mine.length(); i++) {
					if (Double.parseDouble(mine.getJSONObject(i).getString("trade_id")) == after) {
						from = i + 1;
						break;
					}
				}
			}
			JSONArray rows = new JSONArray();
			for (int i = from; i < mine.length() && rows.length() < ORDER_PAGE; i++) {
				rows.put(orderRow(mine.getJSONObject(i)));
			}
			return StubServer.tagList(rows);
		});
		// tradeinfo.php: tradenum -> that order
		s.route("tradeinfo.php", r -> {
			JSONArray rows = new JSONArray();
			JSONArray trades = s.table("trades");
			for (int i = 0; i < trades.length(); i++) {
				if (trades.getJSONObject(i).getString("tradenum").equals(r.get("tradenum"))) {
					rows.put(orderRow(trades.getJSONObject(i)));
				}
			}
			return StubServer.resultList(rows);
		});
	}
}
