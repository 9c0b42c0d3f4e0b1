/*
 * Hands one channel to the shared progress pool on a background thread when the user asks for a
 * refresh by hand. setChannel must be called before start or restart, because the task reads the
 * field only when it runs.
 */
package de.melrorex.podcast.channel.ui;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Singleton;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

@Singleton
public class ManualRefreshPodcastService extends Service<Void> {

    private PodcastChannelModel channel;

    private ManualRefreshPodcastService() {
    }

    public void setChannel(PodcastChannelModel channel) {
        this.channel = channel;
    }

    @Override
    protected Task<Void> createTask() {
        return new Task<Void>() {
            @Override
            protected Void call() {
                Container.get(ProgressPool.class).add(channel);
                return null;
            }
        };
    }

    @Override
    protected void succeeded() {
        super.succeeded();
    }

    @Override
    protected void failed() {
        super.failed();
    }
}
