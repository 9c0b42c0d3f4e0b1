/*
 * Splits a WebVTT text into blocks at blank lines and turns each block into a TranscriptionPart:
 * start and end converted by timeConverter, the speaker taken from before the first colon of the
 * cue text, and a color from one SpeakerColor per call. A block equal to "WEBVTT" is skipped; a
 * block that throws while parsing is logged and dropped, and the remaining blocks go on.
 */
package de.melrorex.mediaplayer.transcription;

import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.PodloveTimeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Parser for transcription in the VTT format.
 *
 */
final class TranscriptionVTTParser {

	private static final Logger LOG = Logger.getLogger(TranscriptionVTTParser.class.getName());
	@Inject
	private PodloveTimeConverter timeConverter;

	TranscriptionVTTParser() {
		Container.inject(this);
	}

	List<TranscriptionPart> parse(String vttString) {
		List<TranscriptionPart> result = new ArrayList<>();
		String[] vttParts = vttString.split("\n\n");
		SpeakerColor speakerColors = new SpeakerColor();
		for (String p : vttParts) {
			try {
				if (!p.equals("WEBVTT")) {
					// Fixed offsets read a timing line like "00:00:01.000 --> 00:00:04.500":
					// characters 0–11 are the start and 17–28 the end.
					String start = p.substring(0, 12);
					String end = p.substring(17, 29);
					// p now begins at the newline after the timing line, e.g. "\nAnna: Hello"
					// gives speaker "Anna" and text "Hello".
					p = p.substring(p.indexOf("\n"), p.length());
					String speaker = p.substring(1, p.indexOf(":"));
					String text = p.substring(p.indexOf(":") + 1, p.length()).trim();

					TranscriptionPart tp = new TranscriptionPart();
					tp.setEnd(timeConverter.convert(end)).setSpeaker(speaker)
							.setSpeakerColor(speakerColors.getColor(speaker))
							.setStart(timeConverter.convert(start)).setText(text);

					result.add(tp);
				}
			} catch (Exception e) {
				LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
			}
		}

		return result;
	}
}
