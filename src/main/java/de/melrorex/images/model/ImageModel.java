/*
 * Holds an image's location string and a DeviceType that tells where it comes from, plus a boolean
 * property used as a refresh signal. Both setters reset the signal to false and refreshUI() sets
 * it to true. Listeners added through addLocationListener therefore see a change to true when a
 * caller updates location or type and then calls refreshUI().
 */
package de.melrorex.images.model;

import de.melrorex.images.typen.DeviceType;
import de.melrorex.resource.images.DefaultImages;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;

public class ImageModel {

    private DeviceType deviceType;
    private String location;
    private BooleanProperty refreshUI = new SimpleBooleanProperty();

    /**
     * Package-private, so instances come from ImageModelFactory in this package.
     */
    ImageModel(String location, DeviceType deviceType) {
        this.location = location;
        this.deviceType = deviceType;
    }

    ImageModel(DefaultImages defaultImage) {
        // A default image is always marked as coming from the package, not from a file.
        this(defaultImage.getLocation(), DeviceType.Package);
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
        // Resets the flag so the next refreshUI() is a real change to true; a ChangeListener fires
        // only on change and also sees this reset.
        refreshUI.set(false);
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
        refreshUI.set(false);
    }
    
    public void addLocationListener(ChangeListener<Boolean> listener) {
        refreshUI.addListener(listener);
    }
    
    public void refreshUI() {
        refreshUI.set(true);
    }
}
