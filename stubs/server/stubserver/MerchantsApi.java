// Part of the server stand-in: the merchant paths the app calls (car wash, offers, maintenance, their
// reviews, and the HTML pages of services). Each service row names its merchant (xiche_username,
// youhui_username, baoyang_username = m_username of the merchants table); the lists join in the
// merchant's fields and its distance "dis" in metres from the request's lat/lng. Reviews (table
// pinglun) name their user by u_id of the users table, whose nickname and userhead are joined in.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MerchantsApi {
	/** Rows of one list page, and reviews of one page of a service. */
	private static final int PAGE = 10;
	private static final int REVIEWS = 5;

	interface Keep {
		boolean test(JSONObject row, JSONObject merchant) throws Exception;
	}

	static void register(StubServer s) {
		// xiche.php: every wash service, sorted by desc (dis | xiche_price | xiche_buy_count)
		s.route("xiche.php", r -> StubServer.tagList(list(s, "xiche", r, (row, m) -> true)));
		s.route("xicheinfolist.php", r -> info(s, "xiche", r));
		// youhui.php: every offer; youhui_tdtj.php: the offers of one merchant
		s.route("youhui.php", r -> StubServer.tagList(list(s, "youhui", r, (row, m) -> true)));
		s.route("youhui_tdtj.php", r -> StubServer.tagList(list(s, "youhui", r,
				(row, m) -> m.getString("m_username").equals(r.get("merchant")))));
		s.route("youhuiinfolist.php", r -> info(s, "youhui", r));
		// baoyang.php: one service type (bytype) for the car (ctype); baoyang_tips.php: every type
		// for the car; baoyang_city.php: every type for the car in one city; baoyang_tdtj.php: the
		// services of one merchant
		s.route("baoyang.php", r -> StubServer.tagList(list(s, "baoyang", r,
				(row, m) -> fits(row, r) && row.getString("baoyang_type").equals(r.get("bytype")))));
		s.route("baoyang_tips.php", r -> StubServer.tagList(list(s, "baoyang", r, (row, m) -> fits(row, r))));
		s.route("baoyang_city.php", r -> StubServer.tagList(list(s, "baoyang", r,
				(row, m) -> fits(row, r) && (r.get("city").isEmpty() || m.getString("city").equals(r.get("city"))))));
		s.route("baoyang_tdtj.php", r -> StubServer.tagList(list(s, "baoyang", r,
				(row, m) -> m.getString("m_username").equals(r.get("merchant")))));
		s.route("baoyanginfolist.php", r -> info(s, "baoyang", r));
		// the HTML pages
		s.route("webviewinfo.php", r -> servicePage(s, r));
		s.route("xr_nuochedianhua.php", r -> nuochePage(s));
		s.route("xr_more.php", r -> morePage(s, r));
	}

	/** A service fits the car (ctype = cartype2) when it is for every car ("") or for that one; no car set ("0" or "") takes all. */
	private static boolean fits(JSONObject row, Request r) throws Exception {
		String car = r.get("ctype");
		String own = row.getString("ctype");
		return car.isEmpty() || car.equals("0") || own.isEmpty() || own.equals(car);
	}

	static JSONObject merchant(StubServer s, String name) throws Exception {
		JSONArray all = s.table("merchants");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("m_username").equals(name)) {
				return all.getJSONObject(i);
			}
		}
		throw new IllegalStateException("no merchant " + name);
	}

	static JSONObject row(StubServer s, String table, String id) throws Exception {
		JSONArray all = s.table(table);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString(table + "_id").equals(id)) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The row with its merchant's fields joined in. */
	private static JSONObject joined(JSONObject row, JSONObject m) throws Exception {
		JSONObject out = new JSONObject(row.toString());
		for (Iterator<String> keys = m.keys(); keys.hasNext();) {
			String key = keys.next();
			out.put(key, m.get(key));
		}
		return out;
	}

	/**
	 * The kept rows of a service table, each with its merchant and "dis", pinned rows first, then
	 * by the request's desc: distance and price rising, sales falling; then one page of them.
	 */
	private static JSONArray list(StubServer s, String table, Request r, Keep keep) throws Exception {
		double lat = r.getDouble("lat", 0);
		double lng = r.getDouble("lng", 0);
		List<JSONObject> rows = new ArrayList<>();
		JSONArray all = s.table(table);
		for (int i = 0; i < all.length(); i++) {
			JSONObject row = all.getJSONObject(i);
			JSONObject m = merchant(s, row.getString(table + "_username"));
			if (keep.test(row, m)) {
				JSONObject out = joined(row, m);
				long dis = Math.round(StubServer.metres(lat, lng, m.getDouble("m_latitude"), m.getDouble("m_longitude")));
				out.put("dis", String.valueOf(dis));
				rows.add(out);
			}
		}
		String desc = r.get("desc");
		Comparator<JSONObject> order = Comparator.comparingInt(o -> -o.optInt(table + "_zhiding"));
		if (desc.equals("dis") || desc.equals(table + "_price")) {
			order = order.thenComparingDouble(o -> o.optDouble(desc));
		} else if (desc.equals(table + "_buy_count")) {
			order = order.thenComparingDouble(o -> -o.optDouble(desc));
		}
		rows.sort(order.thenComparingInt(o -> o.optInt(table + "_id")));
		return StubServer.page(new JSONArray(rows), table + "_id", r, PAGE);
	}

	/**
	 * One service (xiche_id names it for all three kinds) and a page of its reviews, newest first:
	 * tag 1 header and reviews, 2 header only, 0 no such service.
	 */
	private static JSONObject info(StubServer s, String table, Request r) throws Exception {
		JSONObject row = row(s, table, r.get("xiche_id"));
		JSONObject answer = new JSONObject().put("tag", 0).put("info", new JSONArray()).put("list", new JSONArray());
		if (row == null) {
			return answer;
		}
		answer.put("info", new JSONArray().put(joined(row, merchant(s, row.getString(table + "_username")))));
		List<JSONObject> reviews = new ArrayList<>();
		JSONArray all = s.table("pinglun");
		for (int i = 0; i < all.length(); i++) {
			JSONObject p = all.getJSONObject(i);
			if (p.getString("pinglun_type").equals(table) && p.getString("pinglun_target").equals(r.get("xiche_id"))) {
				JSONObject out = new JSONObject(p.toString());
				JSONObject u = UsersApi.userBy(s, "u_id", p.getString("u_id"));
				out.put("nickname", u == null ? "" : u.getString("nickname"));
				out.put("userhead", u == null ? "" : u.getString("userhead"));
				reviews.add(out);
			}
		}
		reviews.sort(Comparator.comparing((JSONObject o) -> o.optString("pinglun_time")).reversed());
		JSONArray page = StubServer.page(new JSONArray(reviews), "pinglun_id", r, REVIEWS);
		return answer.put("tag", page.length() > 0 ? 1 : 2).put("list", page);
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
				+ "<h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	private static String line(String label, String value) {
		return "<p>" + esc(label) + esc(value) + "</p>";
	}

	private static String tel(String tel) {
		return "<a href=\"tel:" + esc(tel) + "\">" + esc(tel) + "</a>";
	}

	/** webviewinfo.php?type=xiche|youhui|baoyang&id=...: the details of one service. */
	private static String servicePage(StubServer s, Request r) throws Exception {
		String type = r.get("type");
		if (!type.equals("xiche") && !type.equals("youhui") && !type.equals("baoyang")) {
			return html("没有找到该服务", "");
		}
		JSONObject row = row(s, type, r.get("id"));
		if (row == null) {
			return html("没有找到该服务", "");
		}
		JSONObject m = merchant(s, row.getString(type + "_username"));
		String name = type.equals("xiche") ? "洗车服务" : type.equals("youhui") ? row.getString("youhui_title") : row.getString("baoyang_name");
		String img = type.equals("baoyang") ? m.getString("m_image") : row.getString(type + "_img");
		StringBuilder body = new StringBuilder("<img src=\"" + esc(img) + "\" width=\"100%\">");
		body.append(line("", name));
		if (row.has(type + "_info")) {
			body.append(line("", row.getString(type + "_info")));
		}
		body.append(line("价格：￥", row.getString(type + "_price"))).append(line("原价：￥", row.getString(type + "_yuanjia")));
		if (type.equals("baoyang")) {
			body.append("<table>");
			for (int i = 1; i <= 6; i++) {
				if (!row.getString("baoyang_info_price" + i).equals("0")) {
					body.append("<tr><td>").append(esc(row.getString("baoyang_info" + i))).append("</td><td>￥")
							.append(esc(row.getString("baoyang_info_price" + i))).append("</td></tr>");
				}
			}
			body.append("</table>");
		}
		body.append(line("地址：", m.getString("m_address"))).append("<p>电话：").append(tel(m.getString("m_telephone"))).append("</p>")
				.append(line("购买须知：", m.getString("m_xuzhi")));
		return html(m.getString("m_logo"), body.toString());
	}

	/** xr_nuochedianhua.php: the move-my-car numbers of each area. */
	private static String nuochePage(StubServer s) throws Exception {
		StringBuilder body = new StringBuilder();
		JSONArray all = s.table("nuochedianhua");
		for (int i = 0; i < all.length(); i++) {
			JSONObject n = all.getJSONObject(i);
			body.append("<p>").append(esc(n.getString("name"))).append("（").append(esc(n.getString("area"))).append("）：")
					.append(tel(n.getString("tel"))).append("</p>");
		}
		return html("挪车电话", body.toString());
	}

	/** xr_more.php?id=...: a page of the xr_more table, followed by every merchant and its number. */
	private static String morePage(StubServer s, Request r) throws Exception {
		JSONArray pages = s.table("xr_more");
		for (int i = 0; i < pages.length(); i++) {
			JSONObject p = pages.getJSONObject(i);
			if (p.getString("id").equals(r.get("id"))) {
				StringBuilder body = new StringBuilder(line("", p.getString("info")));
				JSONArray all = s.table("merchants");
				for (int j = 0; j < all.length(); j++) {
					JSONObject m = all.getJSONObject(j);
					body.append("<p><b>").append(esc(m.getString("m_logo"))).append("</b><br>").append(esc(m.getString("m_address")))
							.append("<br>").append(tel(m.getString("m_telephone"))).append("</p>");
				}
				return html(p.getString("title"), body.toString());
			}
		}
		return html("没有此页面", "");
	}
}
