/*
 * Loads a podcast feed from a URL in the background and, when that works, adds it as a new
 * channel, using a dialog for progress and errors. The caller sets the URL, and optionally the
 * alternative flag, then starts or restarts the service. createTask opens a new dialog on each
 * run. The task resolves the feed configuration, parses the feed and assigns a channel id.
 * succeeded then decides what to do with the result. If the feed lists alternatives, the user may
 * choose another URL, and the service then runs once more with alternatives turned off.
 */
package de.melrorex.podcast.channel.ui;

import de.melrorex.dialog.InitialLoadFeedDataDialog;
import de.melrorex.http.feed.FeedURLConnector;
import de.melrorex.http.feed.PodcastFeedConfigFactory;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.podcast.channel.model.NewPodcastChannelHelper;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

@Singleton
public class AddPodcastChannelService extends Service<PodcastChannelModel> {

    private static final Logger LOG = Logger.getLogger(AddPodcastChannelService.class.getName());
    private String url;
    /**
     * Starts true so the first load may offer alternative feed URLs; the restart after a choice
     * sets it false so that run adds the chosen feed without asking again.
     */
    private boolean showAlternative = true;
    private InitialLoadFeedDataDialog dialog;

    @Inject
    private LanguageResource languageResource;

    private AddPodcastChannelService() {
        // Singleton
        Container.inject(this);
    }

    public AddPodcastChannelService setUrl(String url) {
        this.url = url;
        return this;
    }

    public AddPodcastChannelService setDialog(InitialLoadFeedDataDialog dialog) {
        this.dialog = dialog;
        return this;
    }

    public AddPodcastChannelService setShowAlternative(boolean showAlternative) {
        this.showAlternative = showAlternative;
        return this;
    }

    @Override
    protected Task<PodcastChannelModel> createTask() {
        // createTask runs on the JavaFX thread when the service starts or restarts. The dialog is
        // therefore built and shown here, and it replaces any dialog set before; both the task and
        // succeeded write to this field.
        dialog = new InitialLoadFeedDataDialog(DefaultIcons.AddPodcast);
        dialog.setContentText(url);
        dialog.show();

        return new Task<PodcastChannelModel>() {
            @Override
            protected PodcastChannelModel call() throws Exception {
                try {
                    // A throwaway model carries only the URL, so the config factory can inspect
                    // the feed and record any error on it.
                    PodcastChannelModel dummy = new PodcastChannelModel();
                    dummy.setPodcastFeedUrl(url);
                    PodcastFeedConnectionConfig config = new PodcastFeedConfigFactory().getConfig(dummy);
                    // A config error is shown as the factory wrote it, and null tells succeeded to
                    // only re-enable the dialog's button.
                    if (dummy.hasErrorMessage()) {
                        LOG.info(dummy.errorProperty().get());
                        dialog.addInformation(dummy.errorProperty().get());
                        return null;
                    }
                    PodcastChannelModel model = config.getPodcastChannelParser(false).parse(new FeedURLConnector(dummy, config));
                    // The id is taken before the error check, so a feed that parses but carries an
                    // error still takes a number from the settings counter.
                    model.setId(Container.get(ApplicationSettings.class).nextPodcastChannelIdCount());
                    if (model.hasErrorMessage()) {
                        LOG.info(model.errorProperty().get());
                        dialog.addInformation(languageResource.messageForKey(LanguageKeys.errorMessageLoadFeed, url));
                        return null;
                    }
                    return model;
                }
                catch (Exception e) {
                    // Any exception ends the same way as a model error: the exception is logged,
                    // the generic load message with the URL is shown, and the task returns null.
                    LOG.log(Level.INFO, e.getMessage(), e);
                    dialog.addInformation(languageResource.messageForKey(LanguageKeys.errorMessageLoadFeed, url));
                    return null;
                }
            }
        };
    }

    @Override
    protected void succeeded() {
        PodcastChannelModel model = getValue();

        // Null means the task has already put its error into the dialog, so the dialog stays open
        // with its button enabled.
        if (model == null) {
            dialog.enableButton();
            return;
        }

        if (!model.getAlternatives().isEmpty()) {
            if (showAlternative) {
                // Example: the feed at URL A lists alternatives and the user picks B, so the
                // dialog closes and the service restarts for B; if the user picks A, the code
                // falls through and adds the current model.
                String result = dialog.selectAlternative(model);
                if (!result.equals(model.getPodcastFeedUrl())) {
                    dialog.close();
                    model.setPodcastFeedUrl(result);
                    setUrl(model.getPodcastFeedUrl()).setShowAlternative(false).restart();
                    return;
                }
            }
        }

        try {
            new NewPodcastChannelHelper().addPodcastFeed(model, true);
        }
        catch (Exception e) {
            dialog.addInformation(languageResource.messageForKey(LanguageKeys.errorMessageLoadFeed, url));
        }

        // The dialog closes only when adding the feed left no messages; otherwise it stays open so
        // they can be read.
        if (!dialog.hasInformation()) {
            dialog.close();
        }

        dialog.enableButton();
    }
}
