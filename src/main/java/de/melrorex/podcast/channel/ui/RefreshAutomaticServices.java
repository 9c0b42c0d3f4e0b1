/*
 * Refreshes every channel of the Podcast navigation view again and again, at the interval set in
 * the application settings. On each run, on a background thread, a clear-data entry goes into the
 * shared progress pool first, then the channel list. The period is read only in start, so a
 * changed setting takes effect at the next start, not on the running schedule.
 */
package de.melrorex.podcast.channel.ui;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.List;

import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

@Singleton
public class RefreshAutomaticServices extends ScheduledService<Void> {

    @Inject
    private PodcastChannelContainer podcastChannelContainer;

    @Inject
    private ApplicationSettings settings;

    private RefreshAutomaticServices() {
    }

    @Override
    public void start() {
        // Example: a timer setting of 15 gives a period of 15 minutes; intValue drops any
        // fraction.
        setPeriod(Duration.minutes(settings.getAutomaticRefreshTimerProperty().getValue().intValue()));
        // With restart on failure set, a failed run shows the error dialog in failed and the
        // schedule goes on instead of stopping.
        setRestartOnFailure(true);
        super.start();
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() {
                List<PodcastChannelModel> list = podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast);
                ProgressPool progressPool = Container.get(ProgressPool.class);
                progressPool.addClearData();
                progressPool.add(list);
                return null;
            }
        };
    }

    @Override
    protected void succeeded() {
        super.succeeded();
    }

    @Override
    protected void failed() {
        new ErrorDialog().show(LanguageKeys.errorRefreshAll, getException());
        super.failed();
    }
}
