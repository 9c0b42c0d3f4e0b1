/*
 * Tests the work on episode files: download, a failed download, conversion to MP3 with ffmpeg, the
 * clean MP3 and cancelling running work in the progress list. One channel is subscribed once, with
 * six items whose server paths behave differently: short tones, a 404, a slow answer, a long tone
 * and bytes that are not audio. Tests find episodes by id, and they get expected paths from the
 * channel's filename converter, so they do not depend on how file names are built.
 */
package de.melrorex.podcast.progress;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.dialog;
import static de.melrorex.testsupport.TestProgram.field;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.lookup;
import static de.melrorex.testsupport.TestProgram.press;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EpisodeFilesTest {

	private static PodcastChannelModel channel;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// The 3 gives a duration of 00:00:03 below, so the number counts seconds; the long tone
		// runs 7200 seconds, which keeps a clear MP3 run busy long enough to cancel.
		Feeds.serveTone("/files/dl.mp3", 3);
		Feeds.serveTone("/files/aac.m4a", 3);
		server.status("/files/gone.mp3", 404);
		server.slow("/files/slow.mp3", "audio/mpeg", new byte[400_000], 50);
		Feeds.serveTone("/files/long.mp3", 7200);
		server.bytes("/files/bad.m4a", "audio/mp4", "no audio".getBytes());
		Feeds feed = new Feeds("Files Show");
		int day = 10;
		for (String id : new String[] { "dl.mp3", "aac.m4a", "gone.mp3", "slow.mp3", "long.mp3", "bad.m4a" }) {
			// The item id is the file name up to the dot, and day goes up by one per item, so each
			// later item is newer.
			feed.item(id.substring(0, id.indexOf('.')), "Mon, " + day++ + " Dec 2026 08:00:00 +0000", server.url("/files/" + id),
					id.endsWith("m4a") ? "audio/mp4" : "audio/mpeg", "");
		}
		addPodcast(feed.serve("/files/feed.xml"));
		channel = channel("Files Show");
	}

	private static PodcastEpisodeModel episode(String id) {
		// Throws NoSuchElementException when no episode has the id.
		return channel.getEpisodes().stream().filter(e -> e.getId().equals(id)).findFirst().get();
	}

	private static Path file(PodcastEpisodeModel episode) throws Exception {
		return channel.getPodcastFilenameConverter().convertEpisode(episode);
	}

	private static PodcastEpisodeModel download(String id) throws Exception {
		return TestProgram.download(channel, id);
	}

	@Test
	void downloadConvertAndClearMP3() throws Exception {
		PodcastEpisodeModel mp3 = download("dl");
		// A downloaded file goes into the channel's download directory.
		assertEquals(FileUtil.getPodcastLocaleDownloadDirectory(channel), file(mp3).getParent());
		// The feed gave no duration, so ffprobe reads it from the file.
		assertEquals("00:00:03", mp3.getDuration());
		// A finished download also shows in the new-episodes view.
		assertTrue(fx(() -> get(PodcastChannelNavigationModel.class).getNewPodcastView().getEpisodes().contains(mp3)));

		PodcastEpisodeModel gone = episode("gone");
		click(lookup("gone_downloads"));
		// The error is read from the model's field, because the download runs in the background
		// and sets it later.
		javafx.beans.property.StringProperty error = field(gone, "errorMessage");
		waitUntil(() -> error.get() != null, 30);
		assertTrue(error.get().startsWith("Cannot download " + gone.getUrl()));
		// A failed download leaves no file behind.
		assertFalse(Files.exists(file(gone)));

		// Convert to MP3, then the download folder opens.
		PodcastEpisodeModel aac = download("aac");
		// The environment variable names a file that, after the conversion, must come to contain
		// the download directory.
		Path opened = Path.of(System.getenv("MELROREX_OPENED"));
		click(lookup("aac_convertToMP3"));
		Path converted = channel.getPodcastFilenameConverter().convertToMP3File(aac);
		// The converted path is the downloaded path with .m4a swapped for .mp3.
		assertEquals(file(aac).toString().replace(".m4a", ".mp3"), converted.toString());
		waitUntil(() -> Files.exists(converted) && Files.exists(opened)
				&& Files.readString(opened).contains(FileUtil.getPodcastLocaleDownloadDirectory(channel).toString()), 30);
		// ffmpeg failing on a broken file is shown as an error.
		download("bad");
		click(lookup("bad_convertToMP3"));
		// Waits for the error dialog with this text and closes it with OK.
		press(dialog("Cannot convert the file of bad title", 30), ButtonType.OK);

		click(lookup("dl_clearMP3"));
		Path clean = new PodcastFilenameConverter().convertToClearMP3Filename(mp3);
		// The clean file gets a _clean.mp3 ending.
		assertTrue(clean.getFileName().toString().endsWith("_clean.mp3"));
		// Only the extension is swapped, not the same letters elsewhere in the name.
		PodcastEpisodeModel named = new PodcastEpisodeModel();
		named.setChannel(channel);
		named.setId("n");
		// The name podm4a.m4a has m4a twice, but only the last one follows a dot. So replacing
		// ".m4a" touches only the extension, and the expected path shows that the converter does
		// the same.
		named.setUrl(server.url("/files/podm4a.m4a"));
		assertEquals(file(named).toString().replace(".m4a", "_clean.mp3"), new PodcastFilenameConverter().convertToClearMP3Filename(named).toString());
		// Waits for data in the file, not just for the file, so the clear run has really written
		// output.
		waitUntil(() -> Files.exists(clean) && Files.size(clean) > 0, 30);
	}

	/**
	 * Clicks the cancel icon in the progress row of the episode.
	 */
	private static void cancelRow(PodcastEpisodeModel episode) throws Exception {
		ListView<?> list = field(get(ProgressList.class), "listView");
		// A one-element array lets the lambda pass out the found node, because a lambda can only
		// capture locals that are effectively final.
		Node[] cancel = new Node[1];
		waitUntil(() -> {
			for (Node cell : list.lookupAll(".list-cell")) {
				// A cell matches when its handler belongs to the episode and its row graphic is
				// built; the cancel icon is the first child of that row's center grid.
				if (cell instanceof ListCell<?> c && c.getItem() instanceof AbstractProgressHandler<?> h
						&& h.getProgressModel().getModel() == episode && c.getGraphic() instanceof BorderPane row) {
					cancel[0] = ((GridPane) row.getCenter()).getChildren().get(0);
					return true;
				}
			}
			return false;
		}, 30);
		click(cancel[0]);
		// Cancelling is done only when the handler has left the list's items.
		waitUntil(() -> list.getItems().stream().noneMatch(h -> ((AbstractProgressHandler<?>) h).getProgressModel().getModel() == episode), 30);
	}

	@Test
	void cancelARunningDownloadAndARunningClearMP3() throws Exception {
		PodcastEpisodeModel slow = episode("slow");
		// Cancelling the slow download must remove both the target file and its file with the tmp
		// suffix.
		click(lookup("slow_downloads"));
		cancelRow(slow);
		assertFalse(Files.exists(file(slow)));
		assertFalse(Files.exists(Path.of(file(slow) + "tmp")));

		PodcastEpisodeModel longEpisode = download("long");
		Path clean = new PodcastFilenameConverter().convertToClearMP3Filename(longEpisode);
		click(lookup("long_clearMP3"));
		// Waiting for the output file makes sure the cancel hits a run that has started, not one
		// that is still queued.
		waitUntil(() -> Files.exists(clean), 30);
		cancelRow(longEpisode);
		// The unfinished file is gone once the run returns, so the row offers Clear MP3 again.
		assertFalse(Files.exists(clean));
		assertTrue(fx(lookup("long_clearMP3")::isVisible));
	}
}
