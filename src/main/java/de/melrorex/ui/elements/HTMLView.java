/*
 * Shows an HTML page in a WebView, built from a template resource that is filled in with
 * MessageFormat. Argument 0 is always the bundled stylesheet wrapped in a style tag, and the
 * caller's values follow as 1, 2 and so on. After each successful load, every anchor's href is
 * moved into an "extern_link" attribute and replaced by "#". A click listener then opens the moved
 * address in the system browser instead of navigating the view. The element-id helpers edit or
 * read the currently loaded document and do nothing, or return null, while there is no document.
 */
package de.melrorex.ui.elements;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.resource.language.LanguageKeys;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Worker;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public final class HTMLView extends BorderPane {

    private static final Logger LOG = Logger.getLogger(HTMLView.class.getName());

    private String template;

    private WebView browser;

    private String cssStyle;

    public HTMLView(String source) {
        init(source);
    }

    /**
     * Each call rebuilds the whole page from the template. With a template holding {1},
     * setContent("Hi") puts the style block at {0} and "Hi" at {1}. MessageFormat treats single
     * quotes in the template as quoting, so literal quotes in the resource have to be doubled.
     */
    public void setContent(String... values) {
        List<String> params = new ArrayList<>();
        params.add(cssStyle);
        for (String v : values) {
            params.add(v);
        }

        String content = MessageFormat.format(template, params.toArray());

        browser.getEngine().loadContent(content);
    }

    /**
     * Replaces only the template, and the page on screen stays until the next setContent.
     * createTemplate assigns the field only after a complete read, so a failed read is logged and
     * the previous template stays.
     */
    public void setTemplate(String source) {
        try {
            createTemplate(source);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * A missing resource makes getResourceAsStream return null, and the reader then throws. The
     * catch below logs it, and the rest of this method, including creating the WebView, is
     * skipped.
     */
    public void init(String source) {
        try {
            createTemplate(source);
            createCSSStyle();

            browser = new WebView();
            // The state listener runs for every load, including each setContent, so every new
            // document gets its links rewritten.
            browser.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {

                if (newValue == Worker.State.SUCCEEDED) {

                    EventListener listener = new EventListener() {
                        @Override
                        public void handleEvent(Event ev) {
                            // An anchor without href ends up with an empty "extern_link", so
                            // clicking it does nothing. The anchor is the current target, also
                            // when the click lands on an element inside it.
                            String url = ((Element) ev.getCurrentTarget()).getAttribute("extern_link");
                            if (url == null || url.length() == 0) {
                                return;
                            }

                            Desktop desktop = Desktop.getDesktop();
                            try {
                                // new URI throws for a malformed address, and that lands in the
                                // same error dialog as a failure of the system browser call.
                                desktop.browse(new URI(url));
                            } catch (Exception e1) {
                                new ErrorDialog().show(LanguageKeys.errorMessageExecuteBrowser, e1, url);
                            }
                        }
                    };

                    Document doc = browser.getEngine().getDocument();
                    NodeList links = doc.getElementsByTagName("a");
                    for (int i = 0; i < links.getLength(); i++) {
                        Element e = (Element) links.item(i);
                        ((EventTarget) e).addEventListener("click", listener, false);
                        final String link = e.getAttribute("href");
                        e.setAttribute("extern_link", link);
                        // Setting href to "#" keeps the anchor styled as a link but stops the
                        // WebView from leaving the generated page.
                        e.setAttribute("href", "#");
                    }
                }

            });
            setCenter(browser);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    /**
     * Reads the stylesheet line by line, so every line ending becomes "\n" and a final newline is
     * always added.
     */
    private void createCSSStyle() throws IOException {
        StringBuffer buffer = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/de/melrorex/html/style.css")))) {
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        }
        cssStyle =  "<style>" + buffer.toString() + "</style>";
    }


    private void createTemplate(String source) throws IOException {
        StringBuffer buffer = new StringBuffer();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(source)))) {
            String line;
            while ((line = in.readLine()) != null) {
                buffer.append(line).append("\n");
            }
        }
        template = buffer.toString();
    }

    /**
     * Works on the document that is loaded now, so the change is lost when setContent loads a new
     * page. Calls made before a load finishes may find no element.
     */
    public void setTextByElementId(String id, String text) {
        Document doc = browser.getEngine().getDocument();
        if (doc != null) {
            Element element = doc.getElementById(id);
            if (element != null) {
                element.setTextContent(text);
            }
        }
    }

    public void setAttributeByElementId(String id, String attribute, String value) {
        Document doc = browser.getEngine().getDocument();
        if (doc != null) {
            Element element = doc.getElementById(id);
            if (element != null) {
                element.setAttribute(attribute, value);
            }
        }
    }

    public String getAttributeByElementId(String id, String attribute) {
        Document doc = browser.getEngine().getDocument();
        if (doc != null) {
            Element element = doc.getElementById(id);
            if (element != null) {
                return element.getAttribute(attribute);
            }
        }
        return null;
    }
}
