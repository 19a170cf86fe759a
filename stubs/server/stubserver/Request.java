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
		} else {
			multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		}
	}

	/** A multipart/form-data body: parts with a filename go to files, the others to the fields. */
	private void multipart(byte[] body, String boundary) {
		// ISO-8859-1 keeps one char per byte, so the offsets found in the text are byte offsets
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		int start = text.indexOf(delimiter);
		while (start >= 0) {
			int headersStart = start + delimiter.length() + 2;
			int next = text.indexOf("\r\n" + delimiter, headersStart);
			int headersEnd = text.indexOf("\r\n\r\n", headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = text.substring(headersStart, headersEnd);
			String name = attribute(headers, "name");
			byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
			if (name != null && attribute(headers, "filename") != null) {
				files.put(name, content);
			} else if (name != null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			start = next + 2;
		}
	}

	/** The value of attribute="..." in a part's Content-Disposition, or null. */
	private static String attribute(String headers, String attribute) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + attribute + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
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
