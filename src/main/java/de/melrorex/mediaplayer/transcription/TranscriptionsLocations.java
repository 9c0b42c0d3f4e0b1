package de.melrorex.mediaplayer.transcription;

/**
 * Where the transcript of an episode can be loaded from, and in which format.
 */
public record TranscriptionsLocations(TranscriptionTypes type, String url) {
}
