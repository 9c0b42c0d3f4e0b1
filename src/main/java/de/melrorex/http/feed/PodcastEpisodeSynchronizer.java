/*
 * Copies updated metadata from a freshly parsed episode onto the matching stored episode.
 * Description, duration, link and subtitle are overwritten when the new value is non-null and
 * different. Chapters and transcriptions are copied only when the stored episode has none, so an
 * existing list is never merged or duplicated.
 */
package de.melrorex.http.feed;

import de.melrorex.mediaplayer.transcription.TranscriptionsLocations;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

final class PodcastEpisodeSynchronizer {

	void synchronizeEpisode(PodcastEpisodeModel currentEpisode, PodcastEpisodeModel newEpisode) {

		if (!equals(currentEpisode.getDescription(), newEpisode.getDescription())) {
			currentEpisode.setDescription(newEpisode.getDescription());
		}

		if (newEpisode.hasChapters() && !currentEpisode.hasChapters()) {
			for (Chapter c : newEpisode.getChapters())
				currentEpisode.addChapter(c);
		}

		if (newEpisode.hasTranscriptions() && !currentEpisode.hasTranscriptions()) {
			for (TranscriptionsLocations tl : newEpisode.getTranscriptions())
				currentEpisode.addTranscription(tl);
		}

		if (!equals(currentEpisode.getDuration(), newEpisode.getDuration())) {
			currentEpisode.setDuration(newEpisode.getDuration());
		}

		if (!equals(currentEpisode.getLink(), newEpisode.getLink())) {
			currentEpisode.setLink(newEpisode.getLink());
		}

		if (!equals(currentEpisode.getSubtitle(), newEpisode.getSubtitle())) {
			currentEpisode.setSubtitle(newEpisode.getSubtitle());
		}
	}

	/**
	 * A null new value counts as equal, so a missing field in the fresh feed never erases a stored
	 * value. A null current value with a non-null new value counts as different.
	 */
	private boolean equals(String c, String n) {
		if (n == null)
			return true;
		if (c == null && n != null)
			return false;
		return c.equals(n);
	}
}
