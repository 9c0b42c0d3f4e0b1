/*
 * Runs a ClearChannelDatas task as a progress job; cancelling sets the flag and also forwards the
 * cancel to that task once prepareProgress has created it. When the job finishes, the listener
 * logs the title and stores the platform's current system time as the last clean time, whether or
 * not the job was cancelled.
 */
package de.melrorex.podcast.progress;

import de.melrorex.file.ClearChannelDatas;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;

import java.util.logging.Logger;

public final class ClearChannelDataHandler extends AbstractProgressHandler<PodcastChannelModel> {

    private static final Logger LOG = Logger.getLogger(ClearChannelDataHandler.class.getName());

    @Inject
    private OSPlatform          platform;
    @Inject
    private ApplicationSettings appSettings;
    private boolean             cancel;

    private ClearChannelDatas   runnable;

    ClearChannelDataHandler() {
        // Starts with an empty progress model and the copyToUsb action value.
        super(new ProgressModel<>(), ProgressAction.copyToUsb);
        this.cancel = false;
        addFinishListener(
                l -> {
                    LOG.info(String.format("%s is ready", getProgressModel().getTitle()));
                    this.appSettings.setLastCleanTime(platform.getSystemTime());
                }
        );
    }

    @Override
    void handleCancel() {
        this.cancel = true;
        // Before prepareProgress no task exists yet, so cancelling then only sets the flag.
        if (runnable != null) {
            runnable.cancel();
        }
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public ApplicationTask prepareProgress() throws Exception {
        runnable = new ClearChannelDatas(this);
        return runnable;
    }
}
