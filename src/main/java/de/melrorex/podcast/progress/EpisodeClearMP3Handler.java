/*
 * Runs an FFMPEGClearMP3File task for one episode, putting the episode's title and image with the
 * clear-MP3 icon in the progress model. Error reporting, opening the folder and clearing the
 * in-pool flag come from the parent's finish listener.
 */
package de.melrorex.podcast.progress;

import de.melrorex.ffmpeg.AbstractFFMPEG;
import de.melrorex.ffmpeg.FFMPEGClearMP3File;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;

final class EpisodeClearMP3Handler extends AbstractOpenDirectoryHandler {

    private AbstractFFMPEG runnable;

    EpisodeClearMP3Handler(
            final PodcastEpisodeModel episode
    ) {
        super(new ProgressModel<>(episode), ProgressAction.clearMP3);

        getProgressModel().setTitle(episode.getTitle());
        getProgressModel().setImage(new ImageIconModel(episode.getImage().getLocation(), episode.getImage().getDeviceType(), DefaultIcons.clearMP3));
    }

    @Override
    void handleCancel() {
        // super runs first to set the shared flag that makes the finish listener skip opening the
        // folder; the task is cancelled only if it was already created.
        super.handleCancel();
        if (runnable != null) {
            runnable.cancel();
        }
    }

    @Override
    public ApplicationTask prepareProgress() throws Exception {
        // Each call creates a new task and replaces the stored one, so handleCancel reaches only
        // the latest.
        runnable = new FFMPEGClearMP3File(this);
        return runnable;
    }
}
