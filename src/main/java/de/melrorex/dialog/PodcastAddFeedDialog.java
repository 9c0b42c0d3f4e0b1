/*
 * Asks the user for a podcast feed URL in a text input dialog. The field is prefilled from the
 * system clipboard when the clipboard text starts with "http". The method clears the navigation
 * filter first, then returns the entered text, or null when the user cancels or leaves the field
 * blank.
 */
package de.melrorex.dialog;

import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.style.Styles;

import java.util.Optional;

import javafx.scene.control.TextInputDialog;
import javafx.scene.input.Clipboard;

public final class PodcastAddFeedDialog {

    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    @Inject
    private OSPlatform osPlatform;

    @Inject
    private Styles styles;

    @Inject
    private IconFactory iconFactory;

    @Inject
    private LanguageResource languageResource;

    public PodcastAddFeedDialog() {
        Container.inject(this);
    }

    public String insertPodcastUrl(LanguageKeys windowTitle) {
        // Runs before the dialog opens, so the filter is cleared even when the user cancels.
        podcastChannelNavigationModel.clearFilter();

        final Clipboard clipboard = Clipboard.getSystemClipboard();
        String clipboardText = clipboard.getString();
        if (clipboardText == null || !clipboardText.startsWith("http")) {
            clipboardText = "";
        }
        TextInputDialog dialog = new TextInputDialog(clipboardText);
        styles.setStyle(dialog.getDialogPane());
        styles.setWindowIcon(dialog.getDialogPane(), DefaultIcons.AddPodcast);
        dialog.getDialogPane().setMinWidth(400);
        dialog.setTitle(languageResource.messageForKey(windowTitle));
        dialog.setHeaderText(languageResource.messageForKey(LanguageKeys.insertPodcastURL));
        dialog.setContentText(languageResource.messageForKey(LanguageKeys.podcastURL));
        dialog.setGraphic(iconFactory.create(DefaultIcons.AddPodcast, 48));
        osPlatform.setDarkMode(dialog);
        // Traditional way to get the response value.
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent()) {
            String value = result.get();
            if (value.trim().length() == 0) {
                return null;
            }
            return value;
        }
        return null;
    }
}
