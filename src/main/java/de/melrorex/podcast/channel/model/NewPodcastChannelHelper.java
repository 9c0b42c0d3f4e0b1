/*
 * Prepares a newly loaded podcast channel for the application and reports feed-load failures.
 * addPodcastFeed creates the channel's local directory, attaches image models to the channel and
 * to each episode, then hands the channel to the shared PodcastChannelContainer. addErrorMessage
 * queues a failure report onto the JavaFX thread and holds an injected lock while it writes to the
 * import dialog.
 */
package de.melrorex.podcast.channel.model;

import de.melrorex.dialog.InitialLoadFeedDataDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public final class NewPodcastChannelHelper {

    private static final Logger LOG = Logger.getLogger(NewPodcastChannelHelper.class.getName());

    @Inject(safety = false)
    private ReentrantLock lock;

    @Inject
    private PodcastChannelContainer podcastChannelContainer;

    @Inject
    private LanguageResource languageResource;

    @Inject
    private ImageModelFactory imageModelFactory;

    /**
     * Injection runs here, before any method can reach the lock, container, language resource or
     * image factory fields.
     */
    public NewPodcastChannelHelper() {
        Container.inject(this);
    }


    /**
     * The directory comes first, so if it cannot be created the IOException leaves the channel
     * unadded and without images; the container step is last because it sorts and may select the
     * channel.
     */
    public void addPodcastFeed(final PodcastChannelModel model, final boolean autoSelect) throws IOException {
        makePodcastDir(model);
        model.setImage(imageModelFactory.create(model));
        model.getEpisodes().forEach(e -> e.setImage(imageModelFactory.create(e)));
        podcastChannelContainer.add(autoSelect, model);
    }

    public void makePodcastDir(PodcastChannelModel model) throws IOException {
        // The lowercased title, for example "My Show" becoming "my show", goes through the local
        // encoding conversion and names a directory under the podcast home; createDirectories also
        // succeeds when it already exists.
        final String title = FileUtil.convertToLocalEncoding(model.getTitle().toLowerCase());
        final Path path = FileUtil.getPodcastHomeDirectory().resolve(title);
        Files.createDirectories(path);
        model.setLocaleDirectory(path.toString());
    }


    public void addErrorMessage(final Exception e, final String url, InitialLoadFeedDataDialog importDialog) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    LOG.log(Level.INFO, "Import " + url, e);
                    importDialog.addInformation(languageResource.messageForKey(LanguageKeys.errorMessageLoadFeed, url));
                    importDialog.addInformation(e.getMessage());
                    importDialog.addFail();

                } finally {
                    lock.unlock();
                }
            }
        });
    }

}
