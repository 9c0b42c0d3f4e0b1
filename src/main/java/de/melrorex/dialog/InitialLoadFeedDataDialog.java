/*
 * Reports the progress of a feed import in an information alert. Callers append log lines with
 * addInformation and count outcomes with addSuccess and addFail. They then call showFinishMessage,
 * which puts both counts into the header, and enableButton, which releases the OK button that init
 * disables. The log lives in a read-only text area inside the expandable content.
 * selectAlternative stands apart from that flow: it opens its own choice dialog and maps the
 * chosen key back to a feed URL.
 */
package de.melrorex.dialog;

import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.style.Styles;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

public final class InitialLoadFeedDataDialog extends Alert {
    /**
     * Holds the accumulated log. It is created in init, so every method that reads it depends on
     * the constructor having finished.
     */
    private TextArea textArea;

    /**
     * Both counters start at zero and only grow. showFinishMessage passes them to the localized
     * text with success first and fail second.
     */
    private int success = 0;
    private int fail = 0;

    @Inject
    private OSPlatform osPlatform;

    @Inject
    private Styles styles;

    @Inject
    private IconFactory iconFactory;

    @Inject
    private LanguageResource languageResource;

    public InitialLoadFeedDataDialog(DefaultIcons image) {
        super(Alert.AlertType.INFORMATION);
        // Injection must come before init, which reads the styles, icon factory and language
        // resource.
        Container.inject(this);
        init(image);
    }

    private void init(DefaultIcons image) {
        styles.setStyle(getDialogPane());
        styles.setWindowIcon(getDialogPane(), image);

        setTitle(languageResource.messageForKey(LanguageKeys.addPodcast));
        setHeaderText(languageResource.messageForKey(LanguageKeys.loadFeedData));
        setGraphic(iconFactory.create(DefaultIcons.AddPodcast, 48));
        textArea = new TextArea();
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);
        final GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        // Placed at row 2 with rows 0 and 1 left empty, so it is the only child of the grid.
        expContent.add(textArea, 0, 2);
        getDialogPane().setExpandableContent(expContent);
        // Keeps the user from closing the dialog with OK until enableButton is called.
        getDialogPane().lookupButton(ButtonType.OK).setDisable(true);
        osPlatform.setDarkMode(this);
    }

    public boolean hasInformation() {
        // The trim makes whitespace-only text count as empty, including the leading newline that
        // addInformation puts before each entry.
        return textArea.getText().trim().length() > 0;
    }

    public void addInformation(String value) {
        // Each entry is preceded by a newline, so after addInformation("a") and
        // addInformation("b") the text is "\na\nb".
        textArea.setText(textArea.getText() + "\n" + value);
    }

    public void addFail() {
        fail++;
    }

    public void addSuccess() {
        success++;
    }

    public void enableButton() {
        getDialogPane().lookupButton(ButtonType.OK).setDisable(false);
    }

    public void showFinishMessage() {
        setHeaderText(languageResource.messageForKey(LanguageKeys.importFinishMessage,
                success, fail));
    }

    /**
     * Offers the keys of getAlternatives as choices and returns the URL mapped to the chosen key.
     * Cancelling, or a choice with no URL mapped, falls back to getPodcastFeedUrl. An empty map
     * still shows the dialog, with no choices.
     */
    public String selectAlternative(PodcastChannelModel model) {
        List<String> list = new ArrayList<>();
        for (String s : model.getAlternatives().keySet()) {
            list.add(s);
        }

        ChoiceDialog<String> dialog = new ChoiceDialog<>(languageResource.messageForKey(LanguageKeys.currentFeed) + "="
                + model.getPodcastFeedUrl(), list);

        // The choice dialog's pane already sits in its own scene, so its window can be cast to
        // Stage to set the icon and title before the dialog is shown.
        Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
        styles.setStyle(dialog.getDialogPane());
        stage.getIcons().add(iconFactory.createIcon(DefaultIcons.Ok_window_icon, 16));
        stage.setTitle(languageResource.messageForKey(LanguageKeys.confirmPodcastTypeSelection));
        dialog.setGraphic(iconFactory.create(DefaultIcons.Import, 48));
        dialog.setHeaderText(model.getTitle());
        dialog.setContentText(languageResource.messageForKey(LanguageKeys.selectFeed));

        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            // The chosen key is looked up again in the map, and a null value falls through to the
            // current feed URL.
            String url = model.getAlternatives().get(result.get());
            if (url != null) {
                return url;
            }
        }

        return model.getPodcastFeedUrl();
    }
}
