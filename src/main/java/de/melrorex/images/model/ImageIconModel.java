/*
 * Adds an optional action icon to an image model; UIImageFactory draws it over the picture
 * whenever it is not null.
 */
package de.melrorex.images.model;

import de.melrorex.images.typen.DeviceType;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.images.DefaultImages;

/**
 * An image with the icon of the action a progress row shows.
 */
public final class ImageIconModel extends ImageModel {

    private DefaultIcons imageIcon;

    /**
     * Leaves the icon null, so only the picture is drawn.
     */
    public ImageIconModel(DefaultImages defaultImage) {
        super(defaultImage);
    }

    public ImageIconModel(String location, DeviceType deviceType, DefaultIcons imageIcon) {
        super(location, deviceType);
        this.imageIcon = imageIcon;
    }

    public DefaultIcons getImageIcon() {
        return imageIcon;
    }

    /**
     * Takes effect the next time the node is drawn.
     */
    public void setImageIcon(DefaultIcons imageIcon) {
        this.imageIcon = imageIcon;
    }
}
