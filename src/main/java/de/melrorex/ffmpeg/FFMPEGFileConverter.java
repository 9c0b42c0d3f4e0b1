/*
 * Converts an episode's downloaded file to its MP3 filename with ffmpeg. The source format comes
 * from the URL's file format, then from the subtype of the episode's media type, and otherwise
 * defaults to "mp4". Only "m4a" adds explicit LAME encoder arguments. The run is skipped when the
 * MP3 already exists or the input is missing. On failure the error is logged, the output deleted
 * and an error recorded on the progress model.
 */
package de.melrorex.ffmpeg;

import de.melrorex.file.FileUtil;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.progress.AbstractOpenDirectoryHandler;
import de.melrorex.resource.language.LanguageKeys;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class FFMPEGFileConverter extends AbstractFFMPEG {
    private static final Logger LOG = Logger.getLogger(FFMPEGFileConverter.class.getName());

    private final AbstractOpenDirectoryHandler handler;

    public FFMPEGFileConverter(final AbstractOpenDirectoryHandler handler) {
        super(handler.getProgressModel());
        this.handler = handler;
    }

    @Override
    public void start() {
        try {
            final PodcastEpisodeModel episode = model.getModel();
            String url = episode.getUrl();
            // The format decides only whether encoder arguments are added, and a format found in
            // the URL wins over the media type.
            String type = FileUtil.getFileFormat(url);
            if (type == null) {
                type = getEpisodeEncoding();
                if (type == null) {
                    type = "mp4";
                }
            }

            final Path inputFile = episode.getChannel().getPodcastFilenameConverter().convertEpisode(episode);
            final Path outputFile = episode.getChannel().getPodcastFilenameConverter().convertToMP3File(episode);
            // Set before the checks so the catch block can delete a partial output.
            this.outputFile = outputFile.toString();
            if (Files.exists(outputFile)) {
                return;
            }
            if (!Files.exists(inputFile)) {
                return;
            }

            FFMPEGCommand command = new FFMPEGCommand(FFMPEGTools.ffmpeg);
            command.add("-i");
            command.add(inputFile);
            // For m4a input ffmpeg is told to encode with libmp3lame at quality 2. Other inputs
            // get no codec arguments.
            if (type.equals("m4a")) {
                command.add("-acodec", "libmp3lame", "-aq", "2");
            }
            command.add(outputFile);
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

    /**
     * Returns the part after the first slash of the media type, so "audio/mp4" gives "mp4". A null
     * type, or one without a slash, gives null.
     */
    public String getEpisodeEncoding() {
        String format = handler.getProgressModel().getModel().getMediaType();
        if (format == null) {
            return null;
        }
        int pos = format.indexOf("/");
        if (pos == -1) {
            return null;
        }
        return format.substring(pos + 1, format.length());
    }

}
