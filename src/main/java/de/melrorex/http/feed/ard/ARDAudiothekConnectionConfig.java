package de.melrorex.http.feed.ard;

import de.melrorex.http.HttpParameters;
import de.melrorex.http.feed.PodcastChannelParser;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.http.feed.rss.RSSFeedPodcastConnectionConfig;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

import java.net.http.HttpRequest;

/**
 * Builds the request to the Audiothek programset API and supplies the ARD parser.
 */
public final class ARDAudiothekConnectionConfig implements PodcastFeedConnectionConfig {
    @Override
    public PodcastChannelParser getPodcastChannelParser(final boolean markAsNew) {
        return new ARDParser(markAsNew);
    }

    /**
     * The request of an RSS feed, asking for JSON instead.
     */
    @Override
    public HttpRequest createHttpRequest(final PodcastChannelModel model) {
        final String accept = HttpParameters.ACCEPT_CONTENT_TYPE.value();
        return HttpRequest.newBuilder(new RSSFeedPodcastConnectionConfig().createHttpRequest(model),
                (name, value) -> !name.equalsIgnoreCase(accept)).header(accept, "application/json").build();
    }
}
