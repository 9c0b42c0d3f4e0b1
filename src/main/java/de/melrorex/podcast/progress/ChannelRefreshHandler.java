/*
 * Refreshes a single podcast channel as a progress job. The constructor sets the progress title
 * and an image taken from the channel with the refresh icon, and the task refreshes the channel
 * once, keeping a non-null result. Unless the job was cancelled, the finish listener adds the
 * result's episodes and clears the channel's error message. A failure stores an error message of
 * exception class and message and sets the item state to DOWNLOAD_READY. Cancelling only sets a
 * flag and does not stop a refresh already running.
 */
package de.melrorex.podcast.progress;

import de.melrorex.http.feed.RefreshPodcastChannelClient;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.podcast.channel.model.RefreshPodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.model.UIState;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.singleton.Inject;

import java.util.ArrayList;
import java.util.List;

final class ChannelRefreshHandler extends AbstractProgressHandler<PodcastChannelModel> {

    @Inject
    private ProgressPool                              progressPool;

    private boolean                                   cancel;

    private final List<RefreshPodcastChannelModel>    result;
    private final RefreshPodcastChannelClient         util;

    ChannelRefreshHandler(
            final PodcastChannelModel channel
    ) {
        // Reports the download action, the same as the list refresh.
        super(new ProgressModel<>(channel), ProgressAction.download);
        this.cancel = false;
        this.result = new ArrayList<>();
        this.util = new RefreshPodcastChannelClient();

        getProgressModel().setTitle(channel.getTitle());
        getProgressModel().setImage(new ImageIconModel(channel.getImage().getLocation(), channel.getImage().getDeviceType(), DefaultIcons.RefreshPodcastChannel));

        addFinishListener(
                l -> {
                    if (isCancelled()) {
                        return;
                    }
                    for (RefreshPodcastChannelModel m : result) {
                        util.progressAddEpisodes(m);
                        m.currentPodcastChannelModel().clearErrorMessage();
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

                PodcastChannelModel m = getProgressModel().getModel();
                try {
                    // Cleared before the attempt, so a message left by an earlier failed refresh
                    // is gone while this one runs.
                    m.clearErrorMessage();
                    RefreshPodcastChannelModel refreshModel = util.refresh(m);
                    if (refreshModel != null) {
                        // The list holds at most one result, since the task refreshes a single
                        // channel.
                        result.add(refreshModel);
                        m.clearErrorMessage();
                    }
                    else {
                        m.clearErrorMessage();
                    }
                } catch (Exception e) {
                    m.setErrorMessage(
                            e.getClass().getName() + ":" + e.getMessage());
                    m.getChannelItemState().setState(UIState.DOWNLOAD_READY);
                }
            }
        };
    }

}
