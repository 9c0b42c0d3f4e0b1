package de.melrorex.ui.concurrent;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.Node;

public final class JavaFXUtil {

    private JavaFXUtil() {
    }

    private static boolean isJavaFXThread() {
        return Thread.currentThread().getName().equals("JavaFX Application Thread");
    }

    public static void runLater(Runnable runnable) {
        Platform.runLater(runnable);
    }

    /**
     * Runs the runnable at once when the current thread is the JavaFX thread (matched by thread
     * name); otherwise queues it for that thread.
     */
    public static void optionalRunLater(Runnable runnable) {
        if (isJavaFXThread()) {
            runnable.run();
        } else {
            runLater(runnable);
        }
    }

    /**
     * The node keeps the listener, and the observed value only a weak reference to it, so a node
     * that is dropped is not kept alive by a longer-living model.
     */
    public static <T> ChangeListener<T> weakListener(Node owner, ChangeListener<T> listener) {
        owner.getProperties().put(listener, listener);
        return new WeakChangeListener<>(listener);
    }
}
