/*
 * Handles key presses for the media player. It is registered as a KEY_PRESSED event filter on the
 * application views: plus and minus change the volume, left and right seek by ten seconds, space
 * toggles play and pause, and escape calls the stop listener. It acts only while a player is set
 * and the media player view is selected. setPlayer and removePlayer let the owner swap or detach
 * the MediaPlayer without registering the filter again.
 */
package de.melrorex.mediaplayer;

import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViews;
import de.melrorex.views.ApplicationViewsModel;

import javafx.event.EventHandler;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

public final class MediaPlayerKeyHandler implements EventHandler<KeyEvent> {

    @Inject
    private ApplicationViews views;

    @Inject
    private ApplicationViewsModel viewModel;

    private final MediaPlayerKeyListener mediaPlayerKeyListener;

    private MediaPlayer player;

    private final VolumeSlider volumeSlider;

    public MediaPlayerKeyHandler(MediaPlayer player, VolumeSlider volumeSlider, MediaPlayerKeyListener listener) {
        // Injection must run first, because views is used below to register the filter.
        Container.inject(this);
        this.player = player;
        this.volumeSlider = volumeSlider;
        mediaPlayerKeyListener = listener;

        // As a filter it sees keys before the focused node does; consuming an event keeps it from
        // reaching that node.
        views.addEventFilter(KeyEvent.KEY_PRESSED, this);
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public void removePlayer() {
        player = null;
    }

    @Override
    public void handle(KeyEvent event) {
        if(player == null || viewModel.selectedViewProperty().get() != ApplicationViewNames.Mediaplayer) {
            return;
        }

        KeyCode code = event.getCode();

        switch(code) {
            // Plus and minus are not consumed, so they still reach other handlers.
            case PLUS:
                volumeSlider.addVolume();
                break;
            case MINUS:
                volumeSlider.subVolume();
                break;
            case RIGHT:
                // Ten seconds forward, since Duration takes milliseconds.
                player.seek(player.getCurrentTime().add(new Duration(10_000)));
                event.consume();
                break;
            case LEFT:
                // A saved position is set as start time, and a player won't seek before its start
                // time, so it is reset to zero to allow seeking back past it.
                if(player.getStartTime().toMillis() > 0) {
                    player.setStartTime(new Duration(0D));
                }

                player.seek(player.getCurrentTime().subtract(new Duration(10_000)));
                event.consume();
                break;
            case SPACE:
                if(player.getStatus().equals(MediaPlayer.Status.PLAYING)) {
                    player.pause();
                } else {
                    player.play();
                }

                event.consume();
                break;
            case ESCAPE:
                mediaPlayerKeyListener.stop();
                event.consume();
                break;
        }
    }
}
