package de.melrorex.settings.compatible;

import de.melrorex.file.FileUtil;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This process convert the old Filenames of downloaded Podcast episodes to the
 * new format.
 */
public final class ConvertOldEpisodeFileNames {

    private static final Logger LOG = Logger.getLogger(ConvertOldEpisodeFileNames.class.getName());

    private List<PodcastChannelModel> channels;

    private PreLoadTaskInterface task;

    public ConvertOldEpisodeFileNames(final List<PodcastChannelModel> channels,
            final PreLoadTaskInterface task) {
        this.channels = channels;
        this.task = task;
    }

    /**
     * Convert old episode file names to the new format.
     */
    public void convert() {
        // Channels are counted from 1, so with three channels progress reads 1 of 3, 2 of 3 and 3
        // of 3.
        int c = 0;
        int max = channels.size();

        for (PodcastChannelModel channel : channels) {
            c++;
            task.update(channel.getTitle());
            task.update(c, max);

            for (PodcastEpisodeModel e : channel.getEpisodes()) {
                try {
                    // The plain URL file name is tried first and the hash-prefixed name second;
                    // episodes with neither file are left as they are.
                    Path oldFileName = getOldEpisodeFileName(e);

                    if (!Files.exists(oldFileName)) {
                        oldFileName = convertOldEpisodeFileNameTwo(e);

                        if (!Files.exists(oldFileName)) { // no old file in either format.
                            continue;
                        }
                    }

                    Path newFileName = channel.getPodcastFilenameConverter().convertEpisode(e);

                    // An existing file at the new path is never overwritten, and the old file then
                    // stays where it is.
                    if (Files.exists(newFileName)) { // check for collision do not convert again
                        continue;
                    }

                    Files.move(oldFileName, newFileName);
                    // An episode is marked present only after its file has been moved.
                    e.getState().setPresent(true);
                } catch (Exception ex) {
                    // A failure on one episode is logged and the loop goes on with the next
                    // episode.
                    LOG.log(Level.SEVERE, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Return the old filename of downloaded Episode: the file name taken from
     * the episode URL inside the channel download directory.
     *
     * @throws java.io.IOException
     */
    public Path getOldEpisodeFileName(PodcastEpisodeModel episode) throws IOException {
        String fileName = FileUtil.getFileNameFromUrl(episode.getUrl(), "mp3");
        Path downloadDir = FileUtil.getPodcastLocaleDownloadDirectory(episode.getChannel());

        return FileSystems.getDefault().getPath(downloadDir.toString(), fileName);
    }

    /**
     * Return the old filename of downloaded Episode. Old format was
     *
     * <pre>
     * [hash code of download path]_[filename].[extensions];
     * </pre>
     *
     * @throws java.io.IOException
     */
    public Path convertOldEpisodeFileNameTwo(PodcastEpisodeModel episode) throws IOException {
        String url = episode.getUrl();
        String fileName = FileUtil.getFileNameFromUrl(url, "mp3");
        // Only the URL up to its last slash is hashed, so episodes under the same URL directory
        // share the prefix; for ".../feed/ep1.mp3" the hashed text is ".../feed".
        int hash = Math.abs(url.substring(0, url.lastIndexOf("/")).hashCode());
        fileName = hash + "_" + fileName;

        Path downloadDir = FileUtil.getPodcastLocaleDownloadDirectory(episode.getChannel());
        return FileSystems.getDefault().getPath(downloadDir.toString(), fileName);
    }

}
