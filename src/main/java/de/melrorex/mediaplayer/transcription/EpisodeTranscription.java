/*
 * Loads an episode's transcription on one background thread and shows the part that matches the
 * play time in an HTML view. setEpisode prefers transcription.json in the episode's chapter
 * directory; otherwise it downloads the content, parses it as JSON or VTT by the reported location
 * type, and saves the parsed parts to that file in the local JSON layout. setCurrentPlayTime looks
 * for a part whose start..end range contains the time and writes its speaker, color and text into
 * the "speaker" and "text" elements. Until a load finishes, parts is empty and play times are
 * ignored.
 */
package de.melrorex.mediaplayer.transcription;

import de.melrorex.file.FileUtil;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.ui.elements.HTMLView;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Shows the current transcription part of a podcast episode in a HTML element. It tries to load the
 * transcription from a local json file, if it does not exist it loads the transcription from remote
 * and parses it.
 *
 */
public final class EpisodeTranscription {

	private static final Logger LOG = Logger.getLogger(EpisodeTranscription.class.getName());

	/**
	 * Volatile so a list assigned on the pool thread is seen by the thread that calls
	 * setCurrentPlayTime.
	 */
	private volatile List<TranscriptionPart> parts = new ArrayList<>();
	/**
	 * A single thread runs episode loads one after another in the order they were submitted.
	 */
	private final ExecutorService downloadPool = Executors.newFixedThreadPool(1);
	private final HTMLView view;
	/**
	 * The last matched part; only setCurrentPlayTime reads and writes it.
	 */
	private TranscriptionPart currentTranscriptionPart;

	public EpisodeTranscription(HTMLView view) {
		this.view = view;
	}

	public void setEpisode(final PodcastEpisodeModel pem) {
		downloadPool.execute(new Runnable() {
			public void run() {
				// Loading, parsing and saving run on the pool thread. parts is replaced, never
				// changed, so setCurrentPlayTime on the JavaFX thread reads a whole list.
				try {
					Path file = getTranscriptionLocalFile(pem);
					// With a saved file present, nothing is fetched from remote.
					if (Files.exists(file)) {
						parts = new TranscriptionJSONParser().parse(file);
					} else {
						TranscriptionClient connection = new TranscriptionClient(pem);
						connection.load();

						if (connection.hasContent()) {

							switch (connection.getLocation().type()) {
							case JSON:
								parts = new TranscriptionJSONParser().parse(connection.getContent());
								break;
							case VTT:
								parts = new TranscriptionVTTParser().parse(connection.getContent());
								break;
							}
						}
						// Saving lets the next call for this episode read the parts from disk;
						// save writes nothing when parts is empty.
						save(pem);
					}
				} catch (Exception e) {
					// Any failure in finding the file, downloading, parsing or saving is logged at
					// INFO and leaves parts as it was.
					LOG.log(Level.INFO, e.getMessage(), e);
				}
			}
		});
	}

	public void setCurrentPlayTime(long time) {
		// Nothing loaded, or an empty transcription: the view is not touched.
		if (parts.isEmpty()) {
			return;
		}
		// same part, same text
		if (currentTranscriptionPart != null && currentTranscriptionPart.getStart() <= time
				&& currentTranscriptionPart.getEnd() >= time) {
			show(currentTranscriptionPart);
		}

		// find the part for the current time
		for (TranscriptionPart p : parts) {
			// Both bounds are inclusive and the first part in list order wins, e.g. with parts
			// 0–2000 and 2000–4000 the time 2000 picks the first. With no match the view keeps the
			// text it last showed.
			if (p.getStart() <= time && p.getEnd() >= time) {
				currentTranscriptionPart = p;
				show(p);
				return;
			}
		}
	}

	private void save(PodcastEpisodeModel pem) {
		try {
			if (parts.isEmpty()) {
				return;
			}
			JsonArrayBuilder contentList = Json.createArrayBuilder();
			for (TranscriptionPart tp : parts) {
				JsonObjectBuilder part = Json.createObjectBuilder();
				try {
					// A null field throws here; the error is logged and the object is still added
					// with the fields written before it.
					part.add("start", tp.getStart().longValue());
					part.add("end", tp.getEnd().longValue());
					part.add("speaker", tp.getSpeaker());
					part.add("speakerColor", tp.getSpeakerColor());
					part.add("text", tp.getText());
				} catch (Exception e) {
					LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
				contentList.add(part);
			}
			Files.writeString(getTranscriptionLocalFile(pem), contentList.build().toString(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The file is named transcription.json in the directory FileUtil returns for the episode.
	 */
	private Path getTranscriptionLocalFile(PodcastEpisodeModel pem) throws Exception {
		return FileSystems.getDefault().getPath(
				FileUtil.getPodcastLocaleChapterDirectory(pem).toFile().getAbsolutePath(), "transcription.json");
	}

	private void show(TranscriptionPart p) {
		// The speaker element's style gets the part's color; the name is then shown followed by a
		// colon.
		view.setAttributeByElementId("speaker", "style", "color:" + p.getSpeakerColor());
		view.setTextByElementId("speaker", p.getSpeaker() + ":");
		view.setTextByElementId("text", p.getText());
	}
}
