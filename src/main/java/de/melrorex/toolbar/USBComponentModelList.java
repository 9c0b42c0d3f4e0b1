/*
 * Keeps an observable list of USB component models, each identified by its path string. add
 * ignores null and already-listed paths, while remove and find look models up by the current
 * string value of the path. The toolbar reaches the observable list through a package-private
 * accessor, so it can listen for changes.
 */
package de.melrorex.toolbar;

import de.melrorex.toolbar.usbstick.USBComponentModel;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public final class USBComponentModelList {

    private final ObservableList<USBComponentModel> usbList = FXCollections.observableArrayList(new ArrayList<>());

    USBComponentModelList() {
        // constructor for ApplicationToolbarModel
    }

    ObservableList<USBComponentModel> getUsbListProperty() {
        return usbList;
    }

    public USBComponentModel[] getUSBComponents() {
        // Returns a new array, so callers can iterate while the list changes.
        return usbList.toArray(new USBComponentModel[usbList.size()]);
    }

    public void add(StringProperty path) {
        if (path.get() == null) {
            return;
        }

        // Duplicates are detected by comparing path values, not property instances, so two
        // properties with the same text add only one model.
        if (find(path.get()) != null) {
            return;
        }

        usbList.add(new USBComponentModel(path));
    }

    public void remove(StringProperty path) {
        USBComponentModel comp = find(path.get());
        usbList.remove(comp);
    }

    public USBComponentModel find(String path) {
        if (path == null) {
            return null;
        }

        // The filtered view holds every model whose current path equals the argument; since add
        // rejects duplicates, there is normally at most one, and the first is returned.
        List<USBComponentModel> list = usbList.filtered(component -> path.equals(component.pathProperty().get()));

        if (list.isEmpty()) {
            return null;
        }

        return list.getFirst();
    }
}
