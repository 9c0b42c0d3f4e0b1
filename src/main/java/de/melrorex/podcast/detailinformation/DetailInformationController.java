/*
 * Shows and edits the details of one podcast channel in an FXML view: image, title, id, homepage
 * and feed links, error text, description, USB target path and the automatic-download flag.
 * initialize wires the handlers once. setChannelModel then fills the controls and stores the model
 * in a field, and the handlers write changes back through that field. setChannelModel must
 * therefore run before the user edits the path or toggles the checkbox. A later call sends all
 * edits to the new model.
 */
package de.melrorex.podcast.detailinformation;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.images.PixelImageLoader;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.usbstick.UsbStickAvailableService;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.concurrent.JavaFXUtil;
import de.melrorex.ui.style.Styles;

import java.awt.Desktop;
import java.net.URI;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.beans.value.WeakChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

public final class DetailInformationController {

    @Inject
    private UsbStickAvailableService usbStickAvailableService;

    @Inject(safety = false)
    private Stage primaryStage;

    @Inject
    private Styles styles;

    @FXML
    private ImageView channelImage;

    @FXML
    private Label channelLabel;

    @FXML
    private TextField usbTargetPath;

    @FXML
    private Hyperlink homepageUrl;

    @FXML
    private Hyperlink feedUrl;

    @FXML
    private Label errorMessageLabel;

    @FXML
    private Label errorMessageText;

    @FXML
    private Label description;

    @FXML
    private CheckBox autoDownload;

    @FXML
    private Label channelIdValue;

    private PodcastChannelModel model;

    /**
     * Shows the picture again once its download has finished. Held here, since the image model
     * keeps its listeners weakly.
     */
    private final ChangeListener<Boolean> imageRefresh = (observable, oldValue, refresh) -> {
        if (refresh) {
            // The image is rebuilt from whichever model is current when the event arrives, at the
            // same 128-pixel size setChannelModel uses.
            JavaFXUtil.optionalRunLater(() -> channelImage.setImage(new PixelImageLoader().create(model.getImage(), 128).image()));
        }
    };

    public DetailInformationController() {
        // Injection happens in the constructor, before the FXML loader calls initialize, so styles
        // and the stage are ready there.
        Container.inject(this);
    }

    @FXML
    private void initialize() {
        styles.setStyle(channelLabel, BasicCssClasses.headline);

        homepageUrl.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                Desktop desktop = Desktop.getDesktop();
                String url = homepageUrl.getText();
                try {
                    // A malformed URL fails in the URI constructor and leads to the same error
                    // dialog as a browser that cannot be opened.
                    desktop.browse(new URI(url));
                }
                catch (Exception e1) {
                    new ErrorDialog().show(LanguageKeys.errorMessageExecuteBrowser, e1, url);
                }
            }
        });

        feedUrl.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent arg0) {
                Desktop desktop = Desktop.getDesktop();
                String url = feedUrl.getText();
                try {
                    desktop.browse(new URI(url));
                }
                catch (Exception e1) {
                    new ErrorDialog().show(LanguageKeys.errorMessageExecuteBrowser, e1, url);
                }
            }
        });

        // The path is saved only when the field loses focus, not on each keystroke, and the USB
        // service is then asked to check again at once.
        usbTargetPath.focusedProperty().addListener((ov, oldV, hasFocus) -> {
            if (!hasFocus) {
                model.setUsbPath(usbTargetPath.getText());
                usbStickAvailableService.updateNow();
            }
        });

        autoDownload.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                model.setAutomaticDownload(newValue);
            }
        });

        primaryStage.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                // The width follows the window on every resize; setChannelModel also caps it at 95
                // percent of the window width at that moment, so a 1000-pixel window gives a
                // maximum of 950.
                description.setPrefWidth(newValue.doubleValue());
            }
        });
    }

    public void setChannelModel(PodcastChannelModel model) {
        this.model = model;

        channelIdValue.setText(String.valueOf(model.getId()));

        channelImage.setImage(new PixelImageLoader().create(model.getImage(), 128).image());
        // Registered after the first image is shown, so a download that finishes later redraws the
        // picture through imageRefresh.
        model.getImage().addLocationListener(new WeakChangeListener<>(imageRefresh));
        channelLabel.setText(model.getTitle());
        homepageUrl.setText(model.getHomepage());
        feedUrl.setText(model.getPodcastFeedUrl());
        // Label and text are shown or hidden together. The text is set only when an error exists,
        // so hidden text may still hold an earlier channel's message.
        if (!model.hasErrorMessage()) {
            errorMessageLabel.setVisible(false);
            errorMessageText.setVisible(false);
        }
        else {
            errorMessageLabel.setVisible(true);
            errorMessageText.setVisible(true);
            errorMessageText.setText(model.errorProperty().get());
        }
        description.setMaxWidth(primaryStage.getWidth() * 0.95);
        description.setText(model.getDescription());
        // A null path shows as an empty field. Once that field loses focus, the listener stores an
        // empty string, not null.
        if (model.getUsbPath() == null) {
            usbTargetPath.setText("");
        }
        else {
            usbTargetPath.setText(model.getUsbPath());
        }

        // Setting the checkbox fires its listener, which writes the same value back to the model
        // assigned at the top; that assignment must come first.
        autoDownload.setSelected(model.isAutomaticDownload());
    }
}
