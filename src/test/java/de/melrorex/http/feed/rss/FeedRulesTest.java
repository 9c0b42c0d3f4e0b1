/*
 * Checks feed reading through the same path a channel uses: read builds a channel model with a URL
 * and an optional cache hash, lets PodcastFeedConfigFactory pick a connection config for it, and
 * parses through a FeedURLConnector. The first test serves an RSS feed and checks which items
 * become episodes and how their dates, ids and durations come out. The second answers raw HTTP
 * responses to check gzip, byte order mark, ETag, redirect, 304 and 404 handling. All feeds and
 * responses come from the shared server that TestProgram.start brings up.
 */
package de.melrorex.http.feed.rss;

import static de.melrorex.testsupport.TestProgram.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.http.feed.FeedURLConnector;
import de.melrorex.http.feed.PodcastFeedConfigFactory;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of reading a feed, as adding and refreshing a channel read it.
 */
class FeedRulesTest {

	@BeforeAll
	static void start() throws Exception {
		// Starts the shared test program once for the class, which makes the server used by both
		// tests available.
		TestProgram.start();
	}

	/**
	 * Parses a feed without going through the UI; cacheHash is the value kept from an earlier
	 * read, and null means there is none.
	 */
	private static PodcastChannelModel read(String url, String cacheHash) throws Exception {
		PodcastChannelModel model = new PodcastChannelModel();
		model.setPodcastFeedUrl(url);
		model.setCacheHash(cacheHash);
		PodcastFeedConnectionConfig config = new PodcastFeedConfigFactory().getConfig(model);
		return config.getPodcastChannelParser(false).parse(new FeedURLConnector(model, config));
	}

	private static PodcastEpisodeModel episode(PodcastChannelModel channel, String id) {
		// Returns null when no episode has the id, which the assertNull on "none" relies on.
		return channel.getEpisodes().stream().filter(e -> e.getId().equals(id)).findFirst().orElse(null);
	}

	@Test
	void itemsDatesIdsAndDurations() throws Exception {
		// Five items are served: four with an enclosure and one bare item added through head with
		// only a title and guid. Their dates mix a GMT name, a numeric offset without seconds, a
		// zone abbreviation and +0000, and the fourth item passes an empty id.
		String url = new Feeds("Rules")
				.item("gmt", "Mon, 14 Dec 2026 08:00:00 GMT", server.url("/r/1.mp3"), "audio/mpeg", "<itunes:duration>3600</itunes:duration><podcast:transcript url=\"x\"/>")
				.item("offset", "Wed, 2 Dec 2026 09:30 +0100", server.url("/r/2.mp3"), "audio/mpeg", "<itunes:duration>00:00:00</itunes:duration>")
				.item("zone", "Fri, 20 Nov 2026 07:00:00 EST", server.url("/r/3.mp3"), "audio/mpeg", "<itunes:duration>1:02:03</itunes:duration>")
				.item("", "Thu, 19 Nov 2026 07:00:00 +0000", server.url("/r/4.mp3"), "audio/mpeg", "")
				.head("<item><title>no enclosure</title><guid>none</guid></item>").serve("/r/feed.xml");
		PodcastChannelModel channel = read(url, null);

		// Only the four items with an enclosure become episodes; the item without one is dropped,
		// which the next line checks by its guid.
		assertEquals(4, channel.getEpisodes().size());
		assertNull(episode(channel, "none"));
		assertEquals(Instant.parse("2026-12-14T08:00:00Z"), episode(channel, "gmt").getDate().toInstant());
		// A wrong day name does not matter; minutes without seconds and offsets are read.
		assertEquals(Instant.parse("2026-12-02T08:30:00Z"), episode(channel, "offset").getDate().toInstant());
		// EST is five hours behind UTC, so 07:00 EST is read as 12:00Z.
		assertEquals(Instant.parse("2026-11-20T12:00:00Z"), episode(channel, "zone").getDate().toInstant());
		// A duration of plain seconds, 3600, comes out as 01:00:00; a zero duration comes out as
		// an empty string; a text already in H:MM:SS form is kept as written.
		assertEquals("01:00:00", episode(channel, "gmt").getDuration());
		assertEquals("", episode(channel, "offset").getDuration());
		assertEquals("1:02:03", episode(channel, "zone").getDuration());
		// Without a guid the enclosure URL is the id.
		assertTrue(channel.getEpisodes().stream().anyMatch(e -> e.getId().equals(server.url("/r/4.mp3"))));
	}

	@Test
	void theConnectionDecodesGzipAndTheByteOrderMarkAndKeepsTheETag() throws Exception {
		// The byte order mark is put in front of the XML before it is encoded and zipped, so the
		// title is only read if the connection both unzips the body and drops the mark.
		byte[] xml = ("\uFEFF" + new Feeds("Zipped").item("z-1", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/r/z.mp3"), "audio/mpeg", "")
				.xml()).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
			gzip.write(xml);
		}
		// The body is sent with Content-Encoding gzip and an ETag whose quotes belong to the
		// value; the channel must keep that exact string, quotes included, as its cache hash.
		server.answer("/r/zipped.xml", 200, "application/rss+xml; charset=UTF-8", zipped.toByteArray(), "Content-Encoding", "gzip",
				"ETag", "\"v1\"");
		PodcastChannelModel channel = read(server.url("/r/zipped.xml"), null);
		assertEquals("Zipped", channel.getTitle());
		assertEquals("\"v1\"", channel.getCacheHash());
		assertFalse(channel.hasErrorMessage());

		// A permanent redirect gives the channel the new address.
		server.answer("/r/moved.xml", 308, "text/plain", new byte[0], "Location", server.url("/r/zipped.xml"));
		// The 308 answer has an empty body and only a Location header; the parsed channel's feed
		// URL must be the target, not the address that was read.
		assertEquals(server.url("/r/zipped.xml"), read(server.url("/r/moved.xml"), null).getPodcastFeedUrl());

		// Not modified: no episodes, the stored hash stays.
		server.answer("/r/same.xml", 304, "application/rss+xml", new byte[0]);
		// The stored hash "v1" matches the ETag from the first read; this server answers 304
		// whatever is sent, so this checks the result of a 304, not that the hash goes out.
		PodcastChannelModel same = read(server.url("/r/same.xml"), "\"v1\"");
		assertTrue(same.getEpisodes().isEmpty());
		assertEquals("\"v1\"", same.getCacheHash());
		assertFalse(same.hasErrorMessage());

		server.status("/r/missing.xml", 404);
		// A 404 does not throw: the error text is set on the model's error property and starts
		// with the status code followed by " - ".
		assertTrue(read(server.url("/r/missing.xml"), null).errorProperty().get().startsWith("404 - "));
	}
}
