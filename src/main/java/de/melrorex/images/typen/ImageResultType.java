package de.melrorex.images.typen;

/**
 * Whether an image could be loaded.
 */
public enum ImageResultType {
    Success, Error
}
