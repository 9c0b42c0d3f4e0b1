package de.melrorex.podcast.progress;

import de.melrorex.podcast.model.Model;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <code>ProgressExecutor</code> controls one ExecutionService for each
 * progress action. Also this Class takes control of UI Lock objects for
 * delayed UI updates.<br />
 * <br />
 * <b>Important :</b><br />
 * To keep UI flow save, every execute method need to have a UI Update in an
 * continuous block,
 * 
 * <code>
 *  try {
 *   lock();
 *   // Do UI related Process
 *  } finally {
 *   unlock();
 * }
 * </code>
 */
final class ProgressExecutor {

	private static final Logger LOG = Logger.getLogger(ProgressExecutor.class.getName());

	/**
	 * One single-thread executor per action, so tasks of one action run one at a time in the order
	 * they were submitted. Different actions run in parallel.
	 */
	private final HashMap<ProgressAction, ExecutorService> executors = new HashMap<>();
	@Inject(safety = false)
	private ReentrantLock uiLocker;

	/**
	 * Creates a new {@code ProgressExecutor} Object with a single thread
	 * ExecutorService for every {@link ProgressAction}.
	 */
	ProgressExecutor() {
		// Injection runs first so uiLocker is set before any task can use it.
		Container.inject(this);
		for( ProgressAction action : ProgressAction.values()) {
			this.executors.put(action, Executors.newSingleThreadExecutor());
		}
	}

	/**
	 * Kills all Threads directly. Don't use in normal execution. Could be use to
	 * execute in shutdown hook.
	 * 
	 */
	void shutdownNow() {
		// Interrupts running tasks and drops queued ones.
		executors.forEach((action, executor) -> executor.shutdownNow());
	}

	/**
	 * Executes the prepared task and calls the finish listeners afterwards.
	 * 
	 * If preparing the task throws an exception, the exception is passed to the
	 * handler and the finish listeners are called directly.
	 */
	void execute(AbstractProgressHandler<? extends Model> progressHandler) {
		ExecutorService executor = this.executors.get(progressHandler.getActionType());
		
		if( executor == null ) {
			LOG.log(Level.WARNING , "Fatal Error, cant find ExecutorService for \"" + progressHandler.getActionType().name() + "\" Action.");
			return;
		}

		try {
			LOG.info("Add to ExecutionService : " + progressHandler.getClass() + " / " + progressHandler.getProgressModel().getTitle());
			// Preparation runs on the caller's thread. Only the returned task runs on the
			// executor.
			final ApplicationTask task = progressHandler.prepareProgress();
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					// The finish listeners run on the worker thread only after start returns, and
					// they hold uiLocker. A handler with nothing to do gives no task.
					if (task != null) {
						task.start();
					}

					// Needed to update view Models and handle UI dependencies
					try {
						ProgressExecutor.this.uiLocker.lock();
						progressHandler.executeFinishListener();
					} finally {
						ProgressExecutor.this.uiLocker.unlock();
					}
				}
						
			});
		} catch (Exception e) {
			// Stored before the listeners run, so a listener can see the failure.
			// EpisodeDownloadHandler.handleReady checks it to pick the error path.
			progressHandler.setException(e);
			
			// Call after Exception, so we can handle this structure by using specials from 
			// UI after execute(), called unsynchronized on UI Thread
			progressHandler.executeFinishListener();
		}
	}
}
