package de.melrorex.podcast.episode.navigation;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;

import java.util.List;

/**
 * Carries a channel, the affected episodes and an action code, either REMOVE or ADD.
 */
public record PodcastEpisodeListChangeEvent(PodcastChannelModel channel,List<PodcastEpisodeModel> episodeList, int action) {

	public static final int REMOVE = 1;
	public static final int ADD = 2;
}
