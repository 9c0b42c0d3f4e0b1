/*
 * Controller for the FXML view of one USB target directory. initialize binds the labels to the
 * model's properties, colours the count and duration while copy mode is on, and places icons into
 * the refresh and open containers. The public actions either open the directory through the OS
 * platform or force a full rescan of the model.
 */
package de.melrorex.toolbar.usbstick;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.platform.OSPlatform;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.style.Styles;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public final class USBStickResourceViewController {
    private final USBComponentModel model;
    @Inject
    private IconFactory iconFactory;
    @Inject
    private OSPlatform osPlatform;
    @Inject
    private Styles styles;

    @FXML
    private HBox usbStickInfoRoot;
    @FXML
    private Label fileSize;
    @FXML
    private Label completeDuration;
    @FXML
    private Label freeSpaces;
    @FXML
    private Label usbPath;
    @FXML
    private HBox refreshButton;
    @FXML
    private HBox openButton;

    public USBStickResourceViewController(USBComponentModel model) {
        Container.inject(this);
        this.model = model;
    }

    @FXML
    private void initialize() {
        // The path label is set once rather than bound, so it keeps the path that was present when
        // the view was loaded.
        usbPath.setText(model.pathProperty()
                             .get());
        fileSize.textProperty()
                .bind(model.fileSizeProperty());
        freeSpaces.textProperty()
                  .bind(model.freeDiskSpaceProperty());
        completeDuration.textProperty()
                        .bind(model.getCompleteDuration());
        // The count and duration labels turn chocolate while copy mode is on, since scans are
        // skipped during copying and these values may be stale.
        model.addCopyModeListener((observable, oldValue, newValue) -> {
            if (newValue) {
                completeDuration.setStyle("-fx-text-fill : chocolate;");
                fileSize.setStyle("-fx-text-fill : chocolate;");
            } else {
                completeDuration.setStyle("");
                fileSize.setStyle("");
            }
        });

        Node refresh = iconFactory.create(DefaultIcons.RefreshPodcastChannel, 16);
        Node open = iconFactory.create(DefaultIcons.OpenFolder, 16);
        refreshButton.getChildren().add(refresh);
        openButton.getChildren().add(open);
    }

    public void openFolder() {
        try {
            Path file = Paths.get(model.pathProperty()
                                          .get());
            osPlatform.open(file);
        } catch (IOException e) {
            new ErrorDialog().show(LanguageKeys.errorMessageOpenFolder, e);
        }
    }

    public void update() {
        // Sync mode makes the scan ignore the cached count-and-duration check, so this always
        // recomputes.
        model.refreshInSyncMode();
    }
}
