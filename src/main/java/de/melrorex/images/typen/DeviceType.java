package de.melrorex.images.typen;

/**
 * Where the location of an image points to: File is a path on disk, Package a classpath resource.
 */
public enum DeviceType {
    File, Package
}
