/*
 * Writes the current settings to the zip setting file in the layout JSONSettingLoader reads: a
 * settings.json entry with the application-wide values, a version.txt properties entry, then one
 * entry per podcast channel named by its id. Window width and height come from the setters, not
 * from ApplicationSettings, so they must be set before execute. The inner JSONSettings helper
 * leaves out null values and stores local directories relative to the podcast home directory. Any
 * failure is shown in an error dialog and execute returns false.
 */
package de.melrorex.settings.json;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.mediaplayer.transcription.TranscriptionsLocations;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.SettingFile;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.settings.model.SettingsParameter;
import de.melrorex.singleton.Container;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Save all custom settings to a file.
 */
public final class SaveSettings {

    private static final Logger LOG = Logger.getLogger(SaveSettings.class.getName());
    private final ApplicationSettings applicationSettings;

    /**
     * These stay 0 unless the setters are called, and then 0 is written to settings.json.
     */
    private double applicationWidth;
    private double applicationHeight;

    /**
     * Only the given settings object is used for application-wide values. Channels are fetched
     * from the container when execute runs.
     */
    public SaveSettings(final ApplicationSettings settings) {
        super();
        Container.inject(this);
        applicationSettings = settings;
    }

    public void setApplicationWidth(final double applicationWidth) {
        this.applicationWidth = applicationWidth;
    }

    public void setApplicationHeight(final double applicationHeight) {
        this.applicationHeight = applicationHeight;
    }

    public Boolean execute() {
        final Path file = SettingFile.getSettingFile(FileUtil.FileType.zip);
        LOG.info(String.format("Setting file write to %s", file));
        try (final FileOutputStream fos = new FileOutputStream(file.toFile())) {
            // The writer wraps the zip stream, so text written through it must be flushed before
            // closeEntry, or buffered text would end up in the next entry.
            final ZipOutputStream zipOut = new ZipOutputStream(fos);
            final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(zipOut, StandardCharsets.UTF_8));

            zipOut.putNextEntry(new ZipEntry("settings.json"));
            // settings.json goes straight to the zip stream, bypassing the writer.
            zipOut.write(createSettingsFileContent().toString().getBytes(StandardCharsets.UTF_8));
            writer.flush();
            zipOut.closeEntry();

            zipOut.putNextEntry(new ZipEntry("version.txt"));
            // Properties.store adds its own comment lines. The loader skips this entry entirely.
            createVersionFileContent().store(writer, null);
            writer.flush();
            zipOut.closeEntry();

            // Only channels listed for the Podcast navigation view are saved.
            for (final PodcastChannelModel pcm : Container.get(PodcastChannelContainer.class).getPodcastChannels(PodcastNavigationViewType.Podcast)) {
                // Channel id 7, for example, gives the entry 7.json. The loader ignores entry
                // names and reads every entry besides settings.json and version.txt as a channel.
                zipOut.putNextEntry(new ZipEntry(pcm.getId() + ".json"));
                writePodcastChannel(pcm, writer);
                zipOut.closeEntry();
            }
            // Finishes the archive before try-with-resources closes the file stream.
            zipOut.close();
            return true;

        } catch (final Exception e) {
            new ErrorDialog().show(LanguageKeys.errorMessageSaveSettings, e);
            return false;
        }
    }

    private Properties createVersionFileContent() {
        final Properties settings = new Properties();
        settings.setProperty(SettingsParameter.settingVersion.name(), "3");
        return settings;
    }

    /**
     * The channel id count is not written; on load it falls back to 1 and is raised to the highest
     * channel id. runEpisodeFileNameConverter is always written as false.
     */
    private JsonObject createSettingsFileContent() {
        final JsonObjectBuilder settings = Json.createObjectBuilder();
        settings.add(SettingsParameter.lastClearTime.name(), applicationSettings.getLastCleanTime());
        settings.add(SettingsParameter.applicationWidth.name(), applicationWidth);
        settings.add(SettingsParameter.applicationHeight.name(), applicationHeight);
        settings.add(SettingsParameter.spitPaneNavigationWidth.name(), applicationSettings.getSplitPaneNavigationWidth());
        settings.add(SettingsParameter.ffMpegPath.name(), applicationSettings.getConverterPathProperty().getValue());
        settings.add(SettingsParameter.automaticRefreshTimeInMinutes.name(), applicationSettings.getAutomaticRefreshTimerProperty().getValue());
        settings.add(SettingsParameter.usbStickPath.name(), applicationSettings.getUsbStickPathProperty().getValue());
        settings.add(SettingsParameter.internalMediaPlayer.name(), applicationSettings.isUseInternalMediaPlayer());
        settings.add(SettingsParameter.registryNumber.name(), applicationSettings.getRegistryNumber());
        settings.add(SettingsParameter.runEpisodeFileNameConverter.name(), false);
        return settings.build();
    }

    /**
     * Builds one JSON object for the channel with its episodes nested as an array, and writes it
     * into the currently open zip entry.
     */
    private void writePodcastChannel(final PodcastChannelModel channel, final BufferedWriter writer) throws IOException {
        final JSONSettings settings = new JSONSettings(Json.createObjectBuilder());
        settings.add(SettingsParameter.id, channel.getId());
        settings.add(SettingsParameter.description, channel.getDescription());
        settings.add(SettingsParameter.homepage, channel.getHomepage());
        // Stored relative to the podcast home directory where possible, which the loader's
        // clearPath resolves back.
        settings.addPath(SettingsParameter.localDirectory, channel.getLocaleDirectory());
        settings.add(SettingsParameter.remoteImageUrl, channel.getImageURL());
        settings.add(SettingsParameter.title, channel.getTitle());
        settings.add(SettingsParameter.podcastFeedUrl, channel.getPodcastFeedUrl());
        settings.add(SettingsParameter.cashHash, channel.getCacheHash());
        settings.add(SettingsParameter.usbStickPath, channel.getUsbPath());
        settings.add(SettingsParameter.automaticDownload, channel.isAutomaticDownload());
        // The enum name is written, matching the exact name comparison the loader uses for
        // Audiothek.
        settings.add(SettingsParameter.podcastFeedTechnicalType, channel.getFeedType().name());
        final JsonArrayBuilder episodeList = Json.createArrayBuilder();

        for (final PodcastEpisodeModel im : channel.getEpisodes()) {
            final JSONSettings episode = new JSONSettings(Json.createObjectBuilder());
            // Only new episodes that are not on disk get this flag, which makes the loader mark
            // them new again.
            if (im.getState().isNew() && !im.getState().isPresent()) {
                episode.add(SettingsParameter.waitForManuelDownload, true);
            }
            episode.add(SettingsParameter.description, im.getDescription());
            episode.add(SettingsParameter.duration, im.getDuration());
            episode.add(SettingsParameter.id, im.getId());
            episode.add(SettingsParameter.image, im.getImageURL());
            episode.add(SettingsParameter.length, im.getLength());
            episode.add(SettingsParameter.link, im.getLink());
            episode.add(SettingsParameter.subtitle, im.getSubtitle());
            episode.add(SettingsParameter.title, im.getTitle());
            episode.add(SettingsParameter.type, im.getMediaType());
            episode.add(SettingsParameter.url, im.getUrl());
            // The date is stored as the number from getTime.
            episode.add(SettingsParameter.date, im.getDate().getTime());
            episode.add(SettingsParameter.played, im.getState().isPlayed());
            episode.add(SettingsParameter.downloaded, im.isDownloaded());
            episode.add(SettingsParameter.playerDuration, im.getPlayerDuration());
            // Shownotes are kept only for episodes present on disk.
            if (im.getState().isPresent()) {
                final StringBuffer shownotes = im.getShownotes();
                if (shownotes != null) {
                    episode.add(SettingsParameter.shownotes, shownotes.toString());
                }
            }

            if (im.hasChapters()) {
                final JsonArrayBuilder chaptersList = Json.createArrayBuilder();
                for (final Chapter chapter : im.getChapters()) {
                    final JSONSettings chapterNode = new JSONSettings(Json.createObjectBuilder());
                    // The start time is written as text, which the loader reads back with
                    // Long.parseLong.
                    chapterNode.add(SettingsParameter.chapter_start_time, String.valueOf(chapter.getStartTime()));
                    chapterNode.add(SettingsParameter.chapter_title, chapter.getTitle());
                    chapterNode.add(SettingsParameter.chapter_link, chapter.getLink());
                    chapterNode.add(SettingsParameter.chapter_image, chapter.getImageURL());
                    chaptersList.add(chapterNode.job);
                }
                episode.add(SettingsParameter.chapters, chaptersList);
            }

            if (im.hasTranscriptions()) {
                final JsonArrayBuilder transcriptionList = Json.createArrayBuilder();
                for (final TranscriptionsLocations l : im.getTranscriptions()) {
                    final JSONSettings locationNode = new JSONSettings(Json.createObjectBuilder());
                    // The loader keeps only the text values JSON and VTT.
                    locationNode.add(SettingsParameter.transcription_type, String.valueOf(l.type()));
                    locationNode.add(SettingsParameter.transcription_url, l.url());
                    transcriptionList.add(locationNode.job);
                }
                episode.add(SettingsParameter.transcription, transcriptionList);
            }

            episodeList.add(episode.job);
        }
        settings.add(SettingsParameter.episodeList, episodeList);

        // The whole channel is written as one JSON text and flushed, so it lands in the entry
        // opened by the caller.
        writer.write(settings.toString());
        writer.flush();
    }

    /**
     * Wraps a builder so that each add leaves the key out when the value is null; the loader then
     * sees the key as absent.
     */
    private class JSONSettings {
        JsonObjectBuilder job;

        private JSONSettings(final JsonObjectBuilder job) {
            super();
            this.job = job;
        }

        private void add(final SettingsParameter parameter, final String value) {
            if (value == null) {
                return;
            }
            job.add(parameter.name(), value);
        }

        private void add(final SettingsParameter parameter, final Double value) {
            if (value == null) {
                return;
            }
            job.add(parameter.name(), value);
        }

        private void add(final SettingsParameter parameter, final Long value) {
            if (value == null) {
                return;
            }
            job.add(parameter.name(), value);
        }

        private void add(final SettingsParameter parameter, final JsonArrayBuilder array) {
            if (array == null) {
                return;
            }
            job.add(parameter.name(), array);
        }

        private void add(final SettingsParameter parameter, final Boolean value) {
            if (value == null) {
                return;
            }
            job.add(parameter.name(), value);
        }

        /**
         * A path under the home directory, for example home/Podcasts/Show, is stored as
         * Podcasts/Show. If relativize throws, the path is logged and stored as given.
         */
        private void addPath(final SettingsParameter parameter, final String path) {
            if (path == null) {
                return;
            }
            try {
                final Path relativePath = FileUtil.getPodcastHomeDirectory().relativize(Paths.get(path));
                add(parameter, relativePath.toString());
            } catch (final Exception e) {
                LOG.log(Level.INFO, path, e);
                add(parameter, path);
            }
        }

        @Override
        public String toString() {
            // The builder is built at this point, so every add must come before toString is
            // called.
            return job.build().toString();
        }
    }
}
