/*
 * Picks an audio or a video player for an episode and shows it in the media player tab. init()
 * must run before setEpisode or isPlaying, because both players are created there. setEpisode
 * stops both players and chooses one with isAudio. It then loads and plays the episode and
 * switches the application to the media player view.
 */
package de.melrorex.mediaplayer;

import de.melrorex.file.FileUtil;
import de.melrorex.file.PodcastFileExtension;
import de.melrorex.mediaplayer.audio.AudioMediaPlayer;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViewsModel;

import javafx.scene.control.Tab;

public final class MediaPlayerProxy {

    private final Tab mediaPlayerTab;
    private AudioMediaPlayer audioMediaPlayer;
    private VideoMediaPlayer videoMediaPlayer;

    
    @Inject
    private ApplicationViewsModel viewsModel;

    public MediaPlayerProxy(Tab mediaPlayerTab) {
        this.mediaPlayerTab = mediaPlayerTab;
        Container.inject(this);
    }

    public void init() {
        audioMediaPlayer = new AudioMediaPlayer();
        videoMediaPlayer = new VideoMediaPlayer();
    }

    public void setEpisode(PodcastEpisodeModel episode) throws Exception {
        // Both are stopped, so neither keeps playing when the tab content is replaced.
        audioMediaPlayer.stop();
        videoMediaPlayer.stop();
        
        if(isAudio(episode)) {
            mediaPlayerTab.setContent(audioMediaPlayer.getRoot());
            audioMediaPlayer.setPodcastEpisode(episode);
            audioMediaPlayer.play();
        } else {
            mediaPlayerTab.setContent(videoMediaPlayer.getRoot());
            videoMediaPlayer.setPodcastEpisode(episode); 
            videoMediaPlayer.play();
        }
        
        viewsModel.setView(ApplicationViewNames.Mediaplayer);
    }
    
    /**
     * The media type decides first: any type containing "audio" counts as audio. Otherwise the
     * file format taken from the URL must equal one of the known audio extensions. A URL whose
     * format is null counts as video.
     */
    public boolean isAudio(PodcastEpisodeModel episode) {
        String format = episode.getMediaType();
        
        if(format != null && format.indexOf("audio") != -1) {
            return true;
        } 
               
        String type = FileUtil.getFileFormat(episode.getUrl());       
        if(type == null) {
            return false;
        }
             
        for(String f : PodcastFileExtension.audioList) {
            if(type.equals(f)) {
                return true;
            }            
        }
        
        return false;
    }
    
    public boolean isPlaying(PodcastEpisodeModel item) {
        // True if either player has this episode loaded.
        return audioMediaPlayer.isPlaying(item) || videoMediaPlayer.isPlaying(item);
    }
}
