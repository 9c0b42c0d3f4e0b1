/*
 * Marks a channel item as selected after a background check and shows a wait cursor on the main
 * window meanwhile. The cursor changes in the constructor, before start, so each new instance
 * turns it to wait at once; succeeded and failed both set it back.
 */
package de.melrorex.podcast.channel.ui;

import de.melrorex.podcast.channel.navigation.ChannelItemState;
import de.melrorex.podcast.model.UIState;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Cursor;
import javafx.stage.Stage;

public class SelectChannelService extends Service<Boolean> {

    private static final Logger LOG = Logger.getLogger(SelectChannelService.class.getName());

    @Inject(safety = false)
    private Stage primaryStage;

    private final ChannelItemState item;

    public SelectChannelService(ChannelItemState item) {
        Container.inject(this);

        this.item = item;
        // primaryStage is filled by Container.inject above, so the inject call must stay before
        // this line.
        primaryStage.getScene().setCursor(Cursor.WAIT);
    }

    @Override
    protected Task<Boolean> createTask() {
        return new Task<Boolean>() {
            @Override
            protected Boolean call() throws Exception {
                // True only for an item that is not yet selected, so an item that is already
                // selected is left as it is.
                if (item.isSelected()) {
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    protected void succeeded() {
        try {
            Boolean result = getValue();
            if (result) {
                item.setState(UIState.SELECT);
            }
        }
        catch (Exception e) {
            LOG.log(Level.INFO, e.getMessage(), e);
        }
        // The reset comes after the try, so the cursor returns to default even if setting the
        // state throws.
        primaryStage.getScene().setCursor(Cursor.DEFAULT);
        super.succeeded();
    }

    @Override
    protected void failed() {
        primaryStage.getScene().setCursor(Cursor.DEFAULT);
        super.failed();
    }
}
