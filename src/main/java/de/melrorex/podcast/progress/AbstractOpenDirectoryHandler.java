/*
 * Base for episode jobs that, on finish, show any error stored in the progress model and then open
 * the channel's download directory unless the job was cancelled. The finish listener is registered
 * in the constructor. Its last step clears the episode's in-pool flag in every case, including
 * cancel and error. Cancelling here only sets a flag, so subclasses override handleCancel to stop
 * their worker and call super to keep the flag set.
 */
package de.melrorex.podcast.progress;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.nio.file.Path;

public abstract class AbstractOpenDirectoryHandler extends AbstractProgressHandler<PodcastEpisodeModel> {

    @Inject
    private OSPlatform osPlatform;
    private boolean    cancel;

    AbstractOpenDirectoryHandler(
            final ProgressModel<PodcastEpisodeModel> model,
            final ProgressAction action
    ) {
        super(model, action);
        this.cancel = false;

        addFinishListener(
                f -> handleReady()
        );

        Container.inject(this);
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    void handleCancel() {
        this.cancel = true;
    }

    private void handleReady() {
        // -----------------------------------------------------------------
        // show errormessage
        // -----------------------------------------------------------------
        LanguageKeys errorMessage = model.getErrorMessage();
        Exception detail = model.getErrorMessageDetails();
        // Only a stored message key opens the dialog; exception details without a key are never
        // shown.
        if (errorMessage != null) {
            new ErrorDialog().show(errorMessage, detail, model.getTitle());
        }

        // -----------------------------------------------------------------
        // open directory
        // -----------------------------------------------------------------
        PodcastEpisodeModel episode = model.getModel();
        if (!isCancelled()) {
            try {
                Path file = FileUtil.getPodcastLocaleDownloadDirectory(episode.getChannel());
                osPlatform.open(file);
            } catch (Exception e) {
                // Errors while opening are caught, so the in-pool flag below is still cleared.
                new ErrorDialog().show(LanguageKeys.errorMessageOpenFolder, e, episode.getChannel());
            }
        }
        model.getModel().getState().setInPool(false);
    }

}
