/*
 * Tests channel and episode navigation: episode pages of 30 loaded newest first, the Details tab,
 * the channel filter, the new-episode counts after a refresh, the error icon after a failed
 * refresh, and the order and equality rules of episode models. subscribe builds a feed of
 * numbered, dated items, serves it and adds it as a channel. All tests share one running program,
 * so channels added by earlier tests stay in the list.
 */
package de.melrorex.podcast.episode.navigation;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.field;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.lookup;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.toolbarButton;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.detailinformation.DetailInformationController;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.views.ApplicationViews;
import de.melrorex.views.FXMLViewFactory;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NavigationTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
	}

	/**
	 * Item i falls on day i%28+1, in the first month while i is below 28 and in the next month
	 * after that. For example, i=27 gives day 28, i=28 gives day 1 of the next month and i=34
	 * gives day 7, so a higher index always means a later date for up to 56 items.
	 */
	private static PodcastChannelModel subscribe(String title, int episodes) throws Exception {
		Feeds feed = new Feeds(title);
		for (int i = 0; i < episodes; i++) {
			feed.item(title + "-" + i, String.format("%02d %s 2026 08:00:00 +0000", i % 28 + 1, i < 28 ? "Oct" : "Nov"),
					server.url("/m/" + title + i + ".mp3"), "audio/mpeg", "");
		}
		addPodcast(feed.serve("/nav/" + title + ".xml"));
		return channel(title);
	}

	@Test
	void selectingAChannelShowsTheNewestEpisodesInPagesOf30AndFillsTheDetails() throws Exception {
		// 35 episodes are more than one page of 30; the second channel makes sure the list holds
		// more than one channel.
		PodcastChannelModel channel = subscribe("Paged", 35);
		subscribe("Other", 1);
		click(lookup(channel.getId() + "_channelItem"));
		PodcastEpisodeListModel list = get(PodcastEpisodeListModel.class);
		waitUntil(() -> list.getCurrentChannelModel() == channel, 10);

		PodcastEpisodeModel[] page = fx(list::getItems);
		assertEquals(30, page.length);
		// Paged-34 has the highest index and so the latest date, which puts it first.
		assertEquals("Paged-34", page[0].getId());
		for (int i = 1; i < page.length; i++) {
			// The check is strict, which holds because subscribe gives every item a different day.
			assertTrue(page[i - 1].getDate().after(page[i].getDate()));
		}
		PodcastEpisodeList view = fx(() -> TestProgram.node(PodcastEpisodeList.class));
		ScrollPane scroller = field(view, "scroller");
		// Scrolling to the bottom loads the next page, bringing the list from 30 to 35 items.
		fx(() -> {
			scroller.setVvalue(1.0);
			return null;
		});
		waitUntil(() -> list.getItems().length == 35, 10);

		FXMLViewFactory<DetailInformationController, ?> details = field(get(ApplicationViews.class), "podcastInformationView");
		Label id = field(details.getController(), "channelIdValue");
		assertEquals(String.valueOf(channel.getId()), fx(id::getText));
	}

	@Test
	void theFilterTheNewEpisodesCountAndTheErrorIconOfAFailedRefresh() throws Exception {
		PodcastChannelModel failing = subscribe("Failing", 2);
		PodcastChannelModel kept = subscribe("Kept", 1);
		Node failingItem = lookup(failing.getId() + "_channelItem");
		Node keptItem = lookup(kept.getId() + "_channelItem");

		// A refresh that finds a new item counts it in the channel and in the new episodes view.
		PodcastChannelModel newView = get(PodcastChannelNavigationModel.class).getNewPodcastView();
		// The counter text is padded with spaces, as the later asserts show, so it is trimmed
		// before it is parsed.
		int before = Integer.parseInt(fx(() -> newView.getCurrentEpisodeProperty().get()).trim());
		// The Kept feed is served again at the same path with one more item, so the next refresh
		// finds exactly one new episode.
		new Feeds("Kept").item("Kept-0", "01 Oct 2026 08:00:00 +0000", server.url("/m/Kept0.mp3"), "audio/mpeg", "")
				.item("Kept-1", "02 Oct 2026 08:00:00 +0000", server.url("/m/Kept1.mp3"), "audio/mpeg", "").serve("/nav/Kept.xml");
		click(keptItem);
		// Waits until the toolbar model holds the clicked channel before pressing refresh, so
		// refresh acts on Kept.
		waitUntil(() -> get(de.melrorex.toolbar.ApplicationToolbarModel.class).getSelectedChannel().get() == kept, 10);
		click(toolbarButton("refreshPodcast"));
		waitUntil(() -> kept.getEpisodes().size() == 2, 30);
		// The count is written with a space on each side, here 1 for the single new item.
		assertEquals(" 1 ", fx(() -> kept.getCurrentEpisodeProperty().get()));
		assertEquals(" " + (before + 1) + " ", fx(() -> newView.getCurrentEpisodeProperty().get()));

		// The filter field is found by its prompt text, because no id is used for it.
		TextField filter = fx(() -> (TextField) get(Stage.class).getScene().getRoot().lookupAll(".text-field").stream()
				.filter(f -> "Filter".equals(((TextField) f).getPromptText())).findFirst().get());
		fx(() -> {
			// The text "kep" in lower case still keeps Kept. A row that is filtered out is taken
			// out of the scene graph, not just hidden, so the test looks at getParent().
			filter.setText("kep");
			return null;
		});
		assertTrue(fx(() -> keptItem.getParent() != null));
		assertFalse(fx(() -> failingItem.getParent() != null));
		fx(() -> {
			// The filter is cleared so the Failing row is back in the list for the click below.
			filter.setText("");
			return null;
		});

		// The feed now answers 404, so the next refresh of this channel fails.
		server.status("/nav/Failing.xml", 404);
		click(failingItem);
		waitUntil(() -> get(de.melrorex.toolbar.ApplicationToolbarModel.class).getSelectedChannel().get() == failing, 10);
		click(toolbarButton("refreshPodcast"));
		waitUntil(() -> failing.hasErrorMessage(), 30);
		// The error icon is the second child of the StackPane in the row's second cell.
		Node errorIcon = fx(() -> ((javafx.scene.layout.StackPane) ((javafx.scene.layout.GridPane) failingItem).getChildren().get(1))
				.getChildren().get(1));
		assertTrue(fx(errorIcon::isVisible));
	}

	@Test
	void episodesWithoutDateOrTitleSortConsistentlyAndEqualOnesHashAlike() {
		PodcastEpisodeModel dated = new PodcastEpisodeModel();
		dated.setDate(new java.util.Date(1000));
		dated.setTitle("a");
		PodcastEpisodeModel untitled = new PodcastEpisodeModel();
		untitled.setDate(new java.util.Date(1000));
		PodcastEpisodeModel undated = new PodcastEpisodeModel();
		PodcastEpisodeModel undatedToo = new PodcastEpisodeModel();
		EpisodeListComparator comparator = new EpisodeListComparator();
		for (PodcastEpisodeModel[] pair : new PodcastEpisodeModel[][] { { dated, undated }, { dated, untitled }, { undated, undatedToo } }) {
			assertEquals(-Integer.signum(comparator.compareEpisode(pair[0], pair[1])), Integer.signum(comparator.compareEpisode(pair[1], pair[0])));
			assertEquals(-Integer.signum(pair[0].compareTo(pair[1])), Integer.signum(pair[1].compareTo(pair[0])));
		}
		assertEquals(0, undated.compareTo(undated));
		// Equal episodes, here by their url, have equal hashes.
		dated.setId("one");
		dated.setUrl("http://127.0.0.1:9/same.mp3");
		undated.setId("two");
		undated.setUrl("http://127.0.0.1:9/same.mp3");
		// The ids differ but the urls match, and that is enough for equals; hashCode must then
		// agree too.
		assertTrue(dated.equals(undated));
		assertEquals(dated.hashCode(), undated.hashCode());
	}
}
