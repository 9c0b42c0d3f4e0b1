/*
 * Runs the startup loading as a JavaFX Task so it can report progress while it works: it copies
 * the settings, loads them while passing progress and messages back through the two update
 * methods, attaches the copied file's path to the loaded settings, registers them in the shared
 * Container and builds the channel container from their channel list. The returned list is always
 * empty, so a caller learns of success only from the task finishing; any exception instead ends
 * the process.
 */
package de.melrorex.start.preload;

import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.settings.CopySettings;
import de.melrorex.settings.LoadSettings;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public final class PreLoaderTask extends Task<ObservableList<String>> implements PreLoadTaskInterface {

    private final static Logger LOG = Logger.getLogger(PreLoaderTask.class.getName());

    @Override
    protected ObservableList<String> call() throws Exception {
        ObservableList<String> result = FXCollections.observableArrayList();
        try {
            Path lastSettingFile = new CopySettings().execute();
            ApplicationSettings settings = new LoadSettings(this).execute();
            // The copy step runs first and its path is stored only after loading, because
            // LoadSettings builds the settings object this value is set on.
            settings.setLastSettingFile(lastSettingFile);

            Container.add(settings);
            new PodcastChannelContainer(settings.getChannels());
        } catch (Exception e) {
            // Without settings no main window can be built: like any initialisation error, this
            // is logged and ends the process with code 9.
            LOG.log(Level.SEVERE, e.getMessage(), e);
            System.exit(9);
        }

        return result;
    }

    @Override
    public void update(final long current, final long max) {
        // Task.updateProgress may be called from the background thread; JavaFX applies the values
        // to the progress property on the FX thread.
        updateProgress(current, max);
    }

    @Override
    public void update(final String taskName) {
        // Every message gets this fixed prefix, so the text shown is the prefix followed by the
        // task name.
        updateMessage("Load Channel Datas : " + taskName);
    }
}
