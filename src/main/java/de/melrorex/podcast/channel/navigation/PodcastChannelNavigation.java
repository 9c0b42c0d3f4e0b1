/*
 * Builds the channel sidebar: a filter row, a fixed entry for the new-episodes view, and a
 * scrolling list with one item per channel. podcastChannelItems holds every item created, while
 * the VBox in the scroller holds only those currently shown; container additions and removals
 * update both. Each filter change rebuilds the visible list from podcastChannelItems and keeps
 * selected items visible. A removed channel fades out before its item leaves both lists, and the
 * new-episodes view is set to selected at the end of init and after each removal.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.model.UIState;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Component;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.elements.UIButton;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

@Component(makeAutoInstance = true)
public final class PodcastChannelNavigation extends VBox {

    @Inject
    private PodcastChannelContainer podcastChannelContainer;

    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;

    @Inject
    private LanguageResource languageResource;

    private PodcastChannelNavigation() {
    }

    @Initialization
    public void init() {

        // Holds every channel item, whether or not it is visible; the filter rebuilds the visible
        // list from it.
        ObservableList<PodcastChannelItem> podcastChannelItems = FXCollections.observableList(new ArrayList<>());

        VBox podcastViewList = new VBox();

        ScrollPane sideBarScroller = new ScrollPane(podcastViewList);

        sideBarScroller.setFitToWidth(true);

        sideBarScroller.setFitToHeight(true);

        PodcastChannelModel newEpisodeView = podcastChannelNavigationModel.getNewPodcastView();

        // Registered before the container listener below is attached, so this add creates no item
        // in the scrolling list; the view's item is placed above the scroller instead.
        podcastChannelContainer.add(false, newEpisodeView);

        PodcastChannelItem newEpisodeItems = new PodcastChannelItem(newEpisodeView);

        // Items are built for the channels the container returns for the Podcast view type.
        for (PodcastChannelModel channel : podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)) {
            PodcastChannelItem pci = new PodcastChannelItem(channel);
            podcastChannelItems.add(pci);
            podcastViewList.getChildren().add(pci);
        }


        TextField filterTextField = new TextField();

        filterTextField.setPromptText(languageResource.messageForKey(LanguageKeys.filterPodcastChannels));

        filterTextField.prefWidthProperty().bind(this.widthProperty());

        // With this binding, typing updates the model property, which fires the listener below,
        // and clearFilter on the model also clears the field.
        filterTextField.textProperty().bindBidirectional(podcastChannelNavigationModel.podcastFilterProperty());

        podcastChannelNavigationModel.podcastFilterProperty().addListener(new ChangeListener<>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String current, String next) {
                // Matching is a case-insensitive substring test: a filter of "Tech" keeps a title
                // "My Tech Show", and an empty filter keeps every item, since indexOf("") is 0.
                String value = next.toLowerCase();
                podcastViewList.getChildren().clear();
                for (PodcastChannelItem channel : podcastChannelItems) {
                    // A selected channel stays visible whatever the filter.
                    if (channel.getPodcastChannel().getChannelItemState().isSelected()) {
                        podcastViewList.getChildren().add(channel);
                        continue;
                    }
                    PodcastChannelModel model = channel.getPodcastChannel();
                    if (model.getTitle().toLowerCase().indexOf(value) != -1) {
                        podcastViewList.getChildren().add(channel);
                        continue;
                    }
                    // The USB path is matched as a fallback, and only when it is set.
                    if (model.getUsbPath() != null && model.getUsbPath().toLowerCase().indexOf(value) != -1) {
                        podcastViewList.getChildren().add(channel);
                    }
                }
            }
        });

        UIButton clearFilterButton = new UIButton(DefaultIcons.close);

        // Clearing the text goes through the binding, so the filter listener rebuilds the list
        // with every item shown.
        clearFilterButton.setOnAction(e -> filterTextField.setText(""));

        HBox filterWrapper = new HBox();
        filterWrapper.setAlignment(Pos.CENTER);
        filterWrapper.getChildren().addAll(filterTextField, clearFilterButton);

        podcastChannelContainer.addListener(new ListChangeListener<>() {
            @Override
            public void onChanged(Change<? extends PodcastChannelModel> c) {

                // Every sub-change is handled; a replaced channel is both added and removed.
                while (c.next()) {

                    // New channels are appended to the end of both lists, whether or not they
                    // match the current filter.
                    if (c.wasAdded()) {
                        for (PodcastChannelModel model : c.getAddedSubList()) {
                            PodcastChannelItem item = new PodcastChannelItem(model);
                            podcastChannelItems.add(item);
                            podcastViewList.getChildren().add(item);
                        }
                    }

                    if (c.wasRemoved()) {
                        for (PodcastChannelModel model : c.getRemoved()) {
                            // Matches by equals; only the first matching item is faded and
                            // removed.
                            List<PodcastChannelItem> found = podcastChannelItems.stream().filter(pci -> pci.getPodcastChannel().equals(model)).toList();
                            if (found.isEmpty()) {
                                continue;
                            }
                            PodcastChannelItem removeItem = found.getFirst();
                            // The item stays in both lists during the 300 ms fade and is removed
                            // from both when the fade finishes.
                            FadeTransition fade = new FadeTransition(Duration.millis(300), removeItem);
                            fade.setFromValue(1);
                            fade.setToValue(0);
                            fade.setOnFinished(event -> {
                                podcastChannelItems.remove(removeItem);
                                podcastViewList.getChildren().remove(removeItem);
                            });
                            fade.play();
                        }
                        // Runs once per sub-change that removed channels, resetting the
                        // new-episodes view to selected.
                        newEpisodeView.getChannelItemState().setState(UIState.SELECT);
                    }
                }


            }
        });

        // Sets the layout order: filter row on top, then the new-episodes entry, then the
        // scrolling channel list.
        this.getChildren().addAll(filterWrapper, newEpisodeItems, sideBarScroller);

        newEpisodeView.getChannelItemState().setState(UIState.SELECT);

    }


}
