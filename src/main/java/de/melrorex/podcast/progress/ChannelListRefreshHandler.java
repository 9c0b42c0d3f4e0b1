/*
 * Refreshes a list of podcast channels one after another and reports progress as the share of
 * channels handled so far. Before each refresh, the channel's title and image are posted to the
 * shared progress model through JavaFXUtil.runLater. Non-null refresh results are collected, and
 * the finish listener adds their episodes and resets error messages only if the job was not
 * cancelled. A channel whose refresh throws gets an error message of exception class and message,
 * and its item state becomes DOWNLOAD_READY; the loop then moves on. Cancellation is checked only
 * before each channel, so a refresh already running finishes first.
 */
package de.melrorex.podcast.progress;

import de.melrorex.http.feed.RefreshPodcastChannelClient;
import de.melrorex.images.model.ImageModel;
import de.melrorex.podcast.channel.model.RefreshPodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.model.UIState;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

final class ChannelListRefreshHandler extends AbstractProgressHandler<PodcastChannelModel> {

    private static final Logger                       LOG = Logger.getLogger(ChannelListRefreshHandler.class.getName());

    @Inject
    private ProgressPool                              progressPool;

    private boolean                                   cancel;

    private final List<PodcastChannelModel>           list;
    /**
     * Filled by the task in start and read by the finish listener; it holds only non-null refresh
     * results.
     */
    private final List<RefreshPodcastChannelModel>    result;
    private final RefreshPodcastChannelClient         util;

    ChannelListRefreshHandler(
            final List<PodcastChannelModel> list,
            final ProgressModel<PodcastChannelModel> model
    ) {
        super(model, ProgressAction.download);
        this.cancel = false;
        this.result = new ArrayList<>();
        this.util = new RefreshPodcastChannelClient();
        this.list = list;

        // When cancelled, no collected result is applied, including results refreshed before the
        // cancel.
        addFinishListener(
                f -> {
                    if (isCancelled()) {
                        return;
                    }
                    for (RefreshPodcastChannelModel m : result) {
                        util.progressAddEpisodes(m);
                        m.currentPodcastChannelModel().setErrorMessage(null);
                    }
                }
        );
    }

    @Override
    void handleCancel() {
        this.cancel = true;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public ApplicationTask prepareProgress() throws Exception {
        return new ApplicationTask() {

            @Override
            public void start() {
                RefreshPodcastChannelClient util = new RefreshPodcastChannelClient();
                // With an empty list the loop body never runs, so no division by zero happens and
                // progress is not updated; with 4 channels it steps 0.25, 0.5, 0.75, 1.0.
                double totalProgress = list.size();
                double currentProgress = 0;

                for (final PodcastChannelModel m : list) {
                    if (isCancelled()) {
                        break;
                    }

                    // m is final, so each posted Runnable shows the channel of its own iteration.
                    JavaFXUtil.runLater(new Runnable() {
                        @Override
                        public void run() {
                            getProgressModel().setTitle(m.getTitle());
                            ImageModel imageModel = getProgressModel().getImage();
                            imageModel.setDeviceType(m.getImage().getDeviceType());
                            imageModel.setLocation(m.getImage().getLocation());
                            imageModel.refreshUI();
                        }
                    });
                    try {
                        LOG.info(String.format("Refresh %s", m.getPodcastFeedUrl()));
                        RefreshPodcastChannelModel refreshModel = util.refresh(m);
                        if (refreshModel != null) {
                            result.add(refreshModel);
                            m.clearErrorMessage();
                        } else {
                            m.clearErrorMessage();
                        }
                    } catch (Exception e) {
                        m.setErrorMessage(
                                e.getClass().getName() + ":" + e.getMessage());
                        // The failure is recorded on this channel only, and the loop continues
                        // with the next one.
                        m.getChannelItemState().setState(UIState.DOWNLOAD_READY);
                    }
                    // Failed channels count as well, so progress reaches 1.0 whenever the loop
                    // ends without a cancel.
                    currentProgress++;
                    setProgressState(currentProgress / totalProgress);
                }
            }
        };
    }

}
