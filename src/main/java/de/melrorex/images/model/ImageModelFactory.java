/*
 * Builds ImageModels for channels, episodes, chapters and default images. Channel and episode
 * images are resolved through the channel's filename converter to a local file path. If that
 * throws, the RSS default image from the package is used instead. An episode without an image URL
 * gets its channel's image, including the channel's fallback.
 */
package de.melrorex.images.model;

import de.melrorex.file.FileUtil;
import de.melrorex.images.typen.DeviceType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.singleton.Singleton;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

@Singleton(makeAutoInstance = false)
public final class ImageModelFactory {

    private static final Logger LOG = Logger.getLogger(ImageModelFactory.class.
            getName());

    private ImageModelFactory() {
    }

    public ImageModel create(PodcastChannelModel model) {
        try {
            // Any exception from the conversion, not only an IO failure, leads to the logged
            // fallback below.
            Path imageFile = model.getPodcastFilenameConverter().convertImages(model);
            return new ImageModel(imageFile.toString(), DeviceType.File);
        } catch(Exception e) {
            LOG.log(Level.SEVERE, "Cant Load Channel '" + model.getTitle() + "' Image from URL : " + model.getImageURL(), e);
            return new ImageModel(DefaultImages.RSS.getLocation(), DeviceType.Package);
        }     
    }

    public ImageModel create(PodcastEpisodeModel model) {
        try {
            String url = model.getImageURL();
            // A null or blank URL means the episode has no image of its own, so the channel's
            // image is returned.
            if(url == null || url.isBlank()) {
                return create(model.getChannel());
            }
            
            Path imageFile = model.getChannel().getPodcastFilenameConverter().convertImages(model);

            return new ImageModel(imageFile.toString(), DeviceType.File);
        } catch(Exception e) {
            // Unlike the channel case, this fallback is not logged.
            return new ImageModel(DefaultImages.RSS);
        }
    }

    /**
     * No fallback here: an IOException from the file lookup reaches the caller.
     */
    public ImageModel create(Chapter chapter, PodcastEpisodeModel podcastEpisodeModel) throws IOException {
        return new ImageModel(FileUtil.getPodcastLocaleChapterImageFile(chapter, podcastEpisodeModel).toFile().getAbsolutePath(), DeviceType.File);
    }

    public ImageModel create(DefaultImages defaultImages) {
        return new ImageModel(defaultImages);
    }
}
