package de.melrorex.singleton;

import javafx.stage.Popup;

/**
 * Enthält zu jeder Zeit immer nur maximal ein Popup. Wird jemals ein neues Popup eingefügt, so wird das alte zuvor Entfernt.
 *
 */
@Singleton(makeAutoInstance = true)
public final class PopupContainer {

    private Popup current;

    private PopupContainer() {

    }

    /**
     * Hides the previous popup if it is still showing, then keeps the new one without showing it.
     * Null clears the slot.
     */
    public void set(final Popup popup) {
        if (current != null && current.isShowing()) {
            current.hide();
        }
        current = popup;
    }

}
