/*
 * Builds a button whose text is looked up in the language resource by key and whose graphic comes
 * from the icon factory. Container.inject fills the injected fields in each constructor before
 * they are used. The id defaults to the key's name and the icon size to 32. SVG-path icons get a
 * handler that switches the icon's color style between focus and default on mouse enter, mouse
 * exit and focus change, while pixel icons keep a fixed look.
 */
package de.melrorex.ui.elements;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconColors;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.style.Styles;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.input.MouseEvent;

public class UIButton extends Button {

    @Inject
    private LanguageResource languageResource;

    @Inject
    private IconFactory iconFactory;

    @Inject
    private Styles styles;

    public UIButton(LanguageKeys label, DefaultIcons image, int imageSize, String id) {
        // languageResource and iconFactory are injected fields, so the injection has to run before
        // the first lookup below.
        Container.inject(this);
        String text = languageResource.messageForKey(label);
        setId(id);
        setText(text);
        initImage(image, imageSize);
    }
    
    public UIButton(LanguageKeys label, DefaultIcons image, int imageSize) {
        this(label, image, imageSize, label.name());
    }

    public UIButton(LanguageKeys label, DefaultIcons image) {
        this(label, image, 32);
    }

    /**
     * Text-only variant with no graphic, so no color handler is attached.
     */
    public UIButton(LanguageKeys label) {
        Container.inject(this);
        setId(label.name());
        setText(languageResource.messageForKey(label));
    }

    public UIButton(LanguageKeys label, DefaultIcons image, String id) {
        this(label, image, 32, id);
    }

    /**
     * Icon-only variant that sets no text and no id.
     */
    public UIButton(DefaultIcons image) {
        Container.inject(this);
        initImage(image, 32);
    }

    private void initImage(DefaultIcons image, int imageSize) {
        // A format that matches neither case leaves the button without a graphic.
        switch (image.getIconFormat()) {
            case PIXEL:
                setGraphic(iconFactory.create(image, imageSize));
                break;
            case SVG_PATH:
                Node imageComponent = iconFactory.create(image, imageSize);
                setGraphic(imageComponent);
                // The handler is not stored. The listeners it registers on the button keep it
                // reachable for as long as the button exists.
                new ButtonHandler(this, imageComponent);
                break;
        }
    }

    class ButtonHandler {

        private Button button;

        private Node svgImage;

        private ButtonHandler(Button button, Node svgImage) {
            this.button = button;
            this.svgImage = svgImage;

            button.focusedProperty().addListener(f -> onFocus());
            
            button.setOnMouseEntered(e -> onEnter(e));
            button.setOnMouseExited(e -> onExit(e));
        }

        private void onEnter(MouseEvent e) {
            showFocusImage();
        }

        private void onExit(MouseEvent e) {
            showDefaultImage();
        }

        /**
         * Leaving focus resets to the default color, even when the mouse is still over the button.
         */
        private void onFocus() {
            if (button.isFocused()) {
                showFocusImage();
            } else {
                showDefaultImage();
            }
        }

        /**
         * A disabled button does not take the focus color, but showDefaultImage still applies
         * while disabled.
         */
        private void showFocusImage() {
            if (button.isDisable()) {
                return;
            }
            styles.setStyle(svgImage, IconColors.Focus);
        }

        private void showDefaultImage() {
            styles.setStyle(svgImage, IconColors.Default);
        }
    }


}
