/*
 * Tooltip wrapper that applies wrapping, width (default 150) and display time when it is installed
 * on a node.
 */
package de.melrorex.ui.elements;

import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * Create a Tooltip for a element.
 */
public final class UITooltip {

    private int width = 150;

    private final Tooltip tooltip;

    public UITooltip(String text) {
        tooltip = new Tooltip(text);
    }

    public UITooltip(int width) {
        this("");
        this.width = width;
    }

    public UITooltip(String text, int width) {
        this(text);
        this.width = width;
    }

    /**
     * Install the Tooltip to the element.
     * @param element
     */
    public void install(Node element) {
        tooltip.setWrapText(true);
        tooltip.setPrefWidth(width);
        // 60000 milliseconds keeps the tooltip visible for one minute.
        tooltip.setShowDuration(new Duration(60000));
        Tooltip.install(element, tooltip);
    }

    public void setText(String text) {
        tooltip.setText(text);
    }
    
    /**
     * After binding, the text follows the property, and JavaFX rejects a direct setText on the
     * bound text.
     */
    public void bind(StringProperty property) {
        tooltip.textProperty().bind(property);
    }

}
