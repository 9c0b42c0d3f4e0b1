/*
 * Builds the podcast search screen: a query field with a search button above a scrolling list of
 * result rows. A search needs at least three characters. It locks the inputs, shows a wait cursor
 * and starts a SearchService, whose callbacks reach setResult or noResult to unlock the inputs and
 * fill the list. Each row starts with a placeholder RSS image that an ITunesImageDownloadPool
 * later replaces. Each row also offers a subscribe button, disabled when a channel with the same
 * feed URL already exists.
 */
package de.melrorex.podcast.search;

import de.melrorex.images.PixelImageLoader;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.ui.AddPodcastChannelService;
import de.melrorex.podcast.search.itunes.ITunesItem;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.elements.UIButton;
import de.melrorex.ui.elements.UILink;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViewsModel;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public final class PodcastSearchPane {

	private final static Logger LOG = Logger.getLogger(PodcastSearchPane.class.getName());

	@Inject
	private LanguageResource languageResource;

	@Inject
	private ApplicationViewsModel viewModel;

	@Inject
	private Styles styles;

	@Inject
	private PodcastChannelContainer podcastChannelContainer;

	@Inject
	private AddPodcastChannelService addPodcastChannelService;

	@Inject(safety = false)
	private Stage primaryStage;

	@Inject
	private ImageModelFactory imageModelFactory;

	private final BorderPane root = new BorderPane();
	private final UIButton searchButton = new UIButton(LanguageKeys.search, DefaultIcons.search);
	private final TextField searchText = new TextField();
	private final VBox resultView = new VBox();

	private final SearchService service;
	private final ITunesImageDownloadPool imageDownloadPool = new ITunesImageDownloadPool();

	/**
	 * Injection must come first because init reads languageResource; the service is created last
	 * and receives this pane for its callbacks.
	 */
	public PodcastSearchPane() {
		Container.inject(this);
		init();

		service = new SearchService(this);
	}

	private void init() {
		final HBox searchPane = new HBox();
		searchText.setPrefWidth(500);
		searchText.setPromptText(languageResource.messageForKey(LanguageKeys.searchQuery));
		final Label label = new Label(languageResource.messageForKey(LanguageKeys.search));

		// The button stays disabled until the key handler sees at least three characters.
		searchButton.setDisable(true);

		searchPane.setSpacing(10);
		searchPane.setAlignment(Pos.BASELINE_CENTER);
		searchPane.getChildren().addAll(label, searchText, searchButton);

		final ScrollPane scrollResultPane = new ScrollPane(resultView);
		scrollResultPane.setFitToWidth(true);
		scrollResultPane.setFitToHeight(true);

		root.setTop(searchPane);
		root.setCenter(scrollResultPane);

		searchText.setOnKeyReleased(new EventHandler<KeyEvent>() {

			@Override
			public void handle(KeyEvent event) {
				// Enter with three or more characters searches; any other key release only
				// re-evaluates the button, so two characters disable it and three enable it.
				if (event.getCode().equals(KeyCode.ENTER) && searchText.getText().length() >= 3) {
					search();
				} else {
					searchButton.setDisable(searchText.getText().length() < 3);
				}
			}
		});

		searchButton.setOnAction(new EventHandler<ActionEvent>() {

			@Override
			public void handle(ActionEvent arg0) {
				// The length is checked here too, so the button alone never starts a query shorter
				// than three characters.
				if (searchText.getText().length() >= 3) {
					search();
				}
			}
		});
	}

	private void search() {
		// The inputs stay disabled and the cursor stays WAIT until setResult or noResult restores
		// them.
		primaryStage.getScene().setCursor(Cursor.WAIT);
		searchButton.setDisable(true);
		searchText.setDisable(true);
		resultView.getChildren().clear();
		service.setQuery(searchText.getText());
		// Service.start works only in the READY state, which is why setResult resets the service
		// first.
		service.start();
	}

	void setResult(final ITunesItem[] items) {
		try {
			// Returns the finished service to READY so the next search can call start again.
			service.reset();
			// A null or empty array shows the no-result message. SearchService returns null for
			// short queries and after errors.
			if (items == null || items.length == 0) {
				noResult();
				return;
			}

			final List<Node> nodeList = new ArrayList<>();
			resultView.getChildren().clear();
			for (ITunesItem i : items) {
				try {
					nodeList.add(getItem(i));
				} catch (final Exception e) {
					LOG.info(e.getMessage());
				}
				// Checked after each item, so with 100 results the loop stops once the 81st row is
				// added. Items whose row construction throws are logged and skipped, and they do
				// not count toward the limit.
				if (nodeList.size() > 80) {
					break;
				}
			}

			resultView.getChildren().clear();
			resultView.getChildren().addAll(nodeList);

			searchButton.setDisable(false);
			searchText.setDisable(false);
			primaryStage.getScene().setCursor(Cursor.DEFAULT);
		} catch (Exception e) {
			// Any failure while filling the list falls back to noResult, which also re-enables the
			// inputs.
			noResult();
		}
	}

	/**
	 * Also called by SearchService when its task fails; it appends the message without clearing
	 * the list.
	 */
	void noResult() {
		searchButton.setDisable(false);
		searchText.setDisable(false);
		resultView.getChildren().add(new Label("No Result"));
		primaryStage.getScene().setCursor(Cursor.DEFAULT);
	}

	private HBox getItem(final ITunesItem item) {
		final HBox root = new HBox();
		root.setSpacing(10);
		styles.setStyle(root, BasicCssClasses.defaultBackground);
		root.setAlignment(Pos.CENTER_LEFT);

		final Label name = new Label(item.getName());
		styles.setStyle(name, BasicCssClasses.title);
		final Label country = new Label(item.getCountry());
		final Label artist = new Label(item.getArtist());
		final Label episodeCount = new Label(String.valueOf(item.getEpisodeCount()));

		final VBox content = new VBox();
		content.setSpacing(10);

		content.getChildren().addAll(name, artist, country, episodeCount, new UILink(item.getHomepageUrl()));

		// Placeholder of size 100; its ImageView must stay the row's first child because the
		// download pool replaces the first child once the real image arrives.
		final Image image = new PixelImageLoader().create(imageModelFactory.create(DefaultImages.RSS), 100).image();

		final VBox genres = new VBox();
		genres.setMinWidth(200);
		for (String g : item.getGenres()) {
			genres.getChildren().add(new Label(g));
		}

		// The add button starts disabled when any channel in the Podcast view already has exactly
		// this feed URL.
		boolean addPodcastDisable = false;
		for (PodcastChannelModel channel : podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)) {
			if (channel.getPodcastFeedUrl().equals(item.getFeedUrl())) {
				addPodcastDisable = true;
				break;
			}
		}

		final UIButton addRssFeedButton = new UIButton(LanguageKeys.addPodcast, DefaultIcons.AddPodcast);
		addRssFeedButton.setDisable(addPodcastDisable);
		addRssFeedButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent e) {
				// Starts or restarts the add-channel service for this feed. It then disables the
				// button so this row cannot add the feed again, and switches to the Podcasts view.
				addPodcastChannelService.setUrl(item.getFeedUrl()).setShowAlternative(true).restart();
				addRssFeedButton.setDisable(true);
				viewModel.setView(ApplicationViewNames.Podcasts);
			}
		});

		root.getChildren().addAll(new ImageView(image), addRssFeedButton, genres, content);
		root.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));

		// Queued only after the placeholder ImageView has been placed first in the row.
		imageDownloadPool.add(item, root);
		return root;
	}

	public BorderPane getRoot() {
		return root;
	}

}
