package de.melrorex.http.feed;

/**
 * The loaded content of a feed, as the channel parsers read it.
 */
public interface FeedContent {

	void connect() throws Exception;

	String getCacheHash();

	String getContent();

	boolean hasContent();

	String getConnectionError();

	String getPermanentRedirectUrl();

	String getURL();
}
