/*
 * Base for background jobs shown in a progress list. Each handler wraps a ProgressModel, a
 * ProgressAction and an observable progress value that subclasses update as work advances.
 * Subclasses provide the work through prepareProgress, which returns an ApplicationTask, and
 * provide cancellation through handleCancel and isCancelled. Finish listeners are collected in the
 * order added and run together by executeFinishListener. Equality and hash code depend only on the
 * class and the wrapped progress model, and sorting puts running jobs first and then orders by
 * title.
 */
package de.melrorex.podcast.progress;

import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.podcast.model.Model;
import de.melrorex.singleton.Container;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;

public abstract class AbstractProgressHandler<T extends Model> implements Comparable<AbstractProgressHandler<T>> {

    private static final Logger                 LOG          = Logger.getLogger(AbstractProgressHandler.class.getName());

    protected final ProgressModel<T>            model;

    /**
     * Kept as a DoubleProperty so listeners see each update made through setProgressState.
     */
    private final DoubleProperty                progressState  = new SimpleDoubleProperty();
    protected final ProgressAction              actionType;

    /**
     * Listeners run in the order they were added; adding the same listener twice makes it run
     * twice.
     */
    private final List<ProgressFinishListener>  finishListener = new ArrayList<>();

    AbstractProgressHandler(
            final ProgressModel<T> model,
            final ProgressAction actionType
    ) {
        this.model = model;
        this.actionType = actionType;
        Container.inject(this);
    }

    abstract void handleCancel();

    public abstract boolean isCancelled();

    // -----------------------------------------------------------------
    // Progress handler
    // -----------------------------------------------------------------
    public void setProgressState(
            final double value
    ) {
        progressState.set(value);
    }

    DoubleProperty getProgressState() {
        return progressState;
    }

    // -----------------------------------------------------------------
    // getter/setter
    // -----------------------------------------------------------------
    public ProgressModel<T> getProgressModel() {
        return model;
    }

    /**
     * Only logs the exception at INFO with its message; it neither stores the exception in the
     * progress model nor changes the cancel state.
     */
    public void setException(final Exception e) {
        LOG.log(Level.INFO, e.getMessage(), e);
    }

    // -----------------------------------------------------------------
    // actions
    // -----------------------------------------------------------------
    abstract ApplicationTask prepareProgress() throws Exception;

    /**
     * Returns false for any wrapped model that is not a PodcastEpisodeModel, including null, since
     * instanceof is false for null.
     */
    boolean canCancel() {
        return model.getModel() instanceof PodcastEpisodeModel;
    }

    void addFinishListener(
            final ProgressFinishListener listener
    ) {
        finishListener.add(listener);
    }

    /**
     * All listeners are passed to JavaFXUtil.optionalRunLater as one Runnable, so they run in one
     * batch, each receiving this handler.
     */
    void executeFinishListener() {
        JavaFXUtil.optionalRunLater(
                new Runnable() {
                    @Override
                    public void run() {
                        finishListener.forEach(
                                l -> l.ready(AbstractProgressHandler.this)
                        );
                    }
                });
    }

    // -----------------------------------------------------------------
    // getter/setter
    // -----------------------------------------------------------------
    public ProgressAction getActionType() {
        return actionType;
    }

    // -----------------------------------------------------------------
    // hashcode, equals
    // -----------------------------------------------------------------
    @Override
    public int hashCode() {
        // Uses only the model, which matches equals: handlers of the same class wrapping equal
        // models are equal even if their actions differ.
        return Objects.hash(model);
    }

    @Override
    public boolean equals(
            Object obj
    ) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so an EpisodeConvertHandler never equals an
        // EpisodeClearMP3Handler, even for the same model.
        if (getClass() != obj.getClass()) {
            return false;
        }
        AbstractProgressHandler other = (AbstractProgressHandler) obj;
        return Objects.equals(model, other.model);
    }

    // -----------------------------------------------------------------
    // compare
    // -----------------------------------------------------------------
    @Override
    public int compareTo(
            final AbstractProgressHandler<T> handler
    ) {
        if (handler == null) {
            return 1;
        }
        // Order: a null argument sorts last, then a handler in progress sorts first. Next, a null
        // title on the other sorts this one first and a null own title sorts it last. Otherwise
        // titles compare naturally, also between two handlers in progress.
        if (getProgressModel().isInProgress() != handler.getProgressModel().isInProgress()) {
            return getProgressModel().isInProgress() ? -1 : 1;
        }

        String title = handler.getProgressModel().getTitle();
        if (title == null) {
            return getProgressModel().getTitle() == null ? 0 : -1;
        }

        if (getProgressModel().getTitle() == null) {
            return 1;
        }

        // Example: idle handlers titled "Alpha" and "Beta" give a negative result, so Alpha sorts
        // first; the comparison is case-sensitive, so "beta" sorts after "Zeta".
        return getProgressModel().getTitle().compareTo(title);
    }

}
