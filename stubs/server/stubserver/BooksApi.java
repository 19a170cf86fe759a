// Part of the server stand-in: the book paths the app calls (book.php, book_search.php, and the book
// files at each book's `urls`, bookfile.php?id=N).
package stubserver;

import java.nio.charset.StandardCharsets;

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
		// book_search.php: the books whose title holds the given title
		s.route("book_search.php", r -> {
			JSONArray rows = new JSONArray();
			JSONArray books = s.table("books");
			for (int i = 0; i < books.length(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (b.getString("title").contains(r.get("title"))) {
					rows.put(b);
				}
			}
			return StubServer.tagList(rows);
		});
		// bookfile.php?id=N: the text of book N (its title, author and chapters made from its
		// info); an unknown id fails (status 500)
		s.route("bookfile.php", r -> {
			JSONArray books = s.table("books");
			for (int i = 0; i < books.length(); i++) {
				JSONObject b = books.getJSONObject(i);
				if (b.getString("id").equals(r.get("id"))) {
					StringBuilder text = new StringBuilder();
					text.append(b.getString("title")).append("\n作者：").append(b.getString("auther")).append("\n\n");
					for (int c = 1; c <= 200; c++) {
						text.append("第").append(c).append("节\n").append(b.getString("info")).append("\n\n");
					}
					return text.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
			throw new IllegalArgumentException("no book " + r.get("id"));
		});
	}
}
