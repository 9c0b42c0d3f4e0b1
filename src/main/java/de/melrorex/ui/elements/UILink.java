/*
 * Label showing an address that opens in the system browser when clicked, with a hand cursor as
 * the hint. Empty text is ignored, and failures are reported through the error dialog.
 */
package de.melrorex.ui.elements;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;

import java.awt.Desktop;
import java.net.URI;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;

/**
 * Create a Label that act as a link.
 *
 */
public final class UILink extends Label {

    public UILink(String text) {
        super(text);
        Container.inject(this);
        setCursor(Cursor.HAND);
        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent e) {
                // The address is read at click time, so a later setText changes the target. Plain
                // text that is not a valid URI goes to the error dialog.
                String url = getText();
                if (url == null || url.length() == 0) {
                    return;
                }

                Desktop desktop = Desktop.getDesktop();
                try {
                    desktop.browse(new URI(url));
                } catch (Exception e1) {
                    new ErrorDialog().show(LanguageKeys.errorMessageExecuteBrowser, e1, url);
                }
            }
        });
    }
}
