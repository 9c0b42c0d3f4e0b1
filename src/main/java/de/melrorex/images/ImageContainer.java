package de.melrorex.images;

import de.melrorex.singleton.Singleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;

/**
 * Keeps the loaded images by location and size. Main registers it before the preload.
 */
@Singleton(makeAutoInstance = false)
public final class ImageContainer {

    private final Map<String, Image> images = new ConcurrentHashMap<>();

    private ImageContainer() {
    }

    Image get(String key) {
        return images.get(key);
    }

    void add(String key, Image image) {
        images.put(key, image);
    }
}
