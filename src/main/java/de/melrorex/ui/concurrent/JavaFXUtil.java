package de.melrorex.ui.concurrent;

import javafx.application.Platform;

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
}
