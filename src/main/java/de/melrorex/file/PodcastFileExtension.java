package de.melrorex.file;

/**
 * File extensions of the media files, in lower case and without the dot.
 */
public final class PodcastFileExtension {

	public static final String[] audioList = { "mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "aif", "aiff", "flac" };

	public static final String[] videoList = { "mp4", "m4v", "mov", "flv", "webm" };

	private PodcastFileExtension() {
	}
}
