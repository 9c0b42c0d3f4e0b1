package de.melrorex.podcast.episode.navigation;

/**
 * A single callback method that receives a PodcastEpisodeListChangeEvent.
 */
public interface PodcastEpisodeListListener {
	public void changed(PodcastEpisodeListChangeEvent change);
}
