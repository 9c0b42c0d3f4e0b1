package de.melrorex.http.feed;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

import java.net.http.HttpRequest;

/**
 * How the feed of one kind of channel is requested and parsed.
 */
public interface PodcastFeedConnectionConfig {

	PodcastChannelParser getPodcastChannelParser(boolean markAsNew);

	HttpRequest createHttpRequest(PodcastChannelModel model);
}
