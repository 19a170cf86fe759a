// Part of the server stand-in: the form fields of one request (query string and POST body).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Request {
	private final Map<String, String> fields = new HashMap<>();
	/** Files of a multipart body, by field name. */
	public final Map<String, byte[]> files = new HashMap<>();

	Request(HttpExchange ex) throws IOException {
		parse(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("multipart/")) {
			parse(new String(body, StandardCharsets.ISO_8859_1));
		}
	}

	private void parse(String form) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	/** The field, or "" when the request has none. */
	public String get(String name) {
		String v = fields.get(name);
		return v == null ? "" : v;
	}

	public double getDouble(String name, double fallback) {
		try {
			return Double.parseDouble(get(name));
		} catch (NumberFormatException e) {
			return fallback;
		}
	}
}
