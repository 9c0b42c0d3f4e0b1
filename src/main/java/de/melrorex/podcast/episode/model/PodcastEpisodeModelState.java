/*
 * Played, present and in-pool are JavaFX boolean properties that views can listen to, while new is
 * a plain field that fires no events. All start false. The package-private constructor means
 * instances come from this package, such as the one each PodcastEpisodeDTO creates.
 */
package de.melrorex.podcast.episode.model;

import javafx.beans.property.SimpleBooleanProperty;

/**
 * stores special states of an episode
 */
public final class PodcastEpisodeModelState {
  // Fields ------------------------------------------------------------------
  private final SimpleBooleanProperty isPlayed = new SimpleBooleanProperty(false);
  private final SimpleBooleanProperty isPresent = new SimpleBooleanProperty(false);
  /**
   * Changing this notifies nobody, so code that reads it once, like the episode row set-up, will
   * not see later changes.
   */
  private boolean isNew = false;
  private final SimpleBooleanProperty isInPool = new SimpleBooleanProperty(false);

  // Constructor -------------------------------------------------------------
  PodcastEpisodeModelState() {
  }

  // Public Methods ----------------------------------------------------------
  public boolean isPlayed() {
    return isPlayed.getValue();
  }

  public boolean isPresent() {
    return isPresent.getValue();
  }

  public void setPresent(boolean isPresent) {
    this.isPresent.setValue(isPresent);
  }

  public void setPlayed(boolean isPlayed) {
    this.isPlayed.setValue(isPlayed);
  }

  public void setNew(boolean isNew) {
    this.isNew = isNew;
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isInPool() {
    return isInPool.getValue();
  }

  public void setInPool(boolean isInPool) {
    this.isInPool.setValue(isInPool);
  }

  /**
   * Returns the property itself, so callers can both listen to it and set it.
   */
  public SimpleBooleanProperty inPoolProperty() {
    return isInPool;
  }

  public SimpleBooleanProperty presentProperty() {
    return isPresent;
  }
  public SimpleBooleanProperty playedProperty() {
    return isPlayed;
  }
}
