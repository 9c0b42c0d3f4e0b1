/*
 * Holds toolbar state shared with other code as JavaFX properties that can be bound or listened
 * to: the USB stick list, a progress flag, an inverted update flag and the selected channel. The
 * two refresh methods pass refresh requests on to the USB stick models. refresh picks the sticks
 * that match a channel's USB path, or the default path from the settings.
 */
package de.melrorex.toolbar;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.toolbar.usbstick.USBComponentModel;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

@Singleton
public final class ApplicationToolbarModel {

    private final USBComponentModelList usbList = new USBComponentModelList();
    /**
     * Progress mode starts out true.
     */
    private final BooleanProperty inProgressMode = new SimpleBooleanProperty(true);
    /**
     * Stores the inverse of its setter's argument and starts true, so the update button stays
     * disabled until setNewMelrorexVersionAvailable(true) is called.
     */
    private final BooleanProperty noNewVersionAvailable = new SimpleBooleanProperty(true);
    private final ObjectProperty<PodcastChannelModel> selectedChannel = new SimpleObjectProperty<>();

    @Inject
    private ApplicationSettings settings;

    private ApplicationToolbarModel() {
    }

    public void setProgressMode(boolean state) {
        inProgressMode.set(state);
    }

    public void setNewMelrorexVersionAvailable(boolean state) {
        noNewVersionAvailable.set(!state);
    }

    public void setSelectedChannel(PodcastChannelModel selectedChannel) {
        this.selectedChannel.set(selectedChannel);
    }

    public BooleanProperty getInProgressModeProperty() {
        return inProgressMode;
    }

    /**
     * Package-private so that only the toolbar binds to it.
     */
    BooleanProperty getNewMelrorexVersionAvailableProperty() {
        return noNewVersionAvailable;
    }

    public ObjectProperty<PodcastChannelModel> getSelectedChannel() {
        return selectedChannel;
    }

    public USBComponentModelList getUsbList() {
        return usbList;
    }

    public void refresh(PodcastChannelModel channelModel) {
        // The loop runs over an array copy, so changes to the list during a refresh do not disturb
        // the iteration.
        for (USBComponentModel m : usbList.getUSBComponents()) {
            if (m.pathProperty().get().equals(channelModel.getUsbPath())) {
                m.refresh();
            }

            // A channel with a null or empty USB path falls back to the settings' default stick
            // path. For example, a channel with no USB path refreshes the stick whose path equals
            // the configured default.
            if ((channelModel.getUsbPath() == null || channelModel.getUsbPath().isEmpty()) && m.pathProperty().get().equals(settings.getUsbStickPathProperty().get())) {
                m.refresh();
            }
        }
    }

    public void refreshAll() {
        for (USBComponentModel m : usbList.getUSBComponents()) {
            m.refresh();
        }
    }

}
