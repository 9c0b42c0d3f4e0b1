package de.melrorex.mediaplayer;

/**
 * Told by MediaPlayerKeyHandler when the user stops the player with a key.
 */
public interface MediaPlayerKeyListener {

    void stop();
}
