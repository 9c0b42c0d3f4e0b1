package de.melrorex.images;

import de.melrorex.file.FileUtil;
import de.melrorex.http.HttpParameters;
import de.melrorex.images.model.ImageModel;
import de.melrorex.images.typen.DeviceType;
import de.melrorex.images.typen.ImageResultType;
import de.melrorex.podcast.episode.model.Chapter;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Container;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.image.Image;

/**
 * Loads bitmap images from disk, from the classpath or from the web. Loaded images are kept in the
 * ImageContainer; a failure gives the type Error.
 */
public final class PixelImageLoader {

    private static final Logger LOG = Logger.getLogger(PixelImageLoader.class.getName());

    private final ImageContainer imageContainer;

    public PixelImageLoader() {
        imageContainer = Container.get(ImageContainer.class);
    }

    /**
     * Loads the image in its own size.
     */
    public ImageResult create(ImageModel model) {
        return create(model, 0);
    }

    /**
     * Loads the image scaled to fit size by size, keeping its aspect ratio.
     */
    public ImageResult create(ImageModel model, int size) {
        try {
            String key = model.getDeviceType() + ":" + model.getLocation() + "@" + size;
            Image image = imageContainer.get(key);
            if (image == null) {
                image = load(toUrl(model), size);
                if (image == null) {
                    return new ImageResult(null, ImageResultType.Error);
                }
                imageContainer.add(key, image);
            }
            return new ImageResult(image, ImageResultType.Success);
        } catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
            return new ImageResult(null, ImageResultType.Error);
        }
    }

    /**
     * Loads a remote image, e.g. the cover of a search result.
     */
    public ImageResult download(String url, int size) {
        try {
            Image image = load(url, size);
            if (image != null) {
                return new ImageResult(image, ImageResultType.Success);
            }
        } catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
        }
        return new ImageResult(null, ImageResultType.Error);
    }

    /**
     * Saves the chapter's image into the episode's chapter folder, unless it is there already.
     */
    public void download(Chapter chapter, PodcastEpisodeModel episode) throws IOException, InterruptedException {
        Path target = FileUtil.getPodcastLocaleChapterImageFile(chapter, episode);
        if (Files.exists(target)) {
            return;
        }
        var client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build();
        var request = HttpRequest.newBuilder().uri(URI.create(chapter.getImageURL()))
                .header(HttpParameters.USER_AGENT.value(), "Melrorex Podcatcher").GET()
                .timeout(Duration.ofMinutes(1)).build();
        var response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() >= 400) {
            throw new IOException("Download HTTP Status Error: " + response.statusCode());
        }
        Files.write(target, response.body());
    }

    private String toUrl(ImageModel model) {
        if (model.getDeviceType() == DeviceType.Package) {
            URL resource = PixelImageLoader.class.getResource(model.getLocation());
            return resource == null ? null : resource.toExternalForm();
        }
        Path file = Path.of(model.getLocation());
        return Files.exists(file) ? file.toUri().toString() : null;
    }

    /**
     * Loads synchronously; null when there is nothing to load or the image cannot be read.
     */
    private Image load(String url, int size) {
        if (url == null) {
            return null;
        }
        Image image = new Image(url, size, size, true, true, false);
        return image.isError() ? null : image;
    }
}
