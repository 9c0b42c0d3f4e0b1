package de.melrorex.mediaplayer;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.elements.UITooltip;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Pos;
import javafx.scene.control.Slider;
import javafx.scene.layout.HBox;
import javafx.scene.media.MediaView;

/**
 * Volume navigation for media player
 *
 */
public final class VolumeSlider {

    @Inject
    private IconFactory iconFactory;

    private Slider volume;
    private InvalidationListener volumeListener;

    private final MediaView mediaView;

    /**
     * Initialize Volume slider with {@link MediaView} object
     *
     * @param mediaView the media view
     */
    public VolumeSlider(MediaView mediaView) {
        Container.inject(this);
        this.mediaView = mediaView;
    }

    /**
     * Create volume slider ui element
     *
     * @return HBox with volume slider ui elements
     */
    public HBox create() {
        HBox root = new HBox();
        root.setAlignment(Pos.BASELINE_CENTER);

        volume = new Slider();
        volume.setPrefWidth(100);
        volume.setMinWidth(30);
        volume.setPrefHeight(32);
        // A JavaFX Slider defaults to the range 0 to 100, so 100 is full volume. The player's
        // volume is this value divided by 100.
        volume.setValue(100);

        root.getChildren().addAll(iconFactory.create(DefaultIcons.PlayerVolume), volume);

        new UITooltip("(+/-)").install(root);

        return root;
    }

    /**
     * Reset volume slider
     */
    public void reset() {
        // stop() removes only the listener stored in this field, so each call here should be
        // paired with a later stop().
        volumeListener = new InvalidationListener() {
            @Override
            public void invalidated(Observable ov) {
                // Only changes made by dragging the slider are forwarded. The programmatic setters
                // below push the volume themselves.
                if (volume.isPressed()) {
                    mediaView.getMediaPlayer().setVolume(volume.getValue() / 100);
                }
            }
        };
        volume.valueProperty().addListener(volumeListener);
    }

    /**
     * Increase volume of media player
     */
    public void addVolume() {
        // The Slider clamps its value to its range, so the player's volume is read back after
        // clamping. For example, 50 becomes 51 and gives 0.51, while 100 stays at 1.0.
        volume.setValue(volume.getValue() + 1.0);
        mediaView.getMediaPlayer().setVolume(volume.getValue() / 100.0);
    }

    /**
     * Reduce volume of media player
     */
    public void subVolume() {
        volume.setValue(volume.getValue() - 1.0);
        mediaView.getMediaPlayer().setVolume(volume.getValue() / 100.0);
    }

    /**
     * Stop volume slider
     */
    public void stop() {
        volume.valueProperty().removeListener(volumeListener);
    }

    /**
     * Set value of volume slider
     *
     * @param value the new volume
     */
    public void setValue(Double value) {
        // A null value fails on unboxing. Values out of range are clamped before the volume is
        // read back.
        volume.setValue(value);
        mediaView.getMediaPlayer().setVolume(volume.getValue() / 100.0);
    }

    /**
     * Get value of volume slider
     *
     * @return volume value
     */
    public Double getValue() {
        return volume.getValue();
    }

}
