/*
 * Shows modal error alerts whose header is a localized message and whose expandable area holds the
 * exception's stack trace. The constructor fills the injected fields through Container.inject.
 * Every public entry point resolves a language key or the ErrorContainer text and ends in the
 * private show, which logs, builds the alert and blocks in showAndWait. The varargs show hands its
 * work to JavaFXUtil.optionalRunLater and holds an injected lock around it.
 */
package de.melrorex.dialog;

import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.platform.OSPlatform;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;
import de.melrorex.ui.elements.UILabel;
import de.melrorex.ui.style.Styles;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

public final class ErrorDialog {
    private static final Logger LOG = Logger.getLogger(ErrorDialog.class.getName());

    @Inject
    private ErrorContainer errorContainer;

    @Inject
    private OSPlatform osPlatform;

    @Inject
    private Styles styles;

    @Inject
    private LanguageResource languageResource;

    /**
     * Must run before any show call, because the injected fields stay null until Container.inject
     * fills them.
     */
    public ErrorDialog() {
        Container.inject(this);
    }

    private void show(String message, Throwable exception) {
        LOG.log(Level.INFO, message, exception);
        final Alert alert = new Alert(Alert.AlertType.ERROR);
        styles.setStyle(alert.getDialogPane());
        styles.setWindowIcon(alert.getDialogPane(), DefaultIcons.Error);

        alert.setTitle(languageResource.messageForKey(LanguageKeys.exceptionDialog));
        alert.setHeaderText(message);

        // add the Stacktrace
        String exceptionText = "No Details";
        // Without an exception the content text stays unset, and the expandable area shows the
        // placeholder text instead of a trace.
        if (exception != null) {
            alert.setContentText(exception.getMessage());
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);
            exceptionText = sw.toString();
        }

        UILabel label = new UILabel(LanguageKeys.exceptionStack);

        final TextArea textArea = new TextArea(exceptionText);
        textArea.setEditable(false);
        textArea.setWrapText(true);

        // Unbounded maximum sizes plus ALWAYS grow let the text area fill the expanded pane when
        // the dialog is resized.
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        GridPane.setVgrow(textArea, Priority.ALWAYS);
        GridPane.setHgrow(textArea, Priority.ALWAYS);

        final GridPane expContent = new GridPane();
        expContent.setMaxWidth(Double.MAX_VALUE);
        expContent.add(label, 0, 0);
        expContent.add(textArea, 0, 1);

        alert.getDialogPane().setExpandableContent(expContent);
        osPlatform.setDarkMode(alert);
        // Blocks until the user closes the alert, so callers continue only after that.
        alert.showAndWait();
    }

    public void showErrorContainer() {
        // The header lists every collected error, one per line. Clearing comes after show returns,
        // so the errors stay collected while the dialog is open.
        show(errorContainer.toString(), null);
        errorContainer.clear();
    }

    public void show(LanguageKeys key, Throwable exception) {
        this.show(languageResource.messageForKey(key), exception);
    }

    @Inject(safety = false)
    private ReentrantLock lock;

    /**
     * The parameters fill placeholders in the localized message. The lock is held through the
     * blocking showAndWait, so calls that share that lock show their dialogs one after another.
     */
    public void show(final LanguageKeys key, final Exception exception, final Object... parameters) {
        JavaFXUtil.optionalRunLater(new Runnable() {
            @Override
            public void run() {
                try {
                    lock.lock();
                    show(languageResource.messageForKey(key, parameters), exception);
                } finally {
                    lock.unlock();
                }
            }
        });
    }

}
