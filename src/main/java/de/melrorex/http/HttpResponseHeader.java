/*
 * Wraps the headers of an HTTP response and reads three values from them: the entity tag, the
 * content encoding and the charset.
 */
package de.melrorex.http;

import java.net.http.HttpHeaders;
import java.util.List;

public final class HttpResponseHeader {
	private final HttpHeaders headers;

	public HttpResponseHeader(HttpHeaders headers) {
		this.headers = headers;
	}

	/**
	 * The argument is not used. The result is the response's ETag, or an empty string when the
	 * header is absent.
	 */
	public String getNewETag(String currentETag) {
		return headers.firstValue(HttpParameters.ETAG.value()).orElse("");
	}

	public String getContentEncoding() {
		return headers.firstValue(HttpParameters.CONTENT_ENCODING.value()).orElse(null);
	}

	/**
	 * Searches each Content-Type value for a case-sensitive "charset=" parameter. For example,
	 * text/xml; charset="ISO-8859-1" yields ISO-8859-1, with the quotes stripped. Without such a
	 * parameter the result is UTF-8.
	 */
	public String getCharset() {
		List<String> list = headers.allValues(HttpParameters.CONTENT_TYPE.value());
		if (list == null || list.isEmpty())
			return "UTF-8";

		for (String v : list) {
			String[] strings = v.split(";");
			for (String s : strings) {
				s = s.trim();
				if (s.startsWith("charset="))
					return s.substring(8).replaceAll("\"", "").replaceAll("'", "");
			}
		}
		return "UTF-8";
	}
}
