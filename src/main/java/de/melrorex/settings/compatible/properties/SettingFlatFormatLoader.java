/*
 * Parses the line-based settings format shared by the text and flat-zip loaders. Lines starting
 * with "##" open a block, and each block is parsed as the main window, a channel, or an episode of
 * the last channel seen. Subclasses call parse with an open reader and then call finish, which
 * starts the old file-name conversion when the main block asked for it.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.settings.LoadSettingsInterface;
import de.melrorex.settings.compatible.ConvertOldEpisodeFileNames;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.start.preload.PreLoadTaskInterface;

import java.io.BufferedReader;

/**
 * Parsing all CR-delimited Feed Channel Item Settings and the Main window.
 *
 */
public abstract class SettingFlatFormatLoader implements LoadSettingsInterface {

    private SettingsParser parser;

    private ApplicationSettings result = new ApplicationSettings();

    private PreLoadTaskInterface task;

    public SettingFlatFormatLoader(PreLoadTaskInterface task) {
        this.task = task;
        parser = new SettingsParser(result);
    }

    /**
     * progress is a local copy, so only task sees the running count.
     */
    public void parse(BufferedReader reader, long progress, long size) throws Exception {
        String line = null;

        StringBuffer buffer = new StringBuffer();
        PodcastChannelModel currentChannel = null;

        while ((line = reader.readLine()) != null) {
            progress += line.getBytes().length;
            task.update(progress, size);

            if (line.startsWith("##")) {
                // The "=" check runs first, so an empty buffer at the first marker is never
                // indexed. Blocks with no key=value line are dropped.
                if (buffer.indexOf("=") != -1 && buffer.charAt(0) == '#') { // Daten vorhanden?
                    currentChannel = parseChannelDetails(buffer, currentChannel);
                    buffer = new StringBuffer(line + "\n");
                } else {
                    buffer = new StringBuffer(line + "\n"); // new Channel data block.
                }

            } else {
                buffer.append(line + "\n");
            }
        }

        // The last block has no marker after it and is parsed here; an empty buffer matches no
        // area and adds nothing.
        parseChannelDetails(buffer, currentChannel);
    }

    public void finish() {
        if (parser.isRunFileNameConverterProcess()) {
            new ConvertOldEpisodeFileNames(result.getChannels(), task).convert();
        }
    }

    /**
     * Markers are matched at index 1 because each buffer starts with "##", one '#' more than the
     * SettingArea keys. After a main window block null is returned, so episodes that follow it are
     * ignored until the next channel block.
     */
    private PodcastChannelModel parseChannelDetails(StringBuffer buffer, PodcastChannelModel currentChannel) {
        if (buffer.indexOf(SettingArea.MAIN_WINDOW) == 1) {
            parser.parseMainWindow(buffer);

            return null; // stop here.
        }

        if (buffer.indexOf(SettingArea.CHANNEL) == 1) {
            currentChannel = parser.parseChannel(buffer);
            // A channel that cannot be read is null and left out, and so are its items.
            if (currentChannel != null) {
                result.add(currentChannel);
                task.update(currentChannel.getTitle());
            }
        }

        if (buffer.indexOf(SettingArea.ITEM) == 1 && currentChannel != null) {
            PodcastEpisodeModel episode = parser.parseChannelItem(buffer, currentChannel);
            if (episode != null) {
                currentChannel.uncheckedAdd(episode);
            }
        }

        return currentChannel;
    }

    @Override
    public ApplicationSettings getResult() {
        return result;
    }

}
