package de.melrorex.http;

/**
 * Names of the HTTP headers the program sends and reads.
 */
public enum HttpParameters {
	USER_AGENT("User-Agent"),
	ACCEPT_ENCODING("Accept-Encoding"),
	IF_NONE_MATCH("If-None-Match"),
	ACCEPT_CONTENT_TYPE("Accept"),
	CONTENT_LENGTH("Content-Length"),
	CONTENT_TYPE("Content-Type"),
	CONTENT_ENCODING("Content-Encoding"),
	ETAG("ETag");

	private final String value;

	HttpParameters(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}
}
