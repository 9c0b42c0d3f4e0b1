package de.melrorex.ffmpeg;

import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.AbstractOpenDirectoryHandler;
import de.melrorex.podcast.progress.ApplicationTask;
import de.melrorex.podcast.progress.ProgressModel;

import java.io.File;
import java.io.IOException;

/**
 * An ffmpeg run on the file of an episode, which can be cancelled while it runs.
 */
public abstract class AbstractFFMPEG implements ApplicationTask {

    protected final ProgressModel<PodcastEpisodeModel> model;
    protected Process process;
    protected String outputFile;

    protected AbstractFFMPEG(final ProgressModel<PodcastEpisodeModel> model) {
        this.model = model;
    }

    /**
     * ffmpeg writes its banner and progress to stderr, and merging the streams lets one reader see
     * everything.
     */
    protected Process start(final FFMPEGCommand command) throws IOException {
        return new ProcessBuilder(command.build()).redirectErrorStream(true).start();
    }

    /**
     * Stops the running ffmpeg; the run then removes the unfinished output file.
     */
    public void cancel() {
        final Process running = process;
        if (running == null) {
            return;
        }
        // Ended through its handle, which leaves the output stream open: the reader sees the end
        // of the output and the run ends without an error.
        running.toHandle().destroy();
    }

    /**
     * After a cancelled run, waits for the stopped ffmpeg and removes the unfinished output, so
     * the file is gone before the run returns and the episode's buttons check it.
     */
    protected void removeCancelledOutput(final AbstractOpenDirectoryHandler handler) throws InterruptedException {
        if (handler.isCancelled()) {
            process.waitFor();
            new File(outputFile).delete();
        }
    }
}
