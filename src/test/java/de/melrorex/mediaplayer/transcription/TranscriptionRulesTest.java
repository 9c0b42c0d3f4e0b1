/*
 * Checks the two transcript parsers directly on strings: the VTT parser on cues with speaker
 * prefixes and one broken block, and the JSON parser on parts whose times are either text or
 * millisecond numbers. TestProgram is started first, as in the other tests.
 */
package de.melrorex.mediaplayer.transcription;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.melrorex.testsupport.TestProgram;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules of reading transcripts: times, speakers and their colours.
 */
class TranscriptionRulesTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
	}

	@Test
	void vttCuesGiveTimesSpeakersAndOneColourPerSpeaker() {
		List<TranscriptionPart> parts = new TranscriptionVTTParser().parse("WEBVTT\n\n"
				+ "00:00:01.000 --> 00:00:04.500\nAnna: Hello\n\n"
				+ "00:00:05.000 --> 00:01:02.000\nBen: Hi Anna\n\n"
				+ "broken cue\n\n"
				+ "00:01:03.000 --> 00:01:04.000\nAnna: Bye");
		// The block without a time line is skipped, so four blocks give three parts.
		assertEquals(3, parts.size());
		assertEquals(1000L, parts.get(0).getStart());
		// The cue written as ending at 00:00:04.500 is expected to end at 4000 ms.
		assertEquals(4000L, parts.get(0).getEnd());
		// 00:01:02.000 is 62 s, so 62000 ms.
		assertEquals(62000L, parts.get(1).getEnd());
		assertEquals("Ben", parts.get(1).getSpeaker());
		assertEquals("Hi Anna", parts.get(1).getText());
		// Colours follow the speaker name: both Anna cues share one, and Ben gets another.
		assertEquals(parts.get(0).getSpeakerColor(), parts.get(2).getSpeakerColor());
		assertNotEquals(parts.get(0).getSpeakerColor(), parts.get(1).getSpeakerColor());
	}

	@Test
	void jsonPartsReadStringAndMillisecondTimes() {
		List<TranscriptionPart> parts = new TranscriptionJSONParser().parse("["
				+ "{\"start\":\"00:00:02.000\",\"end\":\"00:00:03.000\",\"speaker\":\"Anna\",\"text\":\"One\"},"
				+ "{\"start_ms\":4000,\"end_ms\":5000,\"text\":\"Two\"},"
				+ "{\"start_ms\":6000,\"end_ms\":7000,\"voice\":\"Cleo\",\"text\":\"Three\"}]");
		assertEquals(2000L, parts.get(0).getStart());
		assertEquals(3000L, parts.get(0).getEnd());
		assertEquals(4000L, parts.get(1).getStart());
		// A part with neither speaker nor voice gets the speaker "Unknown Speaker".
		assertEquals("Unknown Speaker", parts.get(1).getSpeaker());
		// A voice alone gives the speaker a colour too, which the saved transcript needs.
		assertEquals("Cleo", parts.get(2).getSpeaker());
		assertNotNull(parts.get(2).getSpeakerColor());
	}
}
