package de.melrorex.http.feed.ard;

import de.melrorex.http.HttpParameters;
import de.melrorex.http.feed.PodcastChannelParser;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.time.Duration;

/**
 * Builds the request to the Audiothek programset API and supplies the ARD parser.
 */
public final class ARDAudiothekConnectionConfig implements PodcastFeedConnectionConfig {
    @Override
    public PodcastChannelParser getPodcastChannelParser(final boolean markAsNew) {
        return new ARDParser(markAsNew);
    }

    @Override
    public HttpRequest createHttpRequest(final PodcastChannelModel model) {
        final String cashHash = model.getCachHash();
        final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder().uri(URI.create(model.getPodcastFeedUrl()))
                .header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher")
                .header(HttpParameters.ACCEPT_ENCODING.value(), "gzip, deflate")
                .header(HttpParameters.ACCEPT_CONTENT_TYPE.value(), "application/json")
                .version(HttpClient.Version.HTTP_1_1)
                .GET().timeout(Duration.ofMinutes(1));
        if ((cashHash != null) && (cashHash.length() > 0)) {
            requestBuilder.header(HttpParameters.IF_NONE_MATCH.value(), cashHash);
        }
        return requestBuilder.build();
    }
}
