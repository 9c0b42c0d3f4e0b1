/*
 * Fetches a podcast channel's feed text over HTTP for a parser, using the request built by the
 * channel's connection config. connect must run before the getters: it stores the decoded body, or
 * null, together with the cache hash and any error message or permanent redirect target. A null
 * body means either "not modified" (304), a failed or HTML response, or a feed URL that is not
 * HTTP. The body is decoded with the charset from the headers and unwrapped from gzip when the
 * Content-Encoding says so.
 */
package de.melrorex.http.feed;

import de.melrorex.http.ByteOrderMarks;
import de.melrorex.http.HttpParameters;
import de.melrorex.http.HttpResponseHeader;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

public final class FeedURLConnector implements FeedContent {

	@Inject
	private LanguageResource languageResource;

	/**
	 * Holds the response's ETag, or the channel's stored hash after a 304 reply. It stays null if
	 * no usable response arrived.
	 */
	private String cacheHash;
	private final PodcastChannelModel model;
	private String content;

	private String connectionError;
	private String permanentRedirectUrl;
	private final PodcastFeedConnectionConfig config;

	public FeedURLConnector(PodcastChannelModel model, PodcastFeedConnectionConfig config) throws IOException {
		this.model = model;
		this.config = config;
		Container.inject(this);
	}

	@Override
	public void connect() throws Exception {
		content = readContent();
	}

	private String readContent() throws Exception {
		var url = getURL();
		var cacheHash = model.getCacheHash();

		// A URL not starting with "http" (case-insensitive) yields no content and sets no
		// connection error.
		if (!url.toLowerCase().startsWith("http"))
			return null;

		var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
		var request = config.createHttpRequest(model);

		var response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());

		// On 304 the stored hash is kept, so callers can see that the feed is unchanged.
		if (response.statusCode() == 304) {
			this.cacheHash = model.getCacheHash();
			response.body().close();
			return null;
		} else if (response.statusCode() >= 400) {
			// For example, a 404 reply becomes "404 - " followed by the localized refresh error
			// text.
			connectionError = response.statusCode() + " - " + languageResource.messageForKey(LanguageKeys.errorMessageRefreshFeed);
			response.body().close();
			return null;
		}

		var headers = new HttpResponseHeader(response.headers());
		this.cacheHash = headers.getNewETag(cacheHash);

		var contentType = response.headers().firstValue(HttpParameters.CONTENT_TYPE.value()).orElse(null);

		// An HTML page is not a feed, so it is rejected before any body is read.
		if (contentType != null && contentType.startsWith("text/html")) {
			connectionError = "Can't parse HTML Format Response.";
			response.body().close();
			return null;
		}

		var buffer = new StringBuffer();
		var encoding = headers.getContentEncoding();
		var charset = headers.getCharset();
		// The Java HttpClient hands the raw bytes through, so a gzip-encoded body must be wrapped
		// in GZIPInputStream before characters can be decoded.
		if (encoding != null && encoding.equals("gzip")) {
			try (var in = new BufferedReader(new InputStreamReader(new GZIPInputStream(response.body()), charset))) {
				if (charset.toLowerCase().equals("utf-8"))
					readUTF8(buffer, in);
				else
					read(buffer, in);
			}
		} else {
			try (var in = new BufferedReader(new InputStreamReader(response.body(), charset))) {
				if (charset.toLowerCase().equals("utf-8"))
					readUTF8(buffer, in);
				else
					read(buffer, in);
			}
		}

		// permanentRedirectUrl is set only when the final URI differs from the requested one and
		// the redirect that led to it had status 308.
		if (!response.uri().equals(request.uri())) {
			if (response.previousResponse().map(HttpResponse::statusCode).orElse(0) == 308) {
				permanentRedirectUrl = response.uri().toString();
			}
		}

		return buffer.toString();
	}

	/**
	 * readLine drops line terminators and each line gets "\n" back, so CRLF input becomes LF. A
	 * leading UTF-8 byte order mark, which decodes as one character, is removed from the first
	 * line only.
	 */
	private void readUTF8(StringBuffer buffer, BufferedReader in) throws IOException {
		String line;
		boolean firstLine = true;

		while ((line = in.readLine()) != null) {
			if (firstLine) {
				if (line.startsWith(ByteOrderMarks.UTF8_BOM.value()))
					line = line.substring(1);
				firstLine = false;
			}
			buffer.append(line + "\n");
		}
	}

	private void read(StringBuffer buffer, BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			buffer.append(line + "\n");
		}
	}

	@Override
	public String getCacheHash() {
		return cacheHash;
	}

	@Override
	public String getContent() {
		return content;
	}

	@Override
	public boolean hasContent() {
		return content != null;
	}

	@Override
	public String getConnectionError() {
		return connectionError;
	}

	@Override
	public String getPermanentRedirectUrl() {
		return permanentRedirectUrl;
	}

	@Override
	public String getURL() {
		return model.getPodcastFeedUrl();
	}
}
