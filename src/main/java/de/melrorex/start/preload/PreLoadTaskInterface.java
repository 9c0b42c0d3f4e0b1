package de.melrorex.start.preload;

/**
 * Implemented by PreLoaderTask, which forwards these calls to its task progress and message.
 */
public interface PreLoadTaskInterface {

    void update(final long current, long max);
    void update(final String message);
}
