/*
 * Writes every channel in the Podcast navigation view to an OPML 1.0 file. setFile names the
 * target. createTask builds a DOM in the background task and serializes it as indented UTF-8 into
 * that file, and then succeeded shows an information alert, or failed shows an error dialog. The
 * channels are read when the task runs, not when setFile is called.
 */
package de.melrorex.opml;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.ui.style.Styles;

import java.nio.file.Path;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Singleton
public final class OPMLExport extends Service<Void> {

    @Inject
    private PodcastChannelContainer podcastChannelContainer;

    @Inject
    private Styles styles;
    @Inject
    private IconFactory iconFactory;
    @Inject
    private LanguageResource languageResource;

    /**
     * Target of the export. It must be set before the service starts, or call fails on
     * file.toFile().
     */
    private Path file;

    private OPMLExport(){
        /*NOP*/
    }

    public OPMLExport setFile(Path file) {
        this.file = file;
        return this;
    }

    /**
     * Produces an opml root with version 1.0 and a head holding a fixed title. One outline per
     * channel is appended straight under the root, in the container's order, with no grouping.
     */
    private Document createDocument() throws ParserConfigurationException {
       DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
       DocumentBuilder  documentBuilder = documentBuilderFactory.newDocumentBuilder();
         Document result =  documentBuilder.newDocument();
         Element root = result.createElement("opml");
         root.setAttribute("version", "1.0");
         result.appendChild(root);
         Element head = result.createElement("head");
       Element  title = result.createElement("title");
         title.setTextContent("Melrorex - Podcast RSS and ARD Auidothek Subscriptions");
         head.appendChild(title);
         root.appendChild(head);
         for(PodcastChannelModel channel:podcastChannelContainer.getPodcastChannels(PodcastNavigationViewType.Podcast)){
            Element outline = result.createElement("outline");
             // Audiothek channels are written as type json with a jsonUrl attribute. Every other
             // feed type falls to the default and is written as type rss with xmlUrl. These are
             // the pairs OPMLLoaderTask reads back and maps to a feed type.
             switch(channel.getFeedType()){
                 case Audiothek:
                     outline.setAttribute("type", "json");
                     outline.setAttribute("jsonUrl",channel.getPodcastFeedUrl());
                     break;
                 default:outline.setAttribute("type", "rss");
                     outline.setAttribute("xmlUrl",channel.getPodcastFeedUrl());
                     break;
             }
             // The title goes into both text and title. The loader accepts either one, so an
             // export re-imports with its title.
             outline.setAttribute("text",channel.getTitle());
             outline.setAttribute("title",channel.getTitle());
             // The loader does not read htmlUrl; it logs it as an ignored attribute.
             outline.setAttribute("htmlUrl",channel.getHomepage());

             root.appendChild(outline);
         }
        return result;
    }

    @Override
    protected Task<Void> createTask() {
        // call runs off the FX thread, so both building and writing the document happen in the
        // background.
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                Document doc = createDocument();
                DOMSource domSource = new DOMSource(doc);
                StreamResult streamResult = new StreamResult(file.toFile());

                TransformerFactory tf = TransformerFactory.newInstance();
                Transformer serializer = tf.newTransformer();
                serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                // Without INDENT set to yes, the transformer writes the whole document on a single
                // line.
                serializer.setOutputProperty(OutputKeys.INDENT, "yes");
                serializer.transform(domSource, streamResult);
                return null;
            }
        };
    }

    @Override
    protected void succeeded() {
        // showAndWait blocks until the user closes the alert.
        super.succeeded();
        var dialog = new Alert(Alert.AlertType.INFORMATION);
        styles.setStyle(dialog.getDialogPane());
        styles.setWindowIcon(dialog.getDialogPane(), DefaultIcons.Window);
        dialog.setTitle(languageResource.messageForKey(LanguageKeys.succesDialog));
        dialog.setHeaderText(languageResource.messageForKey(LanguageKeys.exportFinishMessage));
        dialog.setGraphic(iconFactory.create(DefaultIcons.Export,48));
        dialog.showAndWait();
    }

    @Override
    protected void failed() {
        super.failed();
        // getException holds what call threw, such as a parser configuration or transformer error.
        new ErrorDialog().show(LanguageKeys.errorMessageExportOPML,getException());
    }

}
