/*
 * Looks up podcasts over HTTP and turns the JSON reply into ITunesItem objects. get sends the
 * request, picks a decoder for an optional gzip body and the declared charset, and reads the text
 * line by line into one buffer through read or readUTF8. The buffer is parsed as a JSON object,
 * and its "results" array goes to parse, which pulls each field through getString and getInteger
 * keyed by the Parameter names. Nothing is shared between calls: each call builds its own
 * HttpClient and buffer.
 */
package de.melrorex.podcast.search.itunes;

import de.melrorex.http.ByteOrderMarks;
import de.melrorex.http.HttpParameters;
import de.melrorex.http.HttpResponseHeader;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonNumber;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public final class ITunesClient {
	private final static Logger LOG = Logger.getLogger(ITunesClient.class.getName());
	
	/**
	 * Constant names double as JSON keys through name(), so renaming a constant changes the key
	 * that is read.
	 */
	private enum Parameter{
		kind,
		artistName,
		collectionName,
		collectionViewUrl,
		feedUrl,
		artworkUrl100,
		country,
		genres,
		trackCount;
	}

	/**
	 * Returns null for any status of 400 or more, an array, possibly empty, otherwise; network,
	 * decoding and JSON errors propagate to the caller.
	 */
	public ITunesItem[] get(String url) throws Exception {
		LOG.info(String.format("Aufruf mit iTunesClient von %s ", url));
		HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();

		// Asks for gzip, so the reply may arrive compressed and is handled below; HTTP/1.1 is
		// forced and the whole exchange is limited to one minute.
		HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
		         .uri(URI.create(url))
		         .header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher")
		         .header(HttpParameters.ACCEPT_ENCODING.value(), "gzip")
		         .version(HttpClient.Version.HTTP_1_1)
				 .GET()
				 .timeout(Duration.ofMinutes(1));
		
		HttpRequest request = requestBuilder.build();
		HttpResponse<InputStream> response = client.send(request, HttpResponse.BodyHandlers.ofInputStream());
		
		// The body stream is closed before returning, because a stream from ofInputStream holds
		// the connection until it is closed.
		if (response.statusCode()>=400) {
			response.body().close();
			return null;
		}
		
		HttpResponseHeader headers = new HttpResponseHeader(response.headers());
		// The whole body is collected before parsing; readLine drops line ends, so each line is
		// rejoined with "\n".
		StringBuffer buffer = new StringBuffer();
		String encoding = headers.getContentEncoding();
		String charset = headers.getCharset();
		// Only an exact "gzip" Content-Encoding is unwrapped; any other or absent value reads the
		// body as it came.
		if (encoding != null && encoding.equals("gzip")) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(new GZIPInputStream(response.body()),charset)) ){
				// The charset is compared ignoring case, so "UTF-8" and "utf-8" both take the
				// BOM-stripping path.
				if (charset.toLowerCase().equals("utf-8")) {
					readUTF8(buffer, in);
				}else {
					read(buffer, in);
				}
			}
		}else {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(response.body(),charset)) ){
				if (charset.toLowerCase().equals("utf-8")) {
					readUTF8(buffer, in);
				}else {
					read(buffer, in);
				}
			}
		}
	
		JsonObject jsonObject = Json.createReader(new StringReader(buffer.toString())).readObject();
		JsonArray values = jsonObject.getJsonArray("results");
		return parse(values);
	}
	
	/**
	 * Keeps an entry only when kind equals "podcast" ignoring case and feedUrl is present; for
	 * three results where one has kind "episode", two items come back.
	 */
	private ITunesItem[] parse(JsonArray values) throws Exception {
		List<ITunesItem> result = new ArrayList<>();
		int size = values.size();
		for (int i=0;i<size;i++) {
			// Each entry has its own try, so an entry that fails to read is logged and skipped
			// while the rest are still returned.
			try {
				JsonObject entry = values.getJsonObject(i);
				ITunesItem item = new ITunesItem();
				String type = getString(Parameter.kind,entry);
				if (type != null && type.equalsIgnoreCase("podcast")) {
					String feedUrl = getString(Parameter.feedUrl,entry);
					if (feedUrl != null) {
						item.setFeedUrl(feedUrl);
						item.setArtist(getString(Parameter.artistName,entry));
						item.setCountry(getString(Parameter.country,entry));
						item.setName(getString(Parameter.collectionName,entry));
						item.setImageUrl(getString(Parameter.artworkUrl100,entry));
						item.setHomepageUrl(getString(Parameter.collectionViewUrl,entry));
						item.setEpisodeCount(getInteger(Parameter.trackCount,entry));
						// Each genre is cast to JsonString; a non-string element throws and the
						// whole entry is dropped by the catch below.
						entry.getJsonArray(Parameter.genres.name()).forEach((v) -> item.addGenres(((JsonString) v).getString()));
							
						result.add(item);
					}
				}
			}catch (Exception e) {
				LOG.log(Level.INFO, e.getMessage(), e);
			}
		}
		 
		// Yields an empty array, not null, when no entry qualifies.
		return result.toArray(new ITunesItem[result.size()]);
	}
	
	/**
	 * Returns null when the key is absent; intValue drops any fraction, so 12.7 becomes 12.
	 */
	private Integer getInteger(Parameter p,JsonObject o)
	{
		JsonNumber value = o.getJsonNumber(p.name()); 
		
		if (value == null) {
			return null;
		}
		
		return value.intValue();
	}
	
	/**
	 * Returns null when the key is absent; a present value that is not a JSON string makes
	 * getJsonString throw.
	 */
	private String getString(Parameter p,JsonObject o) {
		JsonString value = o.getJsonString(p.name()); 
		
		if (value == null) {
			return null;
		}
		
		return value.getString();
	}

	/**
	 * Java's UTF-8 decoder keeps a leading byte order mark as a character, so one character is cut
	 * from the first line if it starts with the mark; later lines are left alone.
	 */
	private void readUTF8(StringBuffer buffer, BufferedReader in) throws IOException {
		String line;
		boolean firstLine = true;
		
		while ( (line = in.readLine()) != null ) {
			if (firstLine) {
				if (line.startsWith(ByteOrderMarks.UTF8_BOM.value())) {
					line = line.substring(1);
				}
				
				firstLine = false;
			}
			// Every line, the last included, gets "\n", so "\r\n" endings become "\n"; the JSON
			// parser ignores this whitespace.
			buffer.append(line+"\n");
		}
	}

	private void read(StringBuffer buffer, BufferedReader in) throws IOException {
		String line;
		while ( (line = in.readLine()) != null ) {
			buffer.append(line+"\n");
		}
	}

}
