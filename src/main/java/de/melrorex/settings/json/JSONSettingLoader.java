/*
 * Restores application settings from a zip archive. load first reads the settings.json entry on
 * the calling thread into the shared ApplicationSettings result. It then hands every other entry
 * except version.txt to a two-thread pool, where each entry is parsed as one podcast channel with
 * its episodes, chapters and transcriptions. The channel tasks share the result object, the atomic
 * progress counter and maxProgress, and report titles and progress through the preload task. load
 * blocks until every channel task has finished, so getResult holds the complete data once load
 * returns.
 */
package de.melrorex.settings.json;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.file.FileUtil;
import de.melrorex.images.PixelImageLoader;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.mediaplayer.transcription.TranscriptionTypes;
import de.melrorex.mediaplayer.transcription.TranscriptionsLocations;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.LoadSettingsInterface;
import de.melrorex.settings.RegistryNumberGenerator;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.settings.model.SettingsParameter;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.start.preload.PreLoadTaskInterface;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonReader;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loading settings from json-files.
 */
public final class JSONSettingLoader implements LoadSettingsInterface {

    private static final Logger LOG = Logger.getLogger(JSONSettingLoader.class.getName());
    /**
     * The injected fields are filled by Container.inject in the constructor. errorContainer turns
     * a failed episode into a message that is then logged.
     */
    @Inject
    private ErrorContainer errorContainer;
    @Inject
    private OSPlatform platform;
    @Inject
    private ImageModelFactory imageModelFactory;
    private final PixelImageLoader imageLoader;
    private final PreLoadTaskInterface task;

    /**
     * Written by the calling thread for the main window values and by the channel tasks for
     * channels and the id counter.
     */
    private ApplicationSettings result = new ApplicationSettings();
    /**
     * Holds the count of all zip entries, including the two skipped ones. With 10 channels plus
     * settings.json and version.txt, progress ends at 10 of 12.
     */
    private long maxProgress = 0L;
    private final AtomicLong progress = new AtomicLong();

    /**
     * Injection must run before the injected fields are used. The task receives channel titles and
     * progress counts while load runs.
     */
    public JSONSettingLoader(final PreLoadTaskInterface task) {
        super();
        this.task = task;
        Container.inject(this);
        imageLoader = new PixelImageLoader();
    }

    @Override
    public void load(final Path file) throws Exception {
        // Two workers parse channel entries side by side.
        final ExecutorService executor = Executors.newFixedThreadPool(2);
        final ZipFile zipFile = new ZipFile(file.toFile());
        try {
            // settings.json is parsed before any channel task starts, so the id counter gets its
            // stored value or fallback before channel tasks may raise it.
            parseMainWindow(new InputStreamReader(zipFile.getInputStream(zipFile.getEntry("settings.json")), StandardCharsets.UTF_8));
            // Set before any task is submitted, so every task sees the final total.
            maxProgress = zipFile.size();
            final Enumeration<? extends ZipEntry> list = zipFile.entries();
            while (list.hasMoreElements()) {
                final ZipEntry entry = list.nextElement();
                // Every entry other than these two is treated as one channel file, whatever its
                // name.
                switch (entry.getName()) {
                    case "version.txt":
                    case "settings.json":
                        continue;

                    default:
                        // The reader is created here but only read inside the task, which is why
                        // the zip has to stay open until the pool is done.
                        final JsonReader jsonReader = Json.createReader(new InputStreamReader(zipFile.getInputStream(entry), StandardCharsets.UTF_8));
                        executor.execute(parseChannel(jsonReader));
                }
            }
        } finally {
            // The pool is shut down and awaited before the zip is closed, because pending tasks
            // still read from it.
            executor.shutdown();
            executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
            zipFile.close();
        }
    }

    /**
     * A failure here is only logged. Values set before the failure remain, and loading goes on
     * with the channels.
     */
    private void parseMainWindow(final InputStreamReader in) {
        try {
            final JsonReader jsonReader = Json.createReader(in);
            final SettingItem settings = new SettingItem(jsonReader.readObject());
            // The second arguments are the fallbacks handed to SettingItem.get. createNumber runs
            // on every load, even when a registry number is stored.
            result.setPodcastChannelIdCount(settings.get(SettingsParameter.podcastChannelIdCount, 1L));
            result.setLastCleanTime(settings.get(SettingsParameter.lastClearTime, 0L));
            result.setRegistryNumber(settings.get(SettingsParameter.registryNumber, RegistryNumberGenerator.createNumber()));
            result.setApplicationWidth(settings.get(SettingsParameter.applicationWidth, 800.0d));
            result.setApplicationHeight(settings.get(SettingsParameter.applicationHeight, 800.0d));
            result.setSplitPaneNavigationWidth(settings.get(SettingsParameter.spitPaneNavigationWidth, 0.3d));
            result.setFfmpegPath(settings.get(SettingsParameter.ffMpegPath, ""));
            result.setAutomaticRefreshTimeInMinutes(settings.get(SettingsParameter.automaticRefreshTimeInMinutes, 15));
            result.setUsbPath(settings.get(SettingsParameter.usbStickPath));
            result.setUseInternalMediaPlayer(settings.getBoolean(SettingsParameter.internalMediaPlayer));
        } catch (final Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Returns the work for one channel entry; the JSON object is read when the task runs, not when
     * it is created.
     */
    private Runnable parseChannel(final JsonReader jsonReader) {
        return new Runnable() {
            @Override
            public void run() {
                final SettingItem settings = new SettingItem(jsonReader.readObject());
                final PodcastChannelModel channel = new PodcastChannelModel();
                channel.setTitle(settings.get(SettingsParameter.title));
                // The title is reported before the rest of the channel is parsed, so the preload
                // task shows which channel is loading.
                task.update(channel.getTitle());
                channel.setId(settings.getLong(SettingsParameter.id));
                // Raises the counter to the highest loaded channel id, so it is never below an
                // existing id. Channels are parsed side by side, so check and set go together.
                synchronized (result) {
                    if (channel.getId() > result.getPodcastChannelIdCount()) {
                        result.setPodcastChannelIdCount(channel.getId());
                    }
                }
                channel.setDescription(settings.get(SettingsParameter.description));
                channel.setHomepage(settings.get(SettingsParameter.homepage));
                // Stored directories may be relative to the podcast home directory, as
                // SaveSettings writes them.
                channel.setLocaleDirectory(clearPath(settings.get(SettingsParameter.localDirectory)));
                channel.setImageURL(settings.get(SettingsParameter.remoteImageUrl));
                channel.setPodcastFeedUrl(settings.get(SettingsParameter.podcastFeedUrl));
                channel.setCacheHash(settings.get(SettingsParameter.cashHash));
                channel.setUsbPath(settings.get(SettingsParameter.usbStickPath));
                channel.setAutomaticDownload(settings.get(SettingsParameter.automaticDownload, Boolean.TRUE));
                // The image model has to exist before the loader is given it.
                channel.setImage(imageModelFactory.create(channel));
                imageLoader.create(channel.getImage(), 48);
                // A missing feed type, or any value other than the exact Audiothek name, gives
                // RSS; for example "audiothek" in lower case yields RSS because equals is
                // case-sensitive.
                if (!settings.hasProperty(SettingsParameter.podcastFeedTechnicalType)) {
                    channel.setFeedType(PodcastChannelFeedType.RSS);
                } else {
                    final String feedType = settings.get(SettingsParameter.podcastFeedTechnicalType);
                    if (feedType.equals(PodcastChannelFeedType.Audiothek.name())) {
                        channel.setFeedType(PodcastChannelFeedType.Audiothek);
                    } else {
                        channel.setFeedType(PodcastChannelFeedType.RSS);
                    }
                }
                final JsonArray episodeList = settings.getArray(SettingsParameter.episodeList);
                // Each episode is parsed in its own try block, so a broken episode is reported
                // through errorContainer and skipped while the rest of the channel still loads.
                episodeList.forEach(v -> {
                    try {
                        final SettingItem e = new SettingItem(v.asJsonObject());
                        final PodcastEpisodeModel im = new PodcastEpisodeModel();
                        im.setDescription(e.get(SettingsParameter.description));
                        im.setDuration(e.get(SettingsParameter.duration));
                        im.setId(e.get(SettingsParameter.id));
                        im.setImageURL(e.get(SettingsParameter.image));
                        im.setLength(e.get(SettingsParameter.length));
                        im.setLink(e.get(SettingsParameter.link));
                        im.setSubtitle(e.get(SettingsParameter.subtitle));
                        im.setTitle(e.get(SettingsParameter.title));
                        im.setMediaType(e.get(SettingsParameter.type));
                        im.setUrl(e.get(SettingsParameter.url));
                        im.setDownloaded(e.getBoolean(SettingsParameter.downloaded));

                        im.setChannel(channel);
                        im.setPlayerDuration(e.get(SettingsParameter.playerDuration, 0.0d));

                        if (e.hasProperty(SettingsParameter.shownotes)) {
                            im.setShownotes(e.get(SettingsParameter.shownotes));
                        }

                        // The mere presence of the key marks the episode as new; its boolean value
                        // only sets waitForManualDownload. SaveSettings writes this key only for
                        // new episodes that are not present.
                        if (e.hasProperty(SettingsParameter.waitForManuelDownload)) {
                            im.setWaitForManualDownload(e.getBoolean(SettingsParameter.waitForManuelDownload));
                            im.getState().setNew(true);
                        } else {
                            im.getState().setNew(false);
                        }

                        if (e.hasProperty(SettingsParameter.chapters)) {
                            final JsonArray chapters = e.getArray(SettingsParameter.chapters);
                            chapters.forEach(cn -> {
                                try {
                                    final SettingItem chapterItem = new SettingItem(cn.asJsonObject());
                                    // The start time is stored as a string and parsed as a long; a
                                    // non-numeric value throws and drops only this chapter.
                                    final Chapter c = new Chapter(Long.parseLong(chapterItem.get(SettingsParameter.chapter_start_time)))
                                            .setImageURL(chapterItem.get(SettingsParameter.chapter_image))
                                            .setLink(chapterItem.get(SettingsParameter.chapter_link))
                                            .setTitle(chapterItem.get(SettingsParameter.chapter_title));
                                    im.addChapter(c);
                                } catch (final Exception ce) {
                                    LOG.log(Level.INFO, ce.getMessage(), ce);
                                }
                            });
                        }

                        if (e.hasProperty(SettingsParameter.transcription)) {
                            final JsonArray chapters = e.getArray(SettingsParameter.transcription);
                            chapters.forEach(cn -> {
                                try {
                                    final SettingItem item = new SettingItem(cn.asJsonObject());
                                    final String type = item.get(SettingsParameter.transcription_type);
                                    // Only JSON and VTT types are kept and other types are
                                    // skipped. A missing type makes the switch on null throw, so
                                    // that entry is logged and dropped.
                                    switch (type) {
                                        case "JSON":
                                            im.addTranscription(new TranscriptionsLocations(TranscriptionTypes.JSON, item.get(SettingsParameter.transcription_url)));
                                            break;

                                        case "VTT":
                                            im.addTranscription(new TranscriptionsLocations(TranscriptionTypes.VTT, item.get(SettingsParameter.transcription_url)));
                                            break;
                                    }
                                } catch (final Exception ce) {
                                    LOG.log(Level.INFO, ce.getMessage(), ce);
                                }
                            });
                        }

                        // Without a stored date, the current system date is used.
                        im.setDate(e.get(SettingsParameter.date, platform.getSystemDate()));
                        im.getState().setPlayed(e.getBoolean(SettingsParameter.played));
                        // An episode is present only when it has a non-empty URL and the file name
                        // from the channel's converter exists on disk.
                        if (im.getUrl() != null && im.getUrl().length() > 0) {
                            final boolean isPresent = Files.exists(channel.getPodcastFilenameConverter().convertEpisode(im));
                            im.getState().setPresent(isPresent);
                        } else {
                            im.getState().setPresent(false);
                        }
                        im.setImage(imageModelFactory.create(im));
                        channel.add(im);
                    } catch (final Exception e) {
                        LOG.log(Level.INFO, errorContainer.add(LanguageKeys.errorReadItemSetting, channel.getTitle()), e);
                    }
                });
                // Progress counts whole channels, so it advances only after all episodes of this
                // channel are processed.
                task.update(progress.incrementAndGet(), maxProgress);
                // With two workers, channels are added in completion order, which may differ from
                // the entry order in the zip.
                result.add(channel);
            }
        };
    }

    @Override
    public ApplicationSettings getResult() {
        return result;
    }

    /**
     * Keeps a stored path that exists as given; otherwise resolves it under the podcast home
     * directory. On a system using '/', a path like Podcasts\Show with no '/' becomes
     * Podcasts/Show under the home directory. On Windows the separator is a backslash, so the
     * first test fails and the path is resolved unchanged.
     */
    private String clearPath(final String path) {
        if (path == null) {
            return null;
        }
        if (Files.exists(Paths.get(path))) {
            return path;
        }

        if (path.indexOf(File.separator) == -1 && path.indexOf("\\") != -1) {
            return FileUtil.getPodcastHomeDirectory().resolve(path.replace('\\', File.separatorChar)).toString();
        }
        return FileUtil.getPodcastHomeDirectory().resolve(path).toString();
    }
}
