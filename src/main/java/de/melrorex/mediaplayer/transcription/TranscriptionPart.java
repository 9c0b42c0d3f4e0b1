/*
 * Mutable holder for one transcript part. Its setters return this, so a parser can fill a part in
 * one chained expression.
 */
package de.melrorex.mediaplayer.transcription;

/**
 * One spoken part of a transcript. Start and end are in milliseconds.
 */
final class TranscriptionPart {

	/**
	 * Boxed, so an unset start or end stays null rather than zero.
	 */
	private Long start;
	private Long end;
	private String speaker;
	private String speakerColor;
	private String text;

	Long getStart() {
		return start;
	}

	TranscriptionPart setStart(Long start) {
		this.start = start;
		return this;
	}

	Long getEnd() {
		return end;
	}

	TranscriptionPart setEnd(Long end) {
		this.end = end;
		return this;
	}

	String getSpeaker() {
		return speaker;
	}

	TranscriptionPart setSpeaker(String speaker) {
		this.speaker = speaker;
		return this;
	}

	String getSpeakerColor() {
		return speakerColor;
	}

	TranscriptionPart setSpeakerColor(String speakerColor) {
		this.speakerColor = speakerColor;
		return this;
	}

	String getText() {
		return text;
	}

	TranscriptionPart setText(String text) {
		this.text = text;
		return this;
	}
}
