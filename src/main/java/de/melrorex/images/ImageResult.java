package de.melrorex.images;

import de.melrorex.images.typen.ImageResultType;

import javafx.scene.image.Image;

/**
 * A loaded image, or none with the type Error.
 */
public record ImageResult(Image image, ImageResultType type) {
}
