/*
 * Common view of an item, giving its title and image URL.
 */
package de.melrorex.podcast.model;

public interface Model {

    String getTitle();

    String getImageURL();

}
