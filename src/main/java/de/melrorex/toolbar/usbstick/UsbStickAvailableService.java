/*
 * Polls every ten seconds for which USB target directories exist, then updates the toolbar's USB
 * list and each podcast channel's availability flag. Each cycle, readUSBPathInformation builds an
 * UsbStickAvailableState on a background task, and succeeded applies it on the JavaFX thread
 * through updateApplicationBarModel. updateNow runs both steps directly on the calling thread.
 * Failures show an error dialog, and restartOnFailure keeps the polling going.
 */
package de.melrorex.toolbar.usbstick;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.toolbar.ApplicationToolbarModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
import javafx.util.Duration;

@Singleton
public final class UsbStickAvailableService extends ScheduledService<UsbStickAvailableService.UsbStickAvailableState> {
    @Inject
    private PodcastChannelContainer podcastChannelContainer;
    @Inject
    private ApplicationSettings settings;
    @Inject
    private ApplicationToolbarModel applicationToolbarModel;

    UsbStickAvailableService() {
        this.setPeriod(Duration.seconds(10));
        this.setRestartOnFailure(true);
    }

    @Override
    protected Task<UsbStickAvailableState> createTask() {
        return new Task<UsbStickAvailableState>() {
            @Override
            protected UsbStickAvailableState call() {
                return UsbStickAvailableService.this.readUSBPathInformation();
            }
        };
    }

    @Override
    protected void succeeded() {
        updateApplicationBarModel(getValue());
        super.succeeded();
    }

    @Override
    protected void failed() {
        new ErrorDialog().show(LanguageKeys.errorRefreshAll, getException());
        super.failed();
    }

    public void updateNow() {
        updateApplicationBarModel(readUSBPathInformation());
    }

    public void updateApplicationBarModel(UsbStickAvailableState state) {
        // Missing paths are removed from the toolbar list before the available ones are added.
        for (StringProperty s : state.removePathList) {
            applicationToolbarModel.getUsbList()
                                   .remove(s);
        }
        for (StringProperty s : state.availablePathList) {
            applicationToolbarModel.getUsbList()
                                   .add(s);
        }

        // A channel without its own path follows the global settings path. A channel with a path
        // is available only if that exact string is among the available paths, so it drops back to
        // false once its directory disappears. Example: the global path exists and a channel has a
        // blank path, giving true; another channel's own directory is missing, giving false.
        for (var pcm : podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)) {
            var channelPath = pcm.getUsbPath();
            if (channelPath == null || channelPath.isBlank()) {
                pcm.setUsbStickIsAvailable(state.globalPathIsAvailable);
                continue;
            }
            pcm.setUsbStickIsAvailable(false);
            for (var s : state.availablePathList) {
                if (channelPath.equals(s.get())) {
                    pcm.setUsbStickIsAvailable(true);
                }
            }
        }

        applicationToolbarModel.refreshAll();
    }

    public UsbStickAvailableState readUSBPathInformation() {
        // get all usb sticks components
        // check if path exists
        // remove non existing paths
        var result = new UsbStickAvailableState();

        var path = settings.getUsbStickPathProperty().getValue();
        if (path != null && !path.isBlank()) {
            // An unset or blank global path leaves globalPathIsAvailable false, so channels
            // without their own path are then marked unavailable.
            result.globalPathIsAvailable = new File(path).exists();
            if (result.globalPathIsAvailable) {
                result.availablePathList.add(settings.getUsbStickPathProperty());
            }
        }

        // Toolbar entries whose directory no longer exists are collected for removal; entries with
        // a null path are kept.
        for (USBComponentModel u : applicationToolbarModel.getUsbList()
                                                          .getUSBComponents()) {
            if (u.pathProperty()
                 .get() != null && !new File(u.pathProperty()
                                              .get()).exists()) {
                result.removePathList.add(u.pathProperty());
            }
        }

        // Each channel with its own existing directory adds its path property, so several
        // channels, or a channel and the global path, can add equal strings to the list.
        for (var pcm : podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)) {
            var channelPath = pcm.getUsbPath();
            if (channelPath != null && !channelPath.isBlank() && new File(channelPath).exists()) {
                result.availablePathList.add(pcm.usbPathProperty());
            }

        }

        return result;
    }

    /**
     * Holds the result of one poll: whether the global settings path exists, the path properties
     * to add to the toolbar list, and those to remove. Its fields are written by
     * readUSBPathInformation and read by updateApplicationBarModel.
     */
    class UsbStickAvailableState {
        private boolean globalPathIsAvailable = false;
        private List<StringProperty> availablePathList = new ArrayList<>();
        private List<StringProperty> removePathList = new ArrayList<>();

        private UsbStickAvailableState() {
        }
    }
}
