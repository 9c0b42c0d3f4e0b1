/*
 * Builds one row of the channel navigation list: the channel image, an overlay of the
 * unplayed-episode count and a refresh-error icon, and the title with the time since the last
 * episode. Clicking the row selects its channel in the navigation model. A listener on the
 * channel's state reacts to selection by deselecting every other selected channel and passing this
 * one to the episode list and the toolbar, and it restyles the background on every change.
 * Podcast-type rows also show a tooltip that switches between the description and the current
 * error text.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.images.elements.UIImageFactory;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeListModel;
import de.melrorex.podcast.model.UIState;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconColors;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.ApplicationToolbarModel;
import de.melrorex.ui.elements.UITooltip;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;

import java.util.Calendar;
import java.util.Date;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public final class PodcastChannelItem extends GridPane {

    @Inject
    private Styles styles;

    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    @Inject
    private OSPlatform platform;

    @Inject
    private PodcastChannelContainer podcastChannels;

    @Inject
    private ApplicationToolbarModel toolbarModel;

    @Inject
    private PodcastEpisodeListModel podcastEpisodeListModel;

    @Inject
    private IconFactory iconFactory;

    @Inject
    private UIImageFactory uiImageFactory;

    @Inject
    private LanguageResource languageResource;

    private final PodcastChannelModel model;


    /**
     * The model is stored before init runs, because init's listeners, bindings and label all read
     * it.
     */
    PodcastChannelItem(final PodcastChannelModel model) {
        Container.inject(this);
        this.model = model;
        init();
    }

    private void init() {

        addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                podcastChannelNavigationModel.setSelectedChannel(model);
            }
        });

        // Fires for every state change, including those from the container's auto-select and from
        // the deselection loop below, so selecting a channel by any route clears the other
        // selections.
        model.getChannelItemState().stateProperty().addListener(new ChangeListener<UIState>() {
            @Override
            public void changed(ObservableValue<? extends UIState> observable, UIState oldValue, UIState newValue) {

                if (newValue == UIState.SELECT) {
                    if (oldValue == UIState.SELECT) {
                        return;
                    }

                    // Setting another channel to DEFAULT fires that channel's own listener, which
                    // restyles its row; a channel in a download state that began from SELECT also
                    // counts as selected here.
                    for (PodcastChannelModel m : podcastChannels.getPodcastChannels(PodcastNavigationViewType.All)) {
                        if (m.getChannelItemState().isSelected() && !m.equals(model)) {
                            m.getChannelItemState().setState(UIState.DEFAULT);
                        }
                    }

                    podcastEpisodeListModel.setCurrentPodcastChannelModel(model);
                    toolbarModel.setSelectedChannel(model);
                }

                // Runs for every state, so a row returning to DEFAULT gets its default background
                // back.
                styles.setStyle(PodcastChannelItem.this, model.getChannelItemState().getCurrentStateColor());


            }
        });

        setPadding(new Insets(5));
        setHgap(5);


        final Node refreshError = iconFactory.create(DefaultIcons.RefreshError, 22, IconColors.Error);

        final HBox unPlayedWrapper = new HBox();
        final Label unPlayed = new Label();
        styles.setStyle(unPlayed, PodcastChannelCssClass.podcastItemCount);
        unPlayed.textProperty().bind(model.getCurrentEpisodeProperty());
        unPlayedWrapper.getChildren().add(unPlayed);

        // getLastDate adds a second line only when the channel is not a PodcastView, has a
        // last-episode date, and that date is at least a year old.
        final Label label = new Label(model.getTitle() + " " + getLastDate());
        label.setWrapText(true);

        if (model.getChannelType() == PodcastNavigationViewType.PodcastView) {
            label.setFont(Font.font(label.getFont().getFamily(), FontWeight.BOLD, 20));
        }

        if (model.getChannelType() == PodcastNavigationViewType.Podcast) {
            final UITooltip tooltip = new UITooltip(300);
            tooltip.setText(model.getDescription());
            tooltip.install(this);

            model.errorProperty().addListener(new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // A non-blank error replaces the tooltip text; once the error is cleared, the
                    // description returns only if it is non-empty, otherwise the old error text
                    // stays.
                    if (newValue != null && !newValue.trim().isEmpty()) {
                        tooltip.setText(newValue);
                    } else if (!model.getDescription().isEmpty()) {
                        tooltip.setText(model.getDescription());
                    }

                }
            });

            // The icon shows while the error text is non-empty, which includes whitespace-only
            // text that the tooltip ignores.
            refreshError.visibleProperty().bind(model.errorProperty().isNotEmpty());
        } else {
            refreshError.setVisible(false);
        }

        final StackPane errorWrapper = new StackPane();
        errorWrapper.getChildren().add(refreshError);
        errorWrapper.setMaxWidth(32);
        errorWrapper.setMaxHeight(32);


        final StackPane layout = new StackPane();
        // The error icon is stacked over the count, so both share the second grid column.
        layout.getChildren().addAll(unPlayedWrapper, refreshError);


        add(uiImageFactory.create(model, 48), 0, 0);
        add(layout, 1, 0);
        add(label, 2, 0);

        styles.setStyle(this, BasicCssClasses.defaultBackground);

        // The id joins the model id with a fixed suffix, for example 42_channelItem.
        setId(model.getId() + "_channelItem");
    }

    PodcastChannelModel getPodcastChannel() {
        return model;
    }


    private String getLastDate() {

        final Date d = model.getDateLastEpisode();
        String lastUpdateText = "";
        // PodcastView channels and channels without a last-episode date get no date line.
        if (d == null || model.getChannelType() == PodcastNavigationViewType.PodcastView) {
            return lastUpdateText;
        }

        // whole years elapsed since the last episode, measured from the epoch
        final Calendar channelCalendar = platform.getCalendar();
        // For example, about 400 days elapsed lands in 1971 and gives 1, about 800 days gives 2,
        // and anything under a year gives 0 and so no text.
        channelCalendar.setTime(new Date(platform.getSystemTime()-d.getTime()));
        final int year = channelCalendar.get(Calendar.YEAR) - 1970;


        if (year == 1) {
            lastUpdateText = "\n" + languageResource.messageForKey(LanguageKeys.lastUpdate, String.valueOf(year));
        } else if (year > 1) {
            // Two or more years reuse the same message with an s appended, so for 2 the text is
            // the message for 2 followed by s.
            lastUpdateText = "\n" + languageResource.messageForKey(LanguageKeys.lastUpdate, String.valueOf(year)) + "s";
        }

        return lastUpdateText;
    }
}
