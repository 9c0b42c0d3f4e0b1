/*
 * Tracks a channel's UI state plus the state it held before, so that a temporary download state
 * can be undone.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.podcast.model.UIState;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.CssClass;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

public final class ChannelItemState {

    private final ObjectProperty<UIState> currentState = new SimpleObjectProperty<>(UIState.DEFAULT);
    private final ObjectProperty<UIState> lastState = new SimpleObjectProperty<>(UIState.DEFAULT);

    ChannelItemState() {

    }

    public CssClass getCurrentStateColor() {

        return switch (currentState.get()) {
            case SELECT -> BasicCssClasses.selectedBackground;
            default -> BasicCssClasses.defaultBackground;
        };
    }

    /**
     * During a download the earlier state decides, so SELECT followed by DOWNLOAD still counts as
     * selected.
     */
    public boolean isSelected() {
        UIState value = currentState.get();
        if (value.equals(UIState.DOWNLOAD)) {
            value = lastState.get();
        }

        if (value.equals(UIState.SELECT)) {
            return true;
        }

        return false;
    }

    public void setState(final UIState state) {
        // DOWNLOAD_READY restores the saved state: after SELECT then DOWNLOAD, the current state
        // becomes SELECT again and the saved one resets to DEFAULT.
        if (state.equals(UIState.DOWNLOAD_READY)) {
            currentState.set(lastState.get());
            lastState.set(UIState.DEFAULT);
            return;
        }

        // Any other state is pushed on top, keeping the old current state as the one to return to.
        lastState.set(currentState.get());
        currentState.set(state);

    }

    ObjectProperty<UIState> stateProperty() {
        return currentState;
    }


}
