/*
 * Tests the search tab against a fake search service, adding channels from Apple Podcasts and ARD
 * Audiothek page addresses, and the update button that follows the version check. result and
 * results build JSON answers with the fields the result rows display, and search types a term,
 * presses Enter and waits for new rows. Tests share one running program, so a channel added in one
 * test stays subscribed in the next.
 */
package de.melrorex.podcast.search;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.information;
import static de.melrorex.testsupport.TestProgram.press;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.toolbarButton;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.http.VersionCheck;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.views.ApplicationViews;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SearchTest {

	private static BorderPane pane;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// Tab 3 is the search tab. Its top HBox holds the text field at index 1 and the button at
		// index 2, and its center is a ScrollPane around the result VBox.
		pane = fx(() -> (BorderPane) get(ApplicationViews.class).getTabs().get(3).getContent());
	}

	private static String result(String name, String feedUrl, String id) {
		// collectionId is written without quotes, so id must be numeric text.
		return "{\"kind\":\"podcast\",\"collectionId\":" + id + ",\"collectionName\":\"" + name + "\",\"artistName\":\"Artist "
				+ name + "\",\"feedUrl\":\"" + feedUrl + "\",\"collectionViewUrl\":\"" + server.url("/home/" + id)
				+ "\",\"artworkUrl100\":\"" + server.url("/search/cover.png") + "\",\"country\":\"DEU\",\"trackCount\":12,"
				+ "\"genres\":[\"Comedy\",\"Talk\"]}";
	}

	private static String results(String... results) {
		return "{\"resultCount\":" + results.length + ",\"results\":[" + String.join(",", results) + "]}";
	}

	private static List<Node> search(String term) throws Exception {
		TextField text = fx(() -> (TextField) ((HBox) pane.getTop()).getChildren().get(1));
		VBox resultView = fx(() -> (VBox) ((ScrollPane) pane.getCenter()).getContent());
		fx(() -> {
			// Old results are cleared first, so the wait below cannot be satisfied by rows from an
			// earlier search.
			resultView.getChildren().clear();
			text.setText(term);
			text.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
			return null;
		});
		// The text field is disabled while a search runs, so a field that is enabled again
		// together with rows means this search has finished.
		waitUntil(() -> !resultView.getChildren().isEmpty() && !text.isDisabled(), 30);
		// A copy keeps the returned list fixed when a later search clears the view.
		return fx(() -> List.copyOf(resultView.getChildren()));
	}

	@Test
	void searchShowsTheResultsAndAResultCanBeSubscribed() throws Exception {
		String feed = new Feeds("Found Podcast").item("f-1", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/m/f1.mp3"),
				"audio/mpeg", "").serve("/search/found.xml");
		// An answer with no results is served too, for the empty case at the end.
		server.text("/search?media=podcast&term=found", "application/json", results(result("Found Podcast", feed, "11")));
		server.text("/search?media=podcast&term=nothing", "application/json", results());
		server.bytes("/search/cover.png", "image/png", Feeds.png(100));

		// Under three characters the search stays disabled.
		TextField text = fx(() -> (TextField) ((HBox) pane.getTop()).getChildren().get(1));
		Button searchButton = fx(() -> (Button) ((HBox) pane.getTop()).getChildren().get(2));
		fx(() -> {
			text.setText("fo");
			// Two characters, so the button stays disabled.
			text.fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "o", "o", KeyCode.O, false, false, false, false));
			return null;
		});
		assertTrue(fx(searchButton::isDisabled));

		HBox row = (HBox) search("found").get(0);
		// A result row holds the cover, the add button, the genres and a column of labels, in that
		// order.
		VBox content = fx(() -> (VBox) row.getChildren().get(3));
		assertEquals(List.of("Found Podcast", "Artist Found Podcast", "DEU", "12"),
				fx(() -> content.getChildren().subList(0, 4).stream().map(n -> ((Label) n).getText()).toList()));
		VBox genres = fx(() -> (VBox) row.getChildren().get(2));
		assertEquals(List.of("Comedy", "Talk"), fx(() -> genres.getChildren().stream().map(n -> ((Label) n).getText()).toList()));
		waitUntil(() -> ((ImageView) row.getChildren().get(0)).getImage().getUrl().endsWith("/search/cover.png"), 30);

		Node add = fx(() -> row.getChildren().get(1));
		click(add);
		PodcastChannelModel channel = channel("Found Podcast");
		assertEquals(feed, channel.getPodcastFeedUrl());
		// Subscribing switches the view to the first tab.
		assertEquals(0, (int) fx(() -> get(ApplicationViews.class).getSelectionModel().getSelectedIndex()));
		HBox again = (HBox) search("found").get(0);
		// Searching again for a channel that is already subscribed disables its add button.
		assertTrue(fx(() -> again.getChildren().get(1).isDisabled()));

		// An empty result list shows one label instead of rows.
		Label none = (Label) search("nothing").get(0);
		assertEquals("No Result", fx(none::getText));
	}

	@Test
	void applePodcastsAndAudiothekPagesAreAddedByTheirFeeds() throws Exception {
		String feed = new Feeds("Apple Podcast").item("a-1", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/m/a1.mp3"),
				"audio/mpeg", "").serve("/apple/feed.xml");
		server.text("/lookup?id=4711", "application/json", results(result("Apple Podcast", feed, "4711")));
		// The id in the Apple address, 4711, goes into the lookup query, and the answer's feedUrl
		// becomes the channel's feed.
		addPodcast(server.url("/podcasts.apple.com/de/podcast/apple-podcast/id4711"));
		assertEquals(feed, channel("Apple Podcast").getPodcastFeedUrl());

		// The page's script holds the program set id 8001, which leads to the programsets/8001
		// address; that address, not the page, becomes the feed.
		server.text("/www.ardaudiothek.de/sendung/show/8001/", "text/html",
				"<html><script>{\"programSet\":{\"id\":\"8001\",\"title\":\"Show\"}}</script></html>");
		server.text("/graphql/programsets/8001", "application/json",
				Feeds.programSet("Ard Show"));
		addPodcast(server.url("/www.ardaudiothek.de/sendung/show/8001/"));
		PodcastChannelModel ard = channel("Ard Show");
		assertEquals(PodcastChannelFeedType.Audiothek, ard.getFeedType());
		assertEquals(server.url("/graphql/programsets/8001"), ard.getPodcastFeedUrl());
		assertEquals(1, ard.getEpisodes().size());

		String page = server.url("/www.ardaudiothek.de/sendung/empty/1/");
		server.text("/www.ardaudiothek.de/sendung/empty/1/", "text/html", "<html>nothing</html>");
		// A page without a program set ends in a dialog. Its OK button stays disabled until adding
		// has finished, so the text is read only after that.
		DialogPane failed = addPodcast(page);
		waitUntil(() -> !failed.lookupButton(ButtonType.OK).isDisabled(), 30);
		assertTrue(information(failed).contains("The ARD Audiothek page " + page + " has no program set"));
		press(failed, ButtonType.OK);
	}

	@Test
	void theUpdateButtonFollowsTheVersionOfTheUpdatePage() throws Exception {
		Node update = toolbarButton("updateMelrorex");
		// The start's check found the same version as version.txt.
		assertTrue(fx(update::isDisabled));
		// A missing update page is no new version.
		server.status("/update/", 404);
		// start and join make the check finish before the assert; a 404 must not enable the
		// button.
		VersionCheck missing = new VersionCheck();
		missing.start();
		missing.join();
		assertTrue(fx(update::isDisabled));
		// 9.9.9 is served as a newer version. The button can change after join returns, so the
		// test waits for it.
		server.text("/update/", "text/html", "9.9.9");
		VersionCheck check = new VersionCheck();
		check.start();
		check.join();
		waitUntil(() -> !update.isDisabled(), 10);
		assertFalse(fx(update::isDisabled));
	}
}
