/*
 * Runs an FFMPEGFileConverter task for one episode, putting the episode's title and image with the
 * music icon in the progress model. Error reporting, opening the folder and clearing the in-pool
 * flag come from the parent's finish listener.
 */
package de.melrorex.podcast.progress;

import de.melrorex.ffmpeg.AbstractFFMPEG;
import de.melrorex.ffmpeg.FFMPEGFileConverter;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.icons.DefaultIcons;

final class EpisodeConvertHandler extends AbstractOpenDirectoryHandler {

    private AbstractFFMPEG runnable;

    EpisodeConvertHandler(
            final PodcastEpisodeModel episode
    ) {
        super(new ProgressModel<>(episode), ProgressAction.convert);

        getProgressModel().setTitle(episode.getTitle());
        getProgressModel().setImage(new ImageIconModel(episode.getImage().getLocation(), episode.getImage().getDeviceType(), DefaultIcons.Music));
    }

    @Override
    void handleCancel() {
        // super runs first to set the shared flag that makes the finish listener skip opening the
        // folder; the converter is cancelled only if it was already created.
        super.handleCancel();
        if (runnable != null) {
            runnable.cancel();
        }
    }

    @Override
    public ApplicationTask prepareProgress() throws Exception {
        // Each call creates a new converter and replaces the stored one, so handleCancel reaches
        // only the latest.
        runnable = new FFMPEGFileConverter(this);
        return runnable;
    }
}
