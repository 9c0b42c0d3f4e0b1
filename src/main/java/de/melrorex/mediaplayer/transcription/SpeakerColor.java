package de.melrorex.mediaplayer.transcription;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives each speaker of one transcript a CSS colour; the same speaker keeps the same colour.
 */
final class SpeakerColor {

	private static final String[] COLORS = { "#e6a23c", "#67c23a", "#409eff", "#f56c6c", "#b37feb", "#36cfc9",
			"#ff85c0", "#bae637" };

	private final Map<String, String> colors = new HashMap<>();

	String getColor(String speaker) {
		return colors.computeIfAbsent(speaker, s -> COLORS[colors.size() % COLORS.length]);
	}
}
