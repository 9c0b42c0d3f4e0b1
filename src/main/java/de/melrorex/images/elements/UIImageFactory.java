/*
 * Creates square StackPane nodes for channels, episodes and plain image models, and hands a
 * missing file-backed picture to the ProgressPool for download. Each node draws once at creation
 * and again through JavaFXUtil.optionalRunLater whenever the model's location listener reports
 * true, so a finished download appears in the same node. Classpath SVGs are drawn by the
 * IconFactory and other pictures by a fresh PixelImageLoader, with the default RSS image as
 * fallback. An ImageIconModel also gets its icon in the lower right corner.
 */
package de.melrorex.images.elements;

import de.melrorex.images.ImageResult;
import de.melrorex.images.PixelImageLoader;
import de.melrorex.images.model.ImageIconModel;
import de.melrorex.images.model.ImageModel;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.images.typen.DeviceType;
import de.melrorex.images.typen.ImageResultType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.model.Model;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

/**
 * Builds the UI elements that show the pictures of channels, episodes, chapters and progress
 * rows. An element redraws itself when its image model is refreshed.
 */
@Singleton
public final class UIImageFactory {

    @Inject
    private IconFactory iconFactory;
    @Inject
    private ImageModelFactory imageModelFactory;
    @Inject
    private ProgressPool progressPool;

    private UIImageFactory() {
    }

    public Node create(PodcastChannelModel channel, int size) {
        queueDownload(channel.getImage(), channel);
        return create(channel.getImage(), size);
    }

    /**
     * An episode without an own picture shows the picture of its channel.
     */
    public Node create(PodcastEpisodeModel episode, int size) {
        // A null image model or a null or blank URL falls back to the channel's node, which then
        // queues the channel's download.
        if (episode.getImage() == null || episode.getImageURL() == null || episode.getImageURL().isBlank()) {
            return create(episode.getChannel(), size);
        }
        queueDownload(episode.getImage(), episode);
        return create(episode.getImage(), size);
    }

    public Node create(ImageModel image, int size) {
        StackPane node = new StackPane();
        node.setMinSize(size, size);
        node.setPrefSize(size, size);
        // Only a change to true redraws; a change to false is ignored.
        ChangeListener<Boolean> listener = (observable, oldValue, refresh) -> {
            if (refresh) {
                JavaFXUtil.optionalRunLater(() -> draw(node, image, size));
            }
        };
        // The node keeps the listener, so the model does not keep the node alive.
        node.getProperties().put(ChangeListener.class, listener);
        image.addLocationListener(new WeakChangeListener<>(listener));
        draw(node, image, size);
        return node;
    }

    private void draw(StackPane node, ImageModel image, int size) {
        // Only classpath SVGs are drawn as vectors; an .svg file on disk goes to the pixel loader.
        if (image.getDeviceType() == DeviceType.Package && image.getLocation().endsWith(".svg")) {
            node.getChildren().setAll(iconFactory.createSVG(image.getLocation(), size));
        } else {
            ImageResult result = new PixelImageLoader().create(image, size);
            if (result.type() == ImageResultType.Error) {
                // If the default image fails as well, the ImageView gets a null image and shows
                // nothing.
                result = new PixelImageLoader().create(imageModelFactory.create(DefaultImages.RSS), size);
            }
            node.getChildren().setAll(new ImageView(result.image()));
        }
        if (image instanceof ImageIconModel iconModel && iconModel.getImageIcon() != null) {
            // The icon is half the node size, e.g. 24 for a 48 node. It is added after setAll, so
            // it sits on top of the picture.
            Node icon = iconFactory.create(iconModel.getImageIcon(), size / 2);
            StackPane.setAlignment(icon, Pos.BOTTOM_RIGHT);
            node.getChildren().add(icon);
        }
    }

    /**
     * A picture file that is not there yet is fetched from the model's image URL.
     */
    private void queueDownload(ImageModel image, Model model) {
        // Package images and files already on disk need no download, and neither does a model
        // without a usable image URL.
        if (image != null && image.getDeviceType() == DeviceType.File && !Files.exists(Path.of(image.getLocation()))
                && model.getImageURL() != null && !model.getImageURL().isBlank()) {
            progressPool.addImageDownload(image, model);
        }
    }
}
