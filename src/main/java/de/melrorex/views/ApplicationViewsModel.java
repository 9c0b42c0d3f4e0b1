/*
 * Holds the shared view state behind the tab pane: which view is selected, which views are
 * disabled and which episode the player should get. Callers change it through disableView,
 * setView, playEpisode and clearPlayer, while ApplicationViews listens to and binds the exposed
 * properties.
 */
package de.melrorex.views;

import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Singleton;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

@Singleton
public final class ApplicationViewsModel {

	private BooleanProperty podcastDisableProperty = new SimpleBooleanProperty();
	/**
	 * Media, details, search and preferences start disabled; only the podcast view starts enabled.
	 */
	private BooleanProperty mediaDisableProperty = new SimpleBooleanProperty(true);
	private BooleanProperty detailDisableProperty = new SimpleBooleanProperty(true);
	private BooleanProperty searchDisableProperty = new SimpleBooleanProperty(true);
	private BooleanProperty preferencesDisableProperty = new SimpleBooleanProperty(true);
	/**
	 * Starts null, so no tab change is requested until setView is called.
	 */
	private ObjectProperty<ApplicationViewNames> selectedViewProperty = new SimpleObjectProperty<>();
	private ObjectProperty<PodcastEpisodeModel> episodeProperty = new SimpleObjectProperty<>();

	private ApplicationViewsModel() {
		// singleton
	}

	/**
	 * Each view name sets its own flag; the default branch is reached by no current constant.
	 */
	public void disableView(final ApplicationViewNames view, final boolean state) {
		switch (view) {
		case Podcasts:
			podcastDisableProperty.set(state);
			break;
		case Mediaplayer:
			mediaDisableProperty.set(state);
			break;
		case Details:
			detailDisableProperty.set(state);
			break;
		case Search:
			searchDisableProperty.set(state);
			break;
		case Preferences:
			preferencesDisableProperty.set(state);
			break;
		default:
			break;
		}
	}

	public void playEpisode(final PodcastEpisodeModel episode) {
		episodeProperty.set(episode);
	}

	/**
	 * ApplicationViews skips null episodes, so this only clears the stored value.
	 */
	public void clearPlayer() {
		episodeProperty.set(null);
	}

	public void setView(final ApplicationViewNames view) {
		selectedViewProperty.set(view);
	}

	public ObjectProperty<ApplicationViewNames> selectedViewProperty() {
		return selectedViewProperty;
	}

	BooleanProperty mediaplayerTabDisableProperty() {
		return mediaDisableProperty;
	}

	BooleanProperty detailTabDisableProperty() {
		return detailDisableProperty;
	}

	ObjectProperty<PodcastEpisodeModel> currentPodcastEpisodeProperty() {
		return episodeProperty;
	}
}
