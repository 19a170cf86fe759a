// Part of the server stand-in: the car type paths the app calls (brands, models, a user's car).
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class CarsApi {
	static void register(StubServer s) {
		// getcartype1list.php: every brand
		s.route("getcartype1list.php", r -> StubServer.resultList(s.table("cartype1")));
		// getcartype2list.php: the models of one brand (type)
		s.route("getcartype2list.php", r -> {
			JSONArray rows = new JSONArray();
			JSONArray all = s.table("cartype2");
			for (int i = 0; i < all.length(); i++) {
				JSONObject t = all.getJSONObject(i);
				if (t.getString("c_type1").equals(r.get("type"))) {
					rows.put(t);
				}
			}
			return StubServer.resultList(rows);
		});
		// cartypeupdate.php: username, cartype1, cartype2, carlogo, km -> that user's car in the users table
		s.route("cartypeupdate.php", r -> {
			JSONObject u = UsersApi.userBy(s, "username", r.get("username"));
			if (u != null) {
				for (String f : new String[] {"cartype1", "cartype2", "carlogo", "km"}) {
					u.put(f, r.get(f));
				}
			}
			return new JSONObject().put("result", u == null ? 0 : 1);
		});
	}
}
