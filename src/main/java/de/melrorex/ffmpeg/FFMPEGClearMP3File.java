/*
 * Copies an episode's downloaded file through ffmpeg to the clear-MP3 filename, using only "-i
 * input output". The run is skipped when the output already exists or the input is missing. The
 * factory picks an output reader by ffmpeg version, and progress is streamed to the handler. Any
 * exception is logged, the output path deleted, and an error key plus the exception stored on the
 * progress model.
 */
package de.melrorex.ffmpeg;

import de.melrorex.file.PodcastFilenameConverter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.AbstractOpenDirectoryHandler;
import de.melrorex.resource.language.LanguageKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FFMPEGClearMP3File extends AbstractFFMPEG {
    private static final Logger LOG = Logger.getLogger(FFMPEGClearMP3File.class.getName());

    private final AbstractOpenDirectoryHandler handler;

    public FFMPEGClearMP3File(final AbstractOpenDirectoryHandler handler) {
        super(handler.getProgressModel());
        this.handler = handler;
    }

    @Override
    public void start() {
        try {
            PodcastEpisodeModel episode = model.getModel();

            final Path outputFile = new PodcastFilenameConverter().convertToClearMP3Filename(episode);
            // Stored before the existence checks so the catch block has a path to delete.
            this.outputFile = outputFile.toString();
            final Path inputFile = episode.getChannel().getPodcastFilenameConverter().convertEpisode(episode);

            // An existing output is kept and no conversion runs, so repeating the call does
            // nothing.
            if (outputFile.toFile().exists()) {
                return;
            }

            if (!Files.exists(inputFile)) {
                return;
            }

            FFMPEGCommand command = new FFMPEGCommand(FFMPEGTools.ffmpeg);
            command.add("-i").add(inputFile).add(outputFile);

            // Creating the executor runs "ffmpeg -version" once to choose how output lines are
            // read.
            FFMPEGExecute execute = new FFMPEGExecuteFactory().create();
            process = start(command);
            execute.execute(command, process, handler);
            removeCancelledOutput(handler);

        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            new File(this.outputFile).delete();
            model.setErrorMessage(LanguageKeys.errorConvertFile);
            model.setErrorMessageDetails(e);
        }
    }
}
