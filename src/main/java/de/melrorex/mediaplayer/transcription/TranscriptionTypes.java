package de.melrorex.mediaplayer.transcription;

/**
 * The transcript formats that can be parsed. The settings store these names.
 */
public enum TranscriptionTypes {
	JSON, VTT
}
