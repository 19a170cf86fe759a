// Part of the server stand-in: the user, points and order paths of api.md.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class UsersApi {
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

	/** The login row of a user: what login.php and register.php answer. */
	static JSONObject loginRow(JSONObject u) throws Exception {
		JSONObject row = new JSONObject();
		for (String f : new String[] {"u_id", "userhead", "nickname", "cartype1", "cartype2", "carlogo", "km", "jifen"}) {
			row.put(f, u.get(f));
		}
		return row;
	}

	static void register(StubServer s) {
		// login.php: username, password (md5) -> the user's row, result 0 on a wrong pair
		s.route("login.php", r -> {
			JSONObject u = user(s, r.get("username"), r.get("password"));
			return StubServer.resultList(u == null ? new JSONArray() : new JSONArray().put(loginRow(u)));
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
	}
}
