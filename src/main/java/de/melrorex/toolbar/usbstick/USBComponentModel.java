/*
 * Holds the observable state shown for one USB target directory (its path, entry count, free space
 * and total media duration), plus a copy-mode flag. A USBStickDetailInformationService created per
 * model fills these values; refresh restarts that service, and the view binds to the properties.
 * Copy mode is counted, so overlapping copy operations keep it on until the last one ends, and the
 * next scan is then forced to recompute.
 */
package de.melrorex.toolbar.usbstick;

import de.melrorex.singleton.Container;

import java.io.File;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;

public final class USBComponentModel {
    private final StringProperty path;
    /**
     * Holds the number of directory entries as a decimal string, written by setFileSize; it stays
     * "?" until the first scan is applied.
     */
    private final StringProperty fileSize = new SimpleStringProperty("?");
    private StringProperty freeDiskSpace = new SimpleStringProperty("?");
    private final StringProperty completeDuration = new SimpleStringProperty("?");
    private final BooleanProperty copyMode = new SimpleBooleanProperty(false);
    private final USBStickDetailInformationService service;
    private int copyModeCount = 0;

    public USBComponentModel(StringProperty path) {
        this.path = path;
        this.service = new USBStickDetailInformationService(this);
        Container.inject(this);
    }

    public StringProperty pathProperty() {
        return path;
    }

    public StringProperty fileSizeProperty() {
        return fileSize;
    }

    public StringProperty freeDiskSpaceProperty() {
        return freeDiskSpace;
    }

    void addCopyModeListener(ChangeListener<? super Boolean> listener) {
        copyMode.addListener(listener);
    }

    boolean isCopyMode() {
        return copyMode.get();
    }

    /**
     * Each true call increments the counter and each false call decrements it. The flag clears
     * only when the counter reaches zero or below, and the counter is then reset to zero. Example:
     * true, true, false keeps copy mode on; a second false clears it and forces the next scan.
     */
    public void setCopyMode(boolean state) {
        if (state) {
            copyModeCount++;
            copyMode.set(state);
        } else {
            copyModeCount--;
            if (copyModeCount <= 0) {
                copyMode.set(false);
                copyModeCount = 0;
                service.setSyncAlwaysMode();
            }
        }
    }

    public StringProperty getCompleteDuration() {
        return completeDuration;
    }

    void setFileSize(long fileSize) {
        this.fileSize.set(String.valueOf(fileSize));
    }

    void setFreeSpace(String freeSpace) {
        this.freeDiskSpace.set(freeSpace);
    }

    void setCompleteDuration(String completeDuration) {
        this.completeDuration.set(completeDuration);
    }

    void refreshInSyncMode() {
        service.setSyncAlwaysMode();
        refresh();
    }

    /**
     * Returns without scanning if the path does not exist. It starts a scan only when none is
     * running, so calls that arrive during a scan are dropped rather than queued.
     */
    public void refresh() {
        if (!new File(path.get()).exists()) {
            return;
        }
        if (!service.isRunning()) {
            service.restart();
        }
    }

    @Override
    public int hashCode() {
        return pathProperty().get().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return switch (obj) {
            case USBComponentModel m -> path.get().equals(m.path.get());
            case null, default -> false;
        };
    }
}
