/*
 * A unit of work that a progress handler prepares; calling start runs it.
 */
package de.melrorex.podcast.progress;

public interface ApplicationTask {

    void start();

}
