/*
 * Popup with a localized title, a close button and wrapping text inside a scroll pane. The content
 * is built once in the constructor. show places the popup to the left of the mouse position,
 * registers it with popupContainer and shows it over the injected primary stage.
 */
package de.melrorex.ui.elements;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.PopupContainer;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;

import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * Create a Popover.
 */
public final class UIPopOver extends Popup {

    @Inject(safety = false)
    private Stage primaryStage;

    @Inject
    private PopupContainer popupContainer;

    @Inject
    private Styles styles;

    @Inject
    private LanguageResource languageResource;

    private final String text;

    private final String title;

    private final VBox root = new VBox(10);

    private final double popupWidth;

    /**
     * Injection has to come first because the title lookup and create use the injected
     * languageResource and styles.
     */
    public UIPopOver(LanguageKeys title, String text, double popupWidth) {
        Container.inject(this);
        this.title = languageResource.messageForKey(title);
        this.text = text;
        this.popupWidth = popupWidth;
        create();
    }

    private void create() {

        final BorderPane header = new BorderPane();
        Label headerLabel = new Label(title);
        styles.setStyle(headerLabel, BasicCssClasses.title);
        header.setCenter(headerLabel);

        UIButton button = new UIButton(DefaultIcons.close);
        // The close button only hides the popup, so the same instance can be shown again with
        // show.
        button.setOnAction(e -> hide());
        header.setRight(button);

        final HBox content = new HBox(20);
        Label contentLabel = new Label(text);
        contentLabel.setWrapText(true);
        content.getChildren().add(contentLabel);

        ScrollPane scrollPane = new ScrollPane(content);
        scrollPane.setFitToWidth(true);
        // A minimum height of 150 keeps the text area visible even when the text is short.
        scrollPane.setMinHeight(150);

        root.getChildren().addAll(header, scrollPane);
        getContent().addAll(root);
    }

    public void show(MouseEvent event) {
        // Puts the popup's right edge at the mouse: a click at screenX 500 with width 300 gives x
        // 200. A click at screenX 100 gives -200, which is clamped to 0.
        double xPosition = event.getScreenX() - popupWidth;
        if (xPosition < 0) {
            xPosition = 0;
        }
        root.setMaxWidth(popupWidth);
        setY(event.getScreenY());
        setX(xPosition);
        popupContainer.set(this);
        show(primaryStage);
    }

}
