/*
 * Holds the sidebar's shared state: the selected channel, the filter text and the new-episodes
 * view model. init gives that view its image and localized title, and it adds a listener that
 * starts a SelectChannelService with the item state of each newly selected channel. The selection
 * and filter properties are package-private, so only this package binds to them directly; other
 * code goes through the setter and clearFilter.
 */
package de.melrorex.podcast.channel.navigation;

import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.channel.ui.SelectChannelService;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

@Singleton
public final class PodcastChannelNavigationModel {

    @Inject
    private LanguageResource languageResource;

    @Inject
    private ImageModelFactory imageModelFactory;

    private final ObjectProperty<PodcastChannelModel> selectedChannel = new SimpleObjectProperty<>();

    private final PodcastChannelViewModel newPodcastView = new PodcastChannelViewModel();

    /**
     * No initial value is given here, so it holds null until something sets it.
     */
    private final StringProperty podcastFilterString = new SimpleStringProperty();

    private PodcastChannelNavigationModel() {
    }

    @Initialization
    public void init(){
        // Fires only when the selection changes, so setting the same model again starts no
        // service.
        selectedChannel.addListener((observable, oldValue, newValue) -> new SelectChannelService(newValue.getChannelItemState()).start());
        // Needs the injected factory and language resource, so it must run after injection.
        newPodcastView.setImage(imageModelFactory.create(DefaultImages.New_Episodes));
        newPodcastView.setTitle(languageResource.messageForKey(LanguageKeys.newPodcastEpisodeView));
    }

    public PodcastChannelViewModel getNewPodcastView(){
        return newPodcastView;
    }

    public void setSelectedChannel(PodcastChannelModel model){
        selectedChannel.set(model);
    }

    public PodcastChannelModel getSelectedChannel(){
        return selectedChannel.get();
    }

    ObjectProperty<PodcastChannelModel> selectedChannelProperty(){
        return selectedChannel;
    }

    StringProperty podcastFilterProperty() {
        return podcastFilterString;
    }

    public void clearFilter() {
        // Sets the empty string, which the bound text field shows and the sidebar filter treats as
        // matching every channel.
        this.podcastFilterString.set("");
    }
}
