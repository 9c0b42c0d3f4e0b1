package de.melrorex.http.feed;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

/**
 * Turns the content of a feed into a channel with its episodes.
 */
public interface PodcastChannelParser {

	PodcastChannelModel parse(FeedContent connection) throws Exception;
}
