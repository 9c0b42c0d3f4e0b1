/*
 * Toggle button with localized text, a 32-pixel icon and the key's name as id. Its icon color
 * follows the selected state: focus color while selected, default color otherwise.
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

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;

/**
 * Create a ToggleButton.
 */
public final class UIToggleButton extends ToggleButton {

    @Inject
    private IconFactory iconFactory;

    @Inject
    private Styles styles;

    @Inject
    private LanguageResource languageResource;

    public UIToggleButton(LanguageKeys label, DefaultIcons image) {
        this(label, image, 32, label.name());
    }

    /**
     * Only the public constructor reaches this, so size and id are always 32 and the key name.
     */
    private UIToggleButton(LanguageKeys label, DefaultIcons image, int imageSize, String id) {
        Container.inject(this);
        String text = languageResource.messageForKey(label);
        setId(id);
        setText(text);
        Node imageNode = iconFactory.create(image, imageSize);
        setGraphic(imageNode);
        // A ChangeListener fires only on changes, so the icon keeps the factory's styling until
        // the first toggle.
        addImageListener(imageNode, imageSize);
    }

    private void addImageListener(final Node image, final int size) {
        selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // selectedProperty is a boolean property, so newValue unboxes without a null
                // value.
                if (newValue) {
                    styles.setStyle(image, IconColors.Focus);
                } else {
                    styles.setStyle(image, IconColors.Default);
                }
            }
        });
    }
}
