/*
 * Exercises the toolbar's channel jobs through the UI: adding by URL with an alternate feed
 * choice, adds that fail, edit, refresh with automatic download, delete, refresh all and the
 * automatic refresh restarted from Preferences. A changed feed is made by serving a new document
 * under the same path with extra items. Dialogs are found by their text and answered with press,
 * and background work is awaited with waitUntil. All tests share one running program and keep the
 * channels they add, so channels are looked up by title and counts are compared with the count
 * taken before.
 */
package de.melrorex.podcast.channel.ui;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.channels;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.dialog;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.information;
import static de.melrorex.testsupport.TestProgram.press;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.toolbarButton;
import static de.melrorex.testsupport.TestProgram.typeUrl;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.ProgressList;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.toolbar.ApplicationToolbarModel;

import java.nio.file.Files;
import java.nio.file.Path;

import de.melrorex.settings.model.ApplicationSettings;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.control.Spinner;
import javafx.util.Duration;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChannelJobsTest {

	/**
	 * A fixed pubDate for items whose date does not matter; items added later get later days.
	 */
	private static final String DATE = "Mon, 14 Dec 2026 08:00:00 +0000";

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
	}

	/**
	 * Every episode URL is under /media/ on the test server; only some of them are served with
	 * content.
	 */
	private static String episodeUrl(String name) {
		return server.url("/media/" + name + ".mp3");
	}

	@Test
	void addByRssUrlOffersTheAlternativeFeedAndSelectsTheNewChannel() throws Exception {
		String mp3Feed = new Feeds("Alt MP3").item("alt-1", DATE, episodeUrl("alt1"), "audio/mpeg", "")
				.item("alt-2", "Tue, 15 Dec 2026 08:00:00 +0000", episodeUrl("alt2"), "audio/mpeg", "").serve("/alt/mp3.xml");
		// The main feed's head carries an atom alternate link titled MP3, which brings up a choice
		// dialog named after the main feed.
		String url = new Feeds("Alt Main").head("<atom:link rel=\"alternate\" title=\"MP3\" href=\"" + mp3Feed + "\"/>")
				.item("main-1", DATE, episodeUrl("main1"), "audio/mpeg", "").serve("/alt/main.xml");

		click(toolbarButton("addPodcast"));
		DialogPane input = dialog("Insert the URL", 30);
		// The input dialog's window must be titled "Add Podcast".
		assertEquals("Add Podcast", fx(() -> ((javafx.stage.Stage) input.getScene().getWindow()).getTitle()));
		typeUrl(url);
		DialogPane choice = dialog("Alt Main", 30);
		fx(() -> {
			((ComboBox<String>) choice.lookup(".combo-box")).getSelectionModel().select("MP3");
			return null;
		});
		// Choosing MP3 subscribes the alternate feed: the channel has the MP3 feed's title, URL
		// and two episodes, and the main feed's own item is not added.
		press(choice, ButtonType.OK);

		PodcastChannelModel channel = channel("Alt MP3");
		assertEquals(mp3Feed, channel.getPodcastFeedUrl());
		assertEquals(2, channel.getEpisodes().size());
		// Adding creates the channel's folder on disk.
		assertTrue(Files.isDirectory(Path.of(channel.getLocaleDirectory())));
		waitUntil(() -> get(ApplicationToolbarModel.class).getSelectedChannel().get() == channel, 10);
	}

	@Test
	void addShowsTheErrorAndAddsNothingForAMissingFeedOrAnHtmlPage() throws Exception {
		// A 404 and an HTML page served with a success status must both be reported as a feed that
		// cannot be loaded.
		server.status("/missing.xml", 404);
		server.text("/page.html", "text/html", "<html><body>no feed</body></html>");
		int before = channels().size();
		for (String path : new String[] { "/missing.xml", "/page.html" }) {
			DialogPane load = addPodcast(server.url(path));
			// The OK button stays disabled while loading; once it is enabled, the messages are
			// final and can be read.
			waitUntil(() -> !load.lookupButton(ButtonType.OK).isDisabled(), 30);
			assertTrue(information(load).contains("Cannot load the feed " + server.url(path)));
			press(load, ButtonType.OK);
		}
		assertEquals(before, channels().size());
	}

	@Test
	void editRefreshDeleteActOnTheChannelTheToolbarSelected() throws Exception {
		String url = new Feeds("Edit Me").item("edit-1", DATE, episodeUrl("edit1"), "audio/mpeg", "").serve("/edit/a.xml");
		addPodcast(url);
		PodcastChannelModel channel = channel("Edit Me");
		// The new channel becomes the toolbar's selection, which the edit, refresh and delete
		// buttons below act on.
		waitUntil(() -> get(ApplicationToolbarModel.class).getSelectedChannel().get() == channel, 10);

		// Edit: the new URL is stored and read.
		String moved = new Feeds("Edit Me").item("edit-1", DATE, episodeUrl("edit1"), "audio/mpeg", "")
				.item("edit-2", "Wed, 16 Dec 2026 08:00:00 +0000", episodeUrl("edit2"), "audio/mpeg", "").serve("/edit/b.xml");
		click(toolbarButton("editPodcastChannel"));
		// typeUrl enters the new address into the dialog the edit button opened.
		typeUrl(moved);
		waitUntil(() -> channel.getEpisodes().size() == 2, 30);
		assertEquals(moved, channel.getPodcastFeedUrl());

		// Refresh: a new item becomes a new episode; with automatic download it is fetched, and its
		// progress row shows its picture, which is fetched for it.
		server.slow("/media/edit3.mp3", "audio/mpeg", new byte[200_000], 50);
		server.bytes("/edit/edit3.png", "image/png", Feeds.png(30));
		// Serving again under /edit/b.xml changes the feed the channel now reads, adding a third
		// item with its own itunes image.
		new Feeds("Edit Me").item("edit-1", DATE, episodeUrl("edit1"), "audio/mpeg", "")
				.item("edit-2", "Wed, 16 Dec 2026 08:00:00 +0000", episodeUrl("edit2"), "audio/mpeg", "")
				.item("edit-3", "Thu, 17 Dec 2026 08:00:00 +0000", episodeUrl("edit3"), "audio/mpeg",
						"<itunes:image href=\"" + server.url("/edit/edit3.png") + "\"/>").serve("/edit/b.xml");
		// Set before the refresh, so the new episode is downloaded as soon as it is found.
		channel.setAutomaticDownload(true);
		click(toolbarButton("refreshPodcast"));
		waitUntil(() -> channel.getEpisodes().size() == 3, 30);
		PodcastEpisodeModel third = channel.getEpisodes().stream().filter(e -> e.getId().equals("edit-3")).findFirst().get();
		Path download = channel.getPodcastFilenameConverter().convertEpisode(third);
		ListView<?> progress = TestProgram.field(get(ProgressList.class), "listView");
		// Each progress row is a BorderPane whose left StackPane holds an ImageView first; the
		// wait passes once that image's URL ends with the episode's picture.
		waitUntil(() -> progress.lookupAll(".list-cell").stream().anyMatch(cell -> cell instanceof ListCell<?> c
				&& c.getGraphic() instanceof BorderPane row && ((StackPane) row.getLeft()).getChildren().get(0) instanceof ImageView view
				&& view.getImage() != null && String.valueOf(view.getImage().getUrl()).endsWith("/edit3.png")), 30);
		waitUntil(() -> Files.exists(download), 30);

		// Delete after the confirmation: the channel and its folder are gone.
		Path folder = Path.of(channel.getLocaleDirectory());
		click(toolbarButton("deletePodcats"));
		press(dialog("Delete the podcast Edit Me?", 30), ButtonType.OK);
		// The folder may go only after the dialog closes, so the check waits for it.
		waitUntil(() -> !Files.exists(folder), 30);
		assertFalse(channels().contains(channel));
	}

	@Test
	void refreshAllAndTheAutomaticRefreshWithTheWeeklyClean() throws Exception {
		String date = "Tue, 15 Dec 2026 08:00:00 +0000";
		for (String name : new String[] { "one", "two" }) {
			// Each channel is added with one item, then its feed is served again with a second, so
			// refresh all must bring both channels to two episodes.
			addPodcast(new Feeds("All " + name).item(name + "-1", DATE, episodeUrl(name + "1"), "audio/mpeg", "").serve("/all/" + name + ".xml"));
			new Feeds("All " + name).item(name + "-1", DATE, episodeUrl(name + "1"), "audio/mpeg", "")
					.item(name + "-2", date, episodeUrl(name + "2"), "audio/mpeg", "").serve("/all/" + name + ".xml");
		}
		PodcastChannelModel one = channel("All one");
		PodcastChannelModel two = channel("All two");
		click(toolbarButton("refreshPodcastAll"));
		waitUntil(() -> one.getEpisodes().size() == 2 && two.getEpisodes().size() == 2, 30);

		// A new refresh interval in Preferences restarts the automatic refresh, which runs at once
		// and, in a new week, cleans the channels' temp files first.
		new Feeds("All one").item("one-1", DATE, episodeUrl("one1"), "audio/mpeg", "")
				.item("one-2", date, episodeUrl("one2"), "audio/mpeg", "")
				.item("one-3", "Wed, 16 Dec 2026 08:00:00 +0000", episodeUrl("one3"), "audio/mpeg", "").serve("/all/one.xml");
		// A file named as the first episode's download path with tmp appended is one of the
		// channel's temp files, which the clean must delete.
		Path temp = Path.of(channel("All one").getPodcastFilenameConverter().convertEpisode(one.getEpisodes().get(0)) + "tmp");
		Files.writeString(temp, "partial");
		get(ApplicationSettings.class).setLastCleanTime(System.currentTimeMillis() - 14L * 24 * 3600 * 1000);
		// The Preferences spinner with id automaticRefreshTimer; its value is in minutes.
		Spinner<Integer> minutes = (Spinner<Integer>) TestProgram.lookup("automaticRefreshTimer");
		fx(() -> {
			minutes.getValueFactory().setValue(7);
			return null;
		});
		// The spinner is focused and then left after the value is set, the way a user edit would
		// be committed.
		TestProgram.focusAndLeave(minutes);
		waitUntil(() -> one.getEpisodes().size() == 3, 30);
		waitUntil(() -> !Files.exists(temp), 30);
		// The automatic refresh service now runs every 7 minutes.
		assertEquals(Duration.minutes(7), fx(() -> get(RefreshAutomaticServices.class).getPeriod()));
	}
}
