/*
 * Imports podcast subscriptions from an OPML file. setFile must be called before the service
 * starts. createTask opens a progress dialog and returns an OPMLLoaderTask that reads the
 * outlines, and succeeded then loads each outline's feed, lets the user choose among alternative
 * feed URLs, and adds the channel. Each outline is counted as a success or a failure in that
 * dialog, which at the end shows a finish message and enables its button. The importDialog field
 * links the two steps, so succeeded relies on createTask having run first.
 */
package de.melrorex.opml;

import de.melrorex.dialog.InitialLoadFeedDataDialog;
import de.melrorex.http.feed.FeedURLConnector;
import de.melrorex.http.feed.PodcastFeedConfigFactory;
import de.melrorex.http.feed.PodcastFeedConnectionConfig;
import de.melrorex.podcast.channel.model.NewPodcastChannelHelper;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

@Singleton
public final class ImportOPMLService extends Service<List<Outline>> {
    private static final Logger LOG = Logger.getLogger(ImportOPMLService.class.getName());

    @Inject
    private ApplicationSettings settings;

    private Path opmlFile;

    private InitialLoadFeedDataDialog importDialog;

    /**
     * Created once in the constructor and reused for every import run of this singleton.
     */
    private final NewPodcastChannelHelper channelHelper ;

    private ImportOPMLService(){
        channelHelper=new NewPodcastChannelHelper();
    }

    public ImportOPMLService setFile(Path opmlFile) {
        this.opmlFile = opmlFile;
        return this;
    }
    protected Task<List<Outline>> createTask() {
        // A new dialog is made on each start, so the counters of an earlier import do not carry
        // over.
        importDialog = new InitialLoadFeedDataDialog(DefaultIcons.Import);
        var loader = new OPMLLoaderTask();
        loader.setFile(opmlFile);

       importDialog.show();
        return loader;
    }

    @Override
    protected void succeeded() {
       for(var outline: getValue()){
          try{
              var m = getPodcastChannelModel(outline);
              if(!m.getAlternatives().isEmpty()){
                  // The dialog returns the chosen URL. If it differs from the parsed one, the
                  // outline is redirected and the feed is loaded and parsed a second time, so the
                  // added model describes the chosen URL.
                  var result = importDialog.selectAlternative(m);
                  if(!result.equals(m.getPodcastFeedUrl())){
                      outline.setUrl(result);
                      m = getPodcastChannelModel(outline);
                  }
              }
                 channelHelper.addPodcastFeed(m,false);
                 importDialog.addSuccess();
             }catch(Exception e){
                 channelHelper.addErrorMessage(e,outline.getUrl(),importDialog);

                 importDialog.addFail();
             }
       }
       importDialog.showFinishMessage();
       importDialog.enableButton();
    }

    /**
     * Builds a throwaway model that holds only the URL and feed type, so the config factory can
     * choose a parser. The feed is then parsed over a FeedURLConnector into a new model.
     */
    private PodcastChannelModel getPodcastChannelModel(Outline outline) throws Exception {
        LOG.info("Import " + outline.getUrl());
        var dummy = new PodcastChannelModel();
        dummy.setPodcastFeedUrl(outline.getUrl());
        dummy.setFeedType(outline.getFeedType());
        var config = new PodcastFeedConfigFactory().getConfig(dummy);
        var m = config.getPodcastChannelParser(false).parse(new FeedURLConnector(dummy,config));
        // A feed that does not load, or is no feed, is reported through the model's error message.
        if (m.hasErrorMessage()) {
            throw new IOException(m.errorProperty().get());
        }
        // An id is drawn from the settings only after a clean parse, so a failed outline uses up
        // no id.
        m.setId(settings.nextPodcastChannelIdCount());
        return m;
    }

}
