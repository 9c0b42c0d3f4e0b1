/*
 * Checks that pictures named in a feed are fetched into the channel's local directory and then
 * shown in the channel list, the episode rows and the Details tab, and that the image factory
 * stacks an action icon over a picture. The shared program starts once, and the fake server gets
 * two PNG byte arrays before any feed refers to them. Fetching and redrawing happen after the
 * calls that trigger them return, so the test polls the scene with waitUntil instead of asserting
 * at once.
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
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.images.elements.UIImageFactory;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.images.typen.DeviceType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.detailinformation.DetailInformationController;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.views.ApplicationViews;
import de.melrorex.views.FXMLViewFactory;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ImagesTest {

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// The pictures are registered before any subscription, so the first fetch of each address
		// already finds its bytes.
		server.bytes("/img/channel.png", "image/png", Feeds.png(60));
		server.bytes("/img/episode.png", "image/png", Feeds.png(80));
	}

	/**
	 * Assumes the factory's node is a StackPane whose first child is the ImageView; any other
	 * layout ends in a ClassCastException.
	 */
	private static ImageView imageView(Node node) throws Exception {
		return fx(() -> (ImageView) ((StackPane) node).getChildren().get(0));
	}

	@Test
	void channelAndEpisodePicturesAreFetchedAndShown() throws Exception {
		// The channel has a picture, one item carries its own itunes:image and the other carries
		// none, so both the own-picture case and the fallback case appear in one list.
		addPodcast(new Feeds("Pictures").image(server.url("/img/channel.png"))
				.item("own", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/m/own.mp3"), "audio/mpeg",
						"<itunes:image href=\"" + server.url("/img/episode.png") + "\"/>")
				.item("none", "Sun, 13 Dec 2026 08:00:00 +0000", server.url("/m/none.mp3"), "audio/mpeg", "")
				.serve("/img/feed.xml"));
		PodcastChannelModel channel = channel("Pictures");
		Path channelFile = Path.of(channel.getImage().getLocation());
		// The channel picture must be stored directly in the channel's local directory, not in a
		// subfolder.
		assertEquals(Path.of(channel.getLocaleDirectory()), channelFile.getParent());
		// The picture is downloaded after addPodcast returns, so its file can appear late; the
		// wait is capped at 30.
		waitUntil(() -> Files.exists(channelFile), 30);

		// The channel list redraws the row's picture once the file is there.
		Node row = lookup(channel.getId() + "_channelItem");
		// A channel row is a GridPane whose first child is the StackPane holding the picture.
		Node picture = fx(() -> ((javafx.scene.layout.GridPane) row).getChildren().get(0));
		// Waits until the row shows an image 48 wide, which only happens once the downloaded file
		// is drawn in place of the first picture.
		waitUntil(() -> ((ImageView) ((StackPane) picture).getChildren().get(0)).getImage().getWidth() == 48, 10);

		// The episode rows: the own picture, else the channel's.
		click(row);
		PodcastEpisodeListModel list = get(PodcastEpisodeListModel.class);
		// Both conditions are needed, because the current channel can already be set while the
		// items still belong to the earlier list.
		waitUntil(() -> list.getCurrentChannelModel() == channel && list.getItems().length == 2, 10);
		// The list is newest first, so index 0 is the item with its own picture, since it has the
		// later date.
		PodcastEpisodeModel own = fx(() -> list.getItems()[0]);
		Path episodeFile = Path.of(own.getImage().getLocation());
		waitUntil(() -> Files.exists(episodeFile), 30);
		// The pattern match also covers the time before an ImageView is in the row; the wait ends
		// only when the image comes from the episode file in the pictures folder.
		waitUntil(() -> rowPicture(own).getChildren().get(0) instanceof ImageView view && view.getImage() != null
				&& view.getImage().getUrl().endsWith("/pictures/episode.png"), 10);
		PodcastEpisodeModel none = fx(() -> list.getItems()[1]);
		// The item without a picture reuses the channel's file instead of having one of its own.
		assertTrue(fx(() -> ((ImageView) rowPicture(none).getChildren().get(0)).getImage().getUrl()
				.endsWith("/pictures/channel.png")));

		// The Details tab shows the picture of the selected channel.
		FXMLViewFactory<DetailInformationController, ?> details = field(get(ApplicationViews.class), "podcastInformationView");
		ImageView detailImage = field(details.getController(), "channelImage");
		waitUntil(() -> detailImage.getImage() != null, 10);
	}

	/**
	 * Walks the rows in the episode list's listWrapper and matches each row's model to the episode
	 * by identity; it returns the row's picture cell, or null when no row shows the episode.
	 * Reflection errors are wrapped in an unchecked exception so the helper can be called inside
	 * lambdas.
	 */
	private StackPane rowPicture(PodcastEpisodeModel episode) {
		PodcastEpisodeList view = TestProgram.node(PodcastEpisodeList.class);
		try {
			javafx.scene.layout.VBox rows = field(view, "listWrapper");
			for (Node n : rows.getChildren()) {
				if (((PodcastEpisodeItem.PodcastEpisodeItemUI) n).getBusinessComponent().getPodcastModel() == episode) {
					return (StackPane) ((javafx.scene.layout.GridPane) n).getChildren().get(0);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	@Test
	void progressRowsShowThePictureWithTheActionIcon() throws Exception {
		Path file = TestProgram.dataDir.resolve("row.png");
		Files.write(file, Feeds.png(50));
		// A local file with the download icon, which is the same kind of picture a progress row
		// builds.
		ImageIconModel model = new ImageIconModel(file.toString(), DeviceType.File, DefaultIcons.DownloadEpisode);
		StackPane node = (StackPane) fx(() -> get(UIImageFactory.class).create(model, 48));
		assertNotNull(imageView(node).getImage());
		// The icon is a second child over the picture, with a preferred width of 24 against the
		// requested size of 48.
		assertTrue(fx(() -> node.getChildren().size() == 2 && node.getChildren().get(1) instanceof Region icon
				&& icon.getPrefWidth() == 24));
	}
}
