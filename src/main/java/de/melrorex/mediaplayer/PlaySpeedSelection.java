/*
 * Builds a small grid with a speed icon and a combo box of playback rates from 1.0 to 1.5 in steps
 * of 0.1, starting at 1.0. Choosing a rate applies it to whatever player the media view holds at
 * that moment. The control therefore keeps working after VideoMediaPlayer replaces the view's
 * player for a new episode.
 */
package de.melrorex.mediaplayer;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.SelectionModel;
import javafx.scene.layout.GridPane;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

public final class PlaySpeedSelection {

    @Inject
    private IconFactory iconFactory;
    private final MediaView mediaView;

    public PlaySpeedSelection(MediaView mediaView) {
        Container.inject(this);
        this.mediaView = mediaView;
    }

    public GridPane create() {
        GridPane root = new GridPane();
        root.setAlignment(Pos.TOP_CENTER);
        root.setHgap(5);

        ComboBox<Double> selectionBox = new ComboBox<>();
        // The values go straight to MediaPlayer.setRate, where 1.0 is normal speed and 1.5 plays
        // half again as fast.
        selectionBox.getItems().addAll(1D, 1.1D, 1.2D, 1.3D, 1.4D, 1.5D);

        SelectionModel<Double> selectionModel = selectionBox.getSelectionModel();
        // Index 0 selects the normal rate 1.0.
        selectionModel.select(0);

        selectionBox.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // The player is read on each action, not captured once, because the view's player
                // changes per episode.
                MediaPlayer player = mediaView.getMediaPlayer();
                double position = player.getCurrentTime().toMillis();
                Double value = selectionBox.getValue();
                // The position is taken before the rate change and sought again after it, so
                // playback resumes at the same point. A paused player stays paused.
                boolean playing = player.getStatus() == MediaPlayer.Status.PLAYING;
                player.pause();
                player.setRate(value);
                player.seek(new Duration(position));
                if (playing) {
                    player.play();
                }
            }
        });

        root.add(iconFactory.create(DefaultIcons.speed), 0, 0);
        root.add(selectionBox, 1, 0);

        return root;
    }
}
