/*
 * Four display states for channel and episode items; the refresh handlers set DOWNLOAD_READY when
 * a refresh fails.
 */
package de.melrorex.podcast.model;

public enum UIState {
    DOWNLOAD,
    DOWNLOAD_READY,
    SELECT,
    DEFAULT;
}
