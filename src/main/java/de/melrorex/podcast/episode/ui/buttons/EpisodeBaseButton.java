/*
 * Base for the episode buttons: it forwards label, icon, the fixed value 32 and the id to
 * UIButton, and ignores focus requests.
 */
package de.melrorex.podcast.episode.ui.buttons;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.ui.elements.UIButton;

class EpisodeBaseButton extends UIButton {

    EpisodeBaseButton(
            final LanguageKeys label,
            final DefaultIcons image,
            final String id
    ) {
        super(label, image, 32, id);
    }

    /**
     * Left empty, so calling requestFocus on any episode button has no effect.
     */
    @Override
    public void requestFocus() {
    }
}
