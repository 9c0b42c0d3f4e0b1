/*
 * Builds the HTTP request for an RSS feed and supplies the matching parser. `createHttpRequest`
 * reads the stored feed address and cache hash from the channel model and issues a conditional,
 * gzip-accepting GET. `getPodcastChannelParser` returns a fresh RSSFeedParser for the given
 * new-episode flag.
 */
package de.melrorex.http.feed.rss;

import de.melrorex.http.HttpParameters;
import de.melrorex.http.feed.PodcastChannelParser;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

public final class RSSFeedPodcastConnectionConfig implements PodcastFeedConnectionConfig {
    @Override
    public PodcastChannelParser getPodcastChannelParser(final boolean markAsNew) {
        return new RSSFeedParser(markAsNew);
    }
    @Override
    public HttpRequest createHttpRequest(final PodcastChannelModel model) {
        final String[] acceptContentTypes = {"application/rss+xml", "application/xml"};
        final String cacheHash = model.getCacheHash();
        final String url = model.getPodcastFeedUrl();
        // URI.create throws IllegalArgumentException for a malformed stored feed address, before
        // any request is sent.
        final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(url))
                .header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher")
                .header(HttpParameters.ACCEPT_ENCODING.value(), "gzip")
                .version(HttpClient.Version.HTTP_1_1)
                .GET().timeout(Duration.ofMinutes(1));

        // Sending the stored hash as If-None-Match lets the server answer that the feed is
        // unchanged. A null or empty hash sends an unconditional request.
        if ((cacheHash != null) && (cacheHash.length() > 0)) {
            requestBuilder.header(HttpParameters.IF_NONE_MATCH.value(), cacheHash);
        }
        // header() adds a value instead of replacing one, so the request carries one accept header
        // per listed content type.
        for(String p : acceptContentTypes) {
            requestBuilder.header(HttpParameters.ACCEPT_CONTENT_TYPE.value(), p);
        }
        return requestBuilder.build();
    }
}
