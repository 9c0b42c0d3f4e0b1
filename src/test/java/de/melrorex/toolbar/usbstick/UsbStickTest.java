/*
 * Tests the USB stick features against one program started in @BeforeAll, with both tests sharing
 * its data folder and test server. The first test sets the stick in the preferences and checks the
 * toolbar's path, file count, free space and total duration. It then copies a cleaned MP3 to the
 * stick and adds two long files to show durations summing past 24 hours. The second adds an
 * Audiothek program set and checks the details tab, the automatic-download toggle and a
 * per-channel stick path. It also checks the copy, clipboard, open-folder and delete actions of an
 * episode row.
 */
package de.melrorex.toolbar.usbstick;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.download;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.field;
import static de.melrorex.testsupport.TestProgram.focusAndLeave;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.lookup;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.toolbarButton;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.detailinformation.DetailInformationController;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.toolbar.ApplicationToolbarModel;
import de.melrorex.views.ApplicationViews;
import de.melrorex.views.FXMLViewFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UsbStickTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// A 3 s tone for the feed episode, so the stick's total duration becomes 00:00:03.
		Feeds.serveTone("/usb/u1.mp3", 3);
		// programSet points its download at BASE/a1.mp3, with BASE set to server.url(""), so this
		// 2 s tone is that episode's audio.
		Feeds.serveTone("/a1.mp3", 2);
	}

	private static String label(String id) throws Exception {
		return fx(() -> ((Label) toolbarLabel(id)).getText());
	}

	/**
	 * find also descends into tool bar items and returns null while the node is absent, which the
	 * waits below rely on.
	 */
	private static javafx.scene.Node toolbarLabel(String id) {
		return TestProgram.find(get(javafx.stage.Stage.class).getScene().getRoot(), id);
	}

	@Test
	void theStickOfThePreferencesShowsInTheToolbarAndGetsTheCleanFile() throws Exception {
		addPodcast(new Feeds("Usb Show").item("u1", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/usb/u1.mp3"), "audio/mpeg", "")
				.serve("/usb/feed.xml"));
		PodcastChannelModel channel = channel("Usb Show");
		Path stick = Files.createDirectories(TestProgram.dataDir.resolve("stick"));
		TextField usbPath = (TextField) lookup("usbStick");
		fx(() -> {
			usbPath.setText(stick.toString());
			return null;
		});
		// The test relies on the focus change to make the program take the typed path.
		focusAndLeave(usbPath);
		waitUntil(() -> toolbarLabel("usbPath") != null, 10);
		assertEquals(stick.toString(), label("usbPath"));
		// The stick folder is still empty, so the file count reads "0".
		waitUntil(() -> "0".equals(((Label) toolbarLabel("fileSize")).getText()), 10);
		assertFalse(label("freeSpaces").isBlank());

		PodcastEpisodeModel episode = download(channel, "u1");
		click(lookup("u1_clearMP3"));
		Path clean = new PodcastFilenameConverter().convertToClearMP3Filename(episode);
		// The converted file has to exist and the episode has to leave the pool before the copy
		// button is used.
		waitUntil(() -> Files.exists(clean) && !episode.getState().isInPool(), 30);
		waitUntil(() -> lookup("u1_copyToUsb").isVisible(), 10);
		click(lookup("u1_copyToUsb"));
		waitUntil(() -> Files.exists(stick.resolve(clean.getFileName())), 30);
		waitUntil(() -> "1".equals(((Label) toolbarLabel("fileSize")).getText()), 10);
		// The stick now holds only the 3 s tone.
		waitUntil(() -> "00:00:03".equals(((Label) toolbarLabel("completeDuration")).getText()), 10);

		// Durations add up past 24 hours.
		Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=1000:cl=mono", "-t", "45000",
				stick.resolve("long1.flac").toString()).inheritIO().start();
		// 45000 s is 12:30:00, so two such files plus the 3 s tone give 25:00:03, with hours not
		// wrapping at 24.
		assertEquals(0, p.waitFor());
		Files.copy(stick.resolve("long1.flac"), stick.resolve("long2.flac"));
		// The files were added outside the program, so the stick entry for this path is refreshed
		// by hand.
		fx(() -> {
			get(ApplicationToolbarModel.class).getUsbList().find(stick.toString()).refresh();
			return null;
		});
		waitUntil(() -> "25:00:03".equals(((Label) toolbarLabel("completeDuration")).getText()), 30);
	}

	@Test
	void theDetailsTabKeepsTheChannelsOwnStickAndTheRowsCopyDeleteAndOpenTheFile() throws Exception {
		// The page embeds a programSet id of 8100. With melrorex.ard.url set to
		// /graphql/programsets/, the program then queries /graphql/programsets/8100.
		server.text("/www.ardaudiothek.de/sendung/usb/8100/", "text/html",
				"<html><script>{\"programSet\":{\"id\":\"8100\",\"title\":\"Usb\"}}</script></html>");
		server.text("/graphql/programsets/8100", "application/json", Feeds.programSet("Usb Ard"));
		addPodcast(server.url("/www.ardaudiothek.de/sendung/usb/8100/"));
		PodcastChannelModel channel = channel("Usb Ard");
		// The comparison checks identity, so it only passes for the channel object that was just
		// added.
		waitUntil(() -> get(de.melrorex.toolbar.ApplicationToolbarModel.class).getSelectedChannel().get() == channel, 10);

		FXMLViewFactory<DetailInformationController, ?> details = field(get(ApplicationViews.class), "podcastInformationView");
		DetailInformationController controller = details.getController();
		assertEquals("Usb Ard", fx(((Label) field(controller, "channelLabel"))::getText));
		assertEquals(String.valueOf(channel.getId()), fx(((Label) field(controller, "channelIdValue"))::getText));
		// The feed link shows the API URL, not the page that was added.
		assertEquals(server.url("/graphql/programsets/8100"), fx(((Hyperlink) field(controller, "feedUrl"))::getText));
		// "s" is the synopsis that programSet puts into the JSON.
		assertEquals("s", fx(((Label) field(controller, "description"))::getText));
		CheckBox automatic = field(controller, "autoDownload");
		boolean before = channel.isAutomaticDownload();
		fx(() -> {
			automatic.fire();
			return null;
		});
		// The toggle reaches the channel model by the time the fx call returns.
		assertEquals(!before, channel.isAutomaticDownload());

		Path stick = Files.createDirectories(TestProgram.dataDir.resolve("own-stick"));
		TextField target = field(controller, "usbTargetPath");
		fx(() -> {
			target.setText(stick.toString());
			return null;
		});
		focusAndLeave(target);
		// The channel keeps its own stick, separate from the one set in the preferences.
		assertEquals(stick.toString(), channel.getUsbPath());

		PodcastEpisodeModel episode = download(channel, "a-1");
		Path file = channel.getPodcastFilenameConverter().convertEpisode(episode);
		waitUntil(() -> lookup("a-1_copyToUsb").isVisible(), 10);
		click(lookup("a-1_copyToUsb"));
		// Audiothek episodes are named by their title on the stick.
		waitUntil(() -> Files.exists(stick.resolve("A_1.mp3")), 30);

		click(lookup("a-1_copy"));
		waitUntil(() -> List.of(file.toFile()).equals(Clipboard.getSystemClipboard().getFiles()), 10);

		// The test environment must set MELROREX_OPENED. The file it names is expected to list the
		// folder that the open-folder action opens.
		Path opened = Path.of(System.getenv("MELROREX_OPENED"));
		click(lookup("a-1_openFolder"));
		waitUntil(() -> Files.exists(opened)
				&& Files.readAllLines(opened).contains(FileUtil.getPodcastLocaleDownloadDirectory(channel).toString()), 10);

		click(lookup("a-1_delete"));
		waitUntil(() -> !Files.exists(file), 10);
		// Deleting removes only the local file, so the copy on the stick stays.
		assertFalse(episode.getState().isPresent());
		assertTrue(Files.exists(stick.resolve("A_1.mp3")));
	}
}
