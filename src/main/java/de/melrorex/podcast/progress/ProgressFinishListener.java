package de.melrorex.podcast.progress;

import de.melrorex.podcast.model.Model;

/**
 * Runs when a handler's task has ended or its preparation failed, as ProgressExecutor calls it.
 */
public interface ProgressFinishListener {

	/**
	 * If an Element in the Progress Bar is ready, this Action will be called.
	 *
	 * @param handler
	 */
	public void ready(AbstractProgressHandler<? extends Model> handler);
}
