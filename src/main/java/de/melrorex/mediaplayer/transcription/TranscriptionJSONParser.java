/*
 * Turns a JSON array of objects into TranscriptionPart lists in two layouts. parse(String) reads
 * remote transcriptions that give times as start_ms/end_ms numbers or as start/end values for
 * timeConverter, and speakers as voice, speaker or speaker_id, coloring them through one
 * SpeakerColor per call. parse(Path) reads the layout EpisodeTranscription.save writes, taking
 * start, end, speaker, speakerColor and text as stored. Keys other than these are ignored. The
 * @Inject converter is left to Container.inject in the constructor.
 */
package de.melrorex.mediaplayer.transcription;

import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.time.PodloveTimeConverter;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Parser for transcriptions in JSON format, either from remote or from the local file.
 *
 */
public final class TranscriptionJSONParser {

	@Inject
	private PodloveTimeConverter timeConverter;

	TranscriptionJSONParser() {
		Container.inject(this);
	}

	List<TranscriptionPart> parse(String jsonString) {
		List<TranscriptionPart> result = new ArrayList<>();
		JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
		JsonArray parts = jsonReader.readArray();

		// One instance for the whole call, so every part of this transcription asks the same
		// SpeakerColor for its speaker's color.
		final SpeakerColor speakerColors = new SpeakerColor();

		parts.forEach(element -> {
			JsonObject part = element.asJsonObject();
			final TranscriptionPart p = new TranscriptionPart();

			// Keys are handled in the object's iteration order; start_ms and end_ms always
			// overwrite, while start and end only fill a missing value, so
			// {"start":"00:00:01.000","start_ms":1500} ends with 1500 in either order.
			part.forEach(new BiConsumer<String, JsonValue>() {

				@Override
				public void accept(String key, JsonValue value) {
					switch (key) {
					case "text":
						p.setText(part.getString(key));
						break;
					// voice always sets the name, and the color while none is set. speaker and
					// speaker_id set the name only when no name exists yet.
					case "voice":
						p.setSpeaker(part.getString(key));
						if (p.getSpeakerColor() == null) {
							p.setSpeakerColor(speakerColors.getColor(p.getSpeaker()));
						}
						break;
					case "speaker":
					case "speaker_id":
						if (p.getSpeaker() == null) {
							p.setSpeaker(part.getString(key));
						}
						p.setSpeakerColor(speakerColors.getColor(p.getSpeaker()));
						break;
					case "start_ms":
						p.setStart(part.getJsonNumber(key).longValue());
						break;
					case "end_ms":
						p.setEnd(part.getJsonNumber(key).longValue());
						break;
					case "start":
						if (p.getStart() == null) {
							// A JSON string is converted from its text; any other value from its
							// JSON form, e.g. the number 12.5 becomes "12.5".
							p.setStart(timeConverter.convert(value instanceof JsonString s ? s.getString() : value.toString()));
						}
						break;
					case "end":
						if (p.getEnd() == null) {
							p.setEnd(timeConverter.convert(value instanceof JsonString s ? s.getString() : value.toString()));
						}
						break;
					}
				}
			});
			// A part with no voice, speaker or speaker_id key gets the name "Unknown Speaker" and
			// a color for that name.
			if (p.getSpeaker() == null) {
				p.setSpeaker("Unknown Speaker");
				p.setSpeakerColor(speakerColors.getColor(p.getSpeaker()));
			}
			result.add(p);
		});

		return result;
	}

	List<TranscriptionPart> parse(Path file) throws IOException {
		// Read as UTF-8, the same charset save uses when writing.
		String jsonString = Files.readString(file, StandardCharsets.UTF_8);
		List<TranscriptionPart> result = new ArrayList<>();
		JsonReader jsonReader = Json.createReader(new StringReader(jsonString));
		JsonArray parts = jsonReader.readArray();

		parts.forEach(element -> {
			JsonObject part = element.asJsonObject();
			final TranscriptionPart p = new TranscriptionPart();

			part.forEach(new BiConsumer<String, JsonValue>() {

				@Override
				public void accept(String key, JsonValue value) {
					switch (key) {
					case "text":
						p.setText(part.getString(key));
						break;
					case "speaker":
						p.setSpeaker(part.getString(key));
						break;
					case "speakerColor":
						p.setSpeakerColor(part.getString(key));
						break;
					case "start":
						// Here start and end are already milliseconds, so no time conversion or
						// color lookup happens.
						p.setStart(part.getJsonNumber(key).longValue());
						break;
					case "end":
						p.setEnd(part.getJsonNumber(key).longValue());
						break;
					}
				}
			});
			// Parts missing a key are added with that field left unset.
			result.add(p);
		});

		return result;
	}
}
