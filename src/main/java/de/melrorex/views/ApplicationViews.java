/*
 * Builds the main window's left-side tab pane with five tabs and keeps its selection in step with
 * ApplicationViewsModel in both directions. A view change in the model selects a tab, and a tab
 * index change writes the view back; setting an equal value fires no change, so the round trip
 * stops. Tab changes crossfade: the old tab stays selected while its content fades out, then the
 * latest chosen tab is selected and faded in. Channel and episode changes feed the details tab and
 * the media player.
 */
package de.melrorex.views;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.mediaplayer.MediaPlayerProxy;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.detailinformation.DetailInformationController;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.search.PodcastSearchPane;
import de.melrorex.podcast.ui.PodcastPane;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.settings.SettingPane;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.toolbar.ApplicationToolbarModel;

import javafx.animation.FadeTransition;
import javafx.geometry.Side;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

@Singleton
public final class ApplicationViews extends TabPane {

	@Inject
	private LanguageResource languageResource;
	@Inject
	private ApplicationViewsModel viewModel;
	@Inject
	private ApplicationToolbarModel toolbarModel;
	@Inject
	private IconFactory iconFactory;
	@Inject
	private SettingPane settingPane;
	@Inject
	private PodcastPane podcastPane;

	private Tab podcastTab;
	private Tab preferencesTab;
	private Tab mediaPlayerTab;
	private Tab podcastInformationTab;
	private MediaPlayerProxy mediaPlayer;
	private FXMLViewFactory<DetailInformationController, Pane> podcastInformationView = new FXMLViewFactory<>("/de/melrorex/fxml/detailinformation/detailInformation.fxml");

	/**
	 * True from the start of a switch until the new content has faded in; while set, selection
	 * events only update the target.
	 */
	private boolean switching = false;
	/**
	 * The tab to show once the running fade-out ends; null outside a fade-out.
	 */
	private Tab switchTarget;

	private ApplicationViews() {
	}

	/**
	 * Builds the tabs from injected fields, so it depends on injection having finished first.
	 */
	@Initialization
	private void init() {
		setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
		setSide(Side.LEFT);

		podcastTab = new Tab(languageResource.messageForKey(LanguageKeys.tabLabelPodcasts), podcastPane);
		podcastTab.setGraphic(iconFactory.create(DefaultIcons.Main, 16));

		preferencesTab = new Tab(languageResource.messageForKey(LanguageKeys.preferences), settingPane);
		preferencesTab.setGraphic(iconFactory.create(DefaultIcons.Preferences, 16));

		mediaPlayerTab = new Tab(languageResource.messageForKey(LanguageKeys.tabLabelMedia));
		mediaPlayer = new MediaPlayerProxy(mediaPlayerTab);
		mediaPlayer.init();
		mediaPlayerTab.setGraphic(iconFactory.create(DefaultIcons.mediaPlayer, 16));

		podcastInformationTab = new Tab(languageResource.messageForKey(LanguageKeys.podcastInformation), podcastInformationView.create().getComponent());
		podcastInformationTab.setGraphic(iconFactory.create(DefaultIcons.Information, 16));

		final Tab searchTab = new Tab(languageResource.messageForKey(LanguageKeys.search), new PodcastSearchPane().getRoot());
		searchTab.setGraphic(iconFactory.create(DefaultIcons.search, 16));

		// This order fixes the indexes 0 to 4 that the index listener below maps to view names, so
		// both must change together.
		getTabs().addAll(podcastTab, mediaPlayerTab, podcastInformationTab, searchTab, preferencesTab);

		// Preferences can't be opened while the toolbar reports work in progress; media and
		// details start disabled because their model properties default to true.
		preferencesTab.disableProperty().bind(toolbarModel.getInProgressModeProperty());
		mediaPlayerTab.disableProperty().bind(viewModel.mediaplayerTabDisableProperty());
		podcastInformationTab.disableProperty().bind(viewModel.detailTabDisableProperty());

		viewModel.selectedViewProperty().addListener((observable, oldValue, newValue) -> {
			final SingleSelectionModel<Tab> selectionModel = getSelectionModel();
			switch (newValue) {
			case Podcasts:
				selectionModel.select(podcastTab);
				break;
			case Mediaplayer:
				selectionModel.select(mediaPlayerTab);
				break;
			case Details:
				selectionModel.select(podcastInformationTab);
				break;
			case Search:
				selectionModel.select(searchTab);
				break;
			case Preferences:
				selectionModel.select(preferencesTab);
				break;
			default:
				break;
			}
		});

		// Maps by position, e.g. selecting the search tab gives index 3 and sets the view Search,
		// which the listener above answers by selecting the same tab again, a no-op.
		getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
			switch (newValue.intValue()) {
			case 0:
				viewModel.setView(ApplicationViewNames.Podcasts);
				break;
			case 1:
				viewModel.setView(ApplicationViewNames.Mediaplayer);
				break;
			case 2:
				viewModel.setView(ApplicationViewNames.Details);
				break;
			case 3:
				viewModel.setView(ApplicationViewNames.Search);
				break;
			case 4:
				viewModel.setView(ApplicationViewNames.Preferences);
				break;
			default:
				break;
			}
		});

		getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) -> {
			if (switching) {
				// A tab chosen while the old content fades out is the one shown after the fade.
				if (switchTarget != null) {
					switchTarget = newTab;
				}
				return;
			}

			// switchTarget stays null until the old tab is reselected below, so that reselection
			// is ignored instead of becoming the target.
			switching = true;
			switchTarget = null;

			// Fade out old tab
			if (oldTab != null && oldTab.getContent() != null) {
				final FadeTransition fadeOut = new FadeTransition(Duration.millis(300), oldTab.getContent());
				fadeOut.setFromValue(1.0);
				fadeOut.setToValue(0.0);
				// Clearing switchTarget before selecting keeps the listener from taking this
				// selection as a new choice; switching stays true until the fade-in ends.
				fadeOut.setOnFinished(e -> {
					// select the latest chosen tab after fade-out
					final Tab target = switchTarget;
					switchTarget = null;
					getSelectionModel().select(target);

					// fade in new tab content
					if (target.getContent() != null) {
						target.getContent().setOpacity(0.0);
						final FadeTransition fadeIn = new FadeTransition(Duration.millis(300), target.getContent());
						fadeIn.setFromValue(0.0);
						fadeIn.setToValue(1.0);
						fadeIn.setOnFinished(ev -> switching = false);
						fadeIn.play();
					} else {
						switching = false;
					}
				});
				fadeOut.play();

				// prevent immediate selection change (we will change it after fade)
				getSelectionModel().select(oldTab);
				// Set only after reselecting oldTab, so a later choice during the fade replaces
				// it, e.g. clicking Search then Details ends on Details.
				switchTarget = newTab;
			} else {
				// if no oldTab/content, just switch
				switching = false;
			}
		});

		toolbarModel.getSelectedChannel().addListener((observable, oldValue, newValue) -> {
			// The details tab is disabled for channels of type PodcastView and enabled for any
			// other type; the details controller gets every new channel either way.
			final boolean isView = newValue.getChannelType() == PodcastNavigationViewType.PodcastView;
			viewModel.disableView(ApplicationViewNames.Details, isView);
			podcastInformationView.getController().setChannelModel(newValue);
		});

		viewModel.currentPodcastEpisodeProperty().addListener((observable, oldValue, newValue) -> {
			try {
				// clearPlayer sets null, which this check skips, leaving the player as it is.
				if (newValue != null) {
					mediaPlayer.setEpisode(newValue);
				}
			} catch (final Exception e) {
				// Any exception from setEpisode is shown in an error dialog instead of escaping
				// the listener.
				new ErrorDialog().show(LanguageKeys.errorMessageOpenFolder, e);
			}
		});
	}
}
