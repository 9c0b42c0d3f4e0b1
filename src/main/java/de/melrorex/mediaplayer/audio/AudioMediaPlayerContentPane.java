package de.melrorex.mediaplayer.audio;

import de.melrorex.images.ImageResult;
import de.melrorex.images.PixelImageLoader;
import de.melrorex.images.model.ImageModel;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.images.typen.ImageResultType;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Container;
import de.melrorex.ui.elements.HTMLView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.util.Base64;
import java.util.logging.Logger;

import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;

/**
 * Scene graph node to set different content in media player. The component is
 * able to display images and html elements
 *
 */
public final class AudioMediaPlayerContentPane {

    private static final Logger LOG = Logger.getLogger(AudioMediaPlayerContentPane.class.getName());

    /**
     * The pane starts in image mode, and the root's initial template is taken from this mode.
     */
    private AudioMediaPlayerContentTypes currentContent = AudioMediaPlayerContentTypes.IMAGES;

    /**
     * Content root node element
     */
    private HTMLView root = new HTMLView(currentContent.getTemplate());

    private ImageModel currentImageModel;
    private ImageModel defaultImage;
    private Image currentImage;
    private BooleanProperty showSubtitles;

    /**
     * Create the root element with the transcription show and hide state
     *
     * @param showTranscription the {@link BooleanProperty} to get the show
     * transcription information from
     */
    AudioMediaPlayerContentPane(BooleanProperty showTranscription) {
        this.showSubtitles = showTranscription;
        // Showing the transcription changes the space reserved below the image (200 px instead of
        // 30), so the image height is recomputed first.
        this.showSubtitles.addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            String visibility = newValue ? "block" : "none";
            root.setAttributeByElementId("image", "height", calcImageHeight(currentImage));
            root.setAttributeByElementId("transcription", "style", "display:" + visibility);
        });

        // The image height depends on the pane height, so it is recomputed on every resize.
        root.heightProperty().addListener((InvalidationListener) observable -> {
            root.setAttributeByElementId("image", "height", calcImageHeight(currentImage));
        });
    }

    /**
     * Get the root element
     *
     * @return HTMLView root node element
     */
    HTMLView getComponent() {
        return root;
    }

    /**
     * Set current chapter image
     *
     */
    void showCurrentChapterImage() {
        setImageContent(this.currentImageModel);
    }

    /**
     * Set chapter to display in header
     *
     * @param chapter chapter to show
     * @param podcastEpisodeModel episode information for the chapter
     */
    void setChapter(Chapter chapter, PodcastEpisodeModel podcastEpisodeModel) {

        // when there is no chapter image use the episode or channel image
        try {
            ImageModel model = null;
            // A chapter image is used only when the chapter has its own URL.
            if (chapter != null && chapter.getImageURL() != null) {
                model = Container.get(ImageModelFactory.class).create(chapter, podcastEpisodeModel);
            }
            // The fallback is the episode image, or the channel image when the episode has none.
            if (podcastEpisodeModel.getImage() != null) {
                defaultImage = podcastEpisodeModel.getImage();
            } else {
                defaultImage = podcastEpisodeModel.getChannel().getImage();
            }
            if (model == null) {
                model = defaultImage;
            }
            // don't show images on the webview but save them for next time
            if (this.currentContent == AudioMediaPlayerContentTypes.IMAGES) {
                setImageContent(model);
            } else {
                currentImageModel = model;
            }

        } catch (Exception e) {
            LOG.info(e.getMessage());
        }

    }

    /**
     * Set Image content to webview
     *
     * @param imageModel the model with information for an image to display
     */
    private void setImageContent(ImageModel imageModel) {
        currentContent = AudioMediaPlayerContentTypes.IMAGES;
        ImageResult image = new PixelImageLoader().create(imageModel);

        // check if there was one image found
        if (image.type() == ImageResultType.Error) {
            image = new PixelImageLoader().create(defaultImage);
            // set default image to keep it saved / not only stored in webview
            this.currentImageModel = defaultImage;
        } else {
            this.currentImageModel = imageModel;
        }
        this.currentImage = image.image();
        root.setTemplate(currentContent.getTemplate());
        root.setContent(toDataUrl(image.image()), this.calcImageHeight(image.image()), showSubtitles.get() ? "block" : "none");
    }

    /**
     * The page is loaded as content without an origin, from which WebView loads no file URL, so
     * the picture reaches it as data URL. Without a picture the URL is empty.
     */
    private String toDataUrl(Image image) {
        if (image == null) {
            return "";
        }
        try (InputStream in = URI.create(image.getUrl()).toURL().openStream()) {
            String type = URLConnection.guessContentTypeFromName(image.getUrl());
            return "data:" + (type == null ? "image/png" : type) + ";base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
        } catch (IOException e) {
            LOG.info(e.getMessage());
            return "";
        }
    }

    /**
     * Calculate the out height to display the blocks
     *
     * @param image the image to calculate height
     * @return string with the height in pixel or percent value
     */
    private String calcImageHeight(Image image) {
        // Falls back to 90% when no image is loaded or the pane has not been laid out yet.
        if (image == null || root.getHeight() == 0) {
            return "90%";
        }
        int height = (int) root.getHeight();
        // The height reserves 200 px for the transcription or 30 px otherwise. For example, 600
        // gives 400px with subtitles and 570px without; 150 with subtitles gives -50, which is
        // capped to 30px.
        if (this.showSubtitles.get()) {
            height -= 200;
        } else {
            height -= 30;
        }
        if (height < 0) {
            return "30px";
        }
        return height + "px";
    }

    /**
     * Display shownotes
     *
     * @param shownotes shownotes to display
     */
    void setShownotes(StringBuffer shownotes) {
        // Null shownotes leave the current content and mode unchanged.
        if (shownotes == null) {
            return;
        }
        currentContent = AudioMediaPlayerContentTypes.SHOWNOTES;
        root.setTemplate(currentContent.getTemplate());
        root.setContent(shownotes.toString());
    }

}
