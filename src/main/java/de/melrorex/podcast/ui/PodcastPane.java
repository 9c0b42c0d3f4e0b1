/*
 * Builds the main window layout: a toolbar on top and, below it, a horizontal split with a
 * vertical split on the left and the episode list on the right. The vertical split stacks channel
 * navigation above the progress view. The navigation width comes from the settings and every later
 * divider move is written back, so the width survives restarts.
 */
package de.melrorex.podcast.ui;

import de.melrorex.podcast.channel.navigation.PodcastChannelNavigation;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeList;
import de.melrorex.podcast.progress.ProgressList;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Component;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.ApplicationToolbar;

import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.BorderPane;

@Component
public final class PodcastPane extends BorderPane {
	@Inject
	private ApplicationSettings settings;
	
	@Inject
	private PodcastEpisodeList episodeList;
	
	@Inject
	private ProgressList progressView;

	@Inject
	private ApplicationToolbar applicationToolbar;
	
	@Inject
	private PodcastChannelNavigation navigation;
	
	/**
	 * Fields are only set by injection and init reads all of them, so init must run after they are
	 * filled.
	 */
	private PodcastPane() {}

	@Initialization
	private void init() {
		SplitPane mainSplitPane = new SplitPane();
		SplitPane progressSplitPane = new SplitPane();
		progressSplitPane.setOrientation(Orientation.VERTICAL);
		mainSplitPane.getItems().addAll(progressSplitPane,episodeList);
		progressSplitPane.getItems().addAll(navigation,progressView.getComponent());
		
		SplitPane.setResizableWithParent(navigation,Boolean.TRUE);  
		SplitPane.setResizableWithParent(progressSplitPane,Boolean.TRUE);  
		
		// The stored value is a fraction of the width, for example 0.25 puts the divider a quarter
		// of the way across.
		mainSplitPane.setDividerPositions(settings.getSplitPaneNavigationWidth());
		// With two items there is one divider, placed at 80 percent so navigation gets most of the
		// height.
		progressSplitPane.setDividerPositions(0.80,0.20d);
		
		setCenter(mainSplitPane);
		setTop(applicationToolbar);
		
		// The listener is added after the initial position is set, so that assignment is not
		// written back; only later changes are stored.
		mainSplitPane.getDividers().getFirst().positionProperty().addListener((observable, oldValue, newValue) -> {
			settings.setSplitPaneNavigationWidth(newValue.doubleValue());
		});
	}
	
}
