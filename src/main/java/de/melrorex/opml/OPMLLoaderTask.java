/*
 * Reads an OPML file with a StAX stream reader and returns one Outline per usable outline element.
 * Each outline element's attributes are gathered into an Outline, and checkOutline keeps it only
 * if it has a type and a URL, is not already subscribed, and has the type json or rss; that check
 * also sets the feed type. The constructor injects the channel container, and setFile must be
 * called before call runs.
 */
package de.melrorex.opml;

import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.concurrent.Task;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public final class OPMLLoaderTask extends Task<List<Outline>>
{
    private static final Logger LOG = Logger.getLogger(OPMLLoaderTask.class.getName());

    @Inject
    private PodcastChannelContainer podcastChannelContainer;

    private Path opmlFile;

    /**
     * Injection happens here because the task is created with new in ImportOPMLService, not by the
     * container.
     */
    OPMLLoaderTask(){
        Container.inject(this);
    }


    public void setFile(Path file) {
        this.opmlFile = file;
    }

    @Override
    public List<Outline> call() throws Exception {
        List<Outline> feedList = new ArrayList<>();
        try (var fileReader = Files.newInputStream(opmlFile)) {
            // The XML declaration gives the encoding, UTF-8 without one.
            XMLInputFactory factory =  XMLInputFactory.newInstance();
            // imported files are untrusted, so external entities are not resolved
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader reader =  factory.createXMLStreamReader(fileReader);
            QName element;
            boolean searchElement = false;
            while(reader.hasNext()) {
                var event = reader.next();
                switch(event) {
                    case XMLStreamReader.START_ELEMENT:
                        element = reader.getName();
                        // Every outline start tag is checked on its own, so outlines nested inside
                        // category outlines are found too.
                        if(element.getLocalPart()!=null && element.getLocalPart().equals("outline")){
                            var count = reader.getAttributeCount();
                            // Here continue jumps to the next pass of the while loop, so an
                            // outline element with no attributes is skipped without building an
                            // Outline.
                            if(count==0){
                                continue;
                            }
                            var outline = new Outline();
                            for(var i=0;i<count;i++){
                                var attrName = reader.getAttributeLocalName(i);
                                switch (attrName) {
                                    // Either URL attribute fills the URL. If an element carries
                                    // both, the one later in attribute order is kept; the same
                                    // holds for title and text.
                                    case "xmlUrl":
                                    case "jsonUrl":{
                                        LOG.info("OPML Import found : " + reader.getAttributeValue(i));
                                        outline.setUrl(reader.getAttributeValue(i));
                                        break;
                                    }
                                    case "type": {
                                        outline.setType(reader.getAttributeValue(i));
                                        break;
                                    }
                                    case "title":
                                    case "text": {
                                        outline.setTitle(reader.getAttributeValue(i));
                                        break;
                                    }
                                    default:
                                        LOG.info("Import OPML: ignore Attribute - " + attrName);

                                }
                            }
                            // Outlines that fail the check are dropped without any error; the
                            // caller only sees fewer entries.
                            if(checkOutline(outline)){
                                feedList.add(outline);
                            }
                            break;
                        }
                        break;
                    case XMLStreamReader.END_ELEMENT:
                        if(!searchElement) break;
                        searchElement = false;
                        break;
                        default:
                            break;

                }
            }
        }
        return feedList;
    }

    /**
     * Returns false for unusable outlines, and as a side effect sets the feed type on those it
     * accepts.
     */
    private boolean checkOutline(Outline outline) {
        // For example, a folder outline with only a text attribute has neither type nor URL and is
        // rejected here.
        if(outline.getType()==null || outline.getUrl()==null){
            return  false;
        }
        // Only channels that are already subscribed are compared, ignoring case, so a URL
        // differing only in letter case from a subscribed feed is dropped. Two equal URLs within
        // the same file both pass.
        for(PodcastChannelModel channel:podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)){
            if(channel.getPodcastFeedUrl().equalsIgnoreCase(outline.getUrl())){
                return false;
            }
        }
        // The type match is case-sensitive: rss is accepted, but RSS reaches the default branch
        // and the outline is dropped.
        switch (outline.getType()) {
           case "json":
               outline.setFeedType(PodcastChannelFeedType.Audiothek);
               break;
           case "rss":
               outline.setFeedType(PodcastChannelFeedType.RSS);
               break;
           default:
               LOG.info("Import OPML: Unknown Feed Type - " + outline.getType() );
               return false;
        }
        return true;
    }

}
