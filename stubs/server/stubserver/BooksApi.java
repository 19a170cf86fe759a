// Part of the server stand-in: the book paths of api.md.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

class BooksApi {
	static void register(StubServer s) {
		// book.php: every book, or those of one category (type)
		s.route("book.php", r -> {
			JSONArray rows = new JSONArray();
			JSONArray books = s.table("books");
			for (int i = 0; i < books.length(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (r.get("type").isEmpty() || r.get("type").equals(b.getString("type"))) {
					rows.put(b);
				}
			}
			return StubServer.tagList(rows);
		});
	}
}
