/*
 * Turns the key=value blocks read by the loaders into the application model. The main window block
 * fills the shared ApplicationSettings, a channel block becomes a PodcastChannelModel, and an
 * episode block becomes a PodcastEpisodeModel tied to its channel. Each block is loaded into a
 * Settings object, with defaults for missing keys. Errors are caught per block: channel and
 * episode failures are recorded in the error container and return null, which callers must check.
 * The main window block also decides whether the old episode file-name conversion runs.
 */
package de.melrorex.settings.compatible.properties;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.file.FileUtil;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.RegistryNumberGenerator;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.settings.model.SettingsParameter;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handle data conversion between settings file and application model.
 *
 * @see Settings
 */
public final class SettingsParser {

    private static final Logger LOG = Logger.getLogger(SettingsParser.class.getName());

    @Inject
    private ErrorContainer errorContainer;

    @Inject
    private ImageModelFactory imageModelFactory;

    private ApplicationSettings result;

    /**
     * Set by parseMainWindow; stays false if no main window block is parsed or if parsing fails
     * before the last step.
     */
    private boolean runFileNameConverterProcess = false;

    SettingsParser(ApplicationSettings result) {
        Container.inject(this);

        this.result = result;
    }

    /**
     * Steps run in order and a failure stops the rest, so a malformed registry number leaves the
     * window sizes and the conversion flag at their earlier values.
     */
    void parseMainWindow(StringBuffer buffer) {
        try {
            Settings settings = new Settings(buffer);

            // Without the key the counter keeps its current value.
            if (settings.hasProperty(SettingsParameter.podcastChannelIdCount)) {
                result.setPodcastChannelIdCount(settings.getLong(SettingsParameter.podcastChannelIdCount));
            }

            result.setLastCleanTime(settings.get(SettingsParameter.lastClearTime));

            String registryNumber = settings.get(SettingsParameter.registryNumber);

            // A missing number is replaced by a generated one, so the result always ends up with a
            // registry number when this step is reached.
            if (registryNumber == null) {
                result.setRegistryNumber(RegistryNumberGenerator.createNumber());
            } else {
                result.setRegistryNumber(Long.parseLong(registryNumber));
            }
            
            // Missing sizes default to 800 by 800, and the navigation split defaults to 0.3.
            result.setApplicationWidth(settings.getDouble(SettingsParameter.applicationWidth, 800D));
            result.setApplicationHeight(settings.getDouble(SettingsParameter.applicationHeight, 800D));
            result.setSplitPaneNavigationWidth(settings.getDouble(SettingsParameter.spitPaneNavigationWidth, 0.3D));
            result.setFfmpegPath(settings.get(SettingsParameter.ffMpegPath, ""));
            result.setAutomaticRefreshTimeInMinutes(settings.get(SettingsParameter.automaticRefreshTimeInMinutes));
            result.setUsbPath(settings.get(SettingsParameter.usbStickPath));
            result.setUseInternalMediaPlayer(settings.getBoolean(SettingsParameter.internalMediaPlayer));

            runFileNameConverterProcess = getCompatibilityProperty(SettingsParameter.runEpisodeFileNameConverter, settings);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    PodcastChannelModel parseChannel(StringBuffer buffer) {
        try {
            Settings settings = new Settings(buffer);

            PodcastChannelModel channel = new PodcastChannelModel();

            if (settings.hasProperty(SettingsParameter.id)) {
                channel.setId(settings.getLong(SettingsParameter.id));

                // Locked because the zip loader parses channels on two worker threads that share
                // result. The counter only rises: reading ids 3 then 7 with a counter of 5 leaves
                // it at 7.
                synchronized (result) {
                    if (channel.getId() > result.getPodcastChannelIdCount()) {
                        result.setPodcastChannelIdCount(channel.getId());
                    }
                }
            } else {
                // A channel without a stored id takes the next number from the counter.
                channel.setId(result.nextPodcastChannelIdCount());
            }

            channel.setDescription(settings.get(SettingsParameter.description));
            channel.setHomepage(settings.get(SettingsParameter.homepage));
            channel.setLocaleDirectory(clearPath(settings.get(SettingsParameter.localDirectory)));
            channel.setImageURL(settings.get(SettingsParameter.remoteImageUrl));
            channel.setTitle(settings.get(SettingsParameter.title));
            channel.setPodcastFeedUrl(settings.get(SettingsParameter.podcastFeedUrl));
            channel.setImage(imageModelFactory.create(channel));
            channel.setCacheHash(settings.get(SettingsParameter.cashHash));
            channel.setUsbPath(settings.get(SettingsParameter.usbStickPath));
            channel.setAutomaticDownload(settings.getBoolean(SettingsParameter.automaticDownload, true));

            // A missing type, or any stored value other than "Audiothek", gives RSS.
            if (!settings.hasProperty(SettingsParameter.podcastFeedTechnicalType)) {
                channel.setFeedType(PodcastChannelFeedType.RSS);
            } else {
                String feedType = settings.get(SettingsParameter.podcastFeedTechnicalType);

                if (feedType.equals(PodcastChannelFeedType.Audiothek.name())) {
                    channel.setFeedType(PodcastChannelFeedType.Audiothek);
                } else { // fallback
                    channel.setFeedType(PodcastChannelFeedType.RSS);
                }
            }

            return channel;
        } catch (Exception e) {
            // The error entry is given the raw block text.
            LOG.log(Level.INFO, errorContainer.add(LanguageKeys.errorMessageParseChannel, buffer), e);
        }

        return null;
    }

    /**
     * Returns null on any failure after recording an error under the channel's title.
     */
    PodcastEpisodeModel parseChannelItem(StringBuffer buffer, PodcastChannelModel channel) {

        try {
            Settings settings = new Settings(buffer);

            PodcastEpisodeModel im = new PodcastEpisodeModel();
            im.setDescription(settings.get(SettingsParameter.description));
            im.setDuration(settings.get(SettingsParameter.duration));
            im.setId(settings.get(SettingsParameter.id, im.getId())); // keep the current id if none is stored

            im.setImageURL(settings.get(SettingsParameter.image));
            im.setLength(settings.get(SettingsParameter.length));
            im.setLink(settings.get(SettingsParameter.link));
            im.setSubtitle(settings.get(SettingsParameter.subtitle));
            im.setTitle(settings.get(SettingsParameter.title));
            im.setMediaType(settings.get(SettingsParameter.type));
            im.setUrl(settings.get(SettingsParameter.url));

            // Missing downloaded and played flags read as false.
            im.setDownloaded(settings.getBoolean(SettingsParameter.downloaded));
            im.setChannel(channel);
            im.setPlayerDuration(settings.getDouble(SettingsParameter.playerDuration));
            
            if (settings.hasProperty(SettingsParameter.shownotes)) {
                im.setShownotes(settings.get(SettingsParameter.shownotes));
            }
            
            // The presence of the key marks the episode new, whatever its value.
            if (settings.hasProperty(SettingsParameter.waitForManuelDownload)) {
                im.setWaitForManualDownload(settings.getBoolean(SettingsParameter.waitForManuelDownload));
                im.getState().setNew(true);
            } else {
                im.getState().setNew(false);
            }

            im.setDate(settings.getDate(SettingsParameter.date));

            im.getState().setPlayed(settings.getBoolean(SettingsParameter.played));

            // The file is looked up at the path the channel's converter builds for this episode;
            // with no URL the episode is never present.
            if (im.getUrl() != null && im.getUrl().length() > 0) {
                boolean isPresent = Files.exists(channel.getPodcastFilenameConverter().convertEpisode(im));
                im.getState().setPresent(isPresent);
            } else {
                im.getState().setPresent(false);
            }

            im.setImage(imageModelFactory.create(im));

            return im;
        } catch (Exception e) {
            LOG.log(Level.INFO, errorContainer.add(LanguageKeys.errorReadItemSetting, channel.getTitle()), e);
            return null;
        }

    }

    boolean isRunFileNameConverterProcess() {
        return runFileNameConverterProcess;
    }

    /**
     * An absent key gives true, so settings without it get the conversion. A present key is read
     * with getBoolean, where anything but "true" gives false.
     */
    private boolean getCompatibilityProperty(SettingsParameter key, Settings settings) {
        if (!settings.hasProperty(key)) {
            return true; // settings without this key still need the conversion
        }

        return settings.getBoolean(key);
    }

    /**
     * This method convert old setting Path to new, if the platform change. Do
     * nothing if the path is correct.
     */
    private String clearPath(String path) {

        if (path == null) {
            return null;
        }

        // An existing path is kept as is; otherwise it is treated as relative to the podcast home
        // directory.
        if (Files.exists(Paths.get(path))) {
            return path;
        }

        // try convert windows Path
        if (path.indexOf(File.separator) == -1 && path.indexOf("\\") != -1) {
            // Applies only where the platform separator is not a backslash: "podcasts\show" on a
            // "/" system becomes <home>/podcasts/show. On Windows a backslash path fails this test
            // and falls through.
            return FileUtil.getPodcastHomeDirectory().resolve(path.replace('\\', File.separatorChar)).toString();
        }

        // Resolving an absolute path returns it unchanged, so only relative paths move under the
        // home directory.
        return FileUtil.getPodcastHomeDirectory().resolve(path).toString();
    }
}
