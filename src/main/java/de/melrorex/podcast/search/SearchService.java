/*
 * Runs the iTunes podcast search off the JavaFX thread and hands the result to the search pane.
 * The task returns null for queries under three characters or on any exception. The success and
 * failure callbacks forward to setResult or noResult.
 */
package de.melrorex.podcast.search;

import de.melrorex.podcast.search.itunes.ITunesClient;
import de.melrorex.podcast.search.itunes.ITunesItem;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

final class SearchService extends Service<ITunesItem[]> {

	private final static Logger LOG = Logger.getLogger(SearchService.class.getName());

	private final PodcastSearchPane gui;
	private String query;

	SearchService(final PodcastSearchPane gui) {
		this.gui = gui;
	}

	void setQuery(String query) {
		this.query = query;
	}

	@Override
	protected Task<ITunesItem[]> createTask() {
		return new Task<ITunesItem[]>() {

			@Override
			protected ITunesItem[] call() {
				try {
					// setQuery must be called before start. The base URL can be replaced through
					// the melrorex.search.url system property, and the trimmed query becomes the
					// term parameter.
					if (query.length() < 3) {
						return null;
					}
					// the encoder turns spaces into '+' and escapes '&', '=' and the like
					return new ITunesClient().get(
							System.getProperty("melrorex.search.url", "https://itunes.apple.com/search") + "?media=podcast&term="
									+ URLEncoder.encode(query.trim(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					// Errors are logged and turned into a null result, so the service still
					// succeeds and the pane shows no result.
					LOG.log(Level.INFO, e.getMessage(), e);
				}
				return null;
			}
		};
	}

	@Override
	protected void succeeded() {
		// Service callbacks run on the JavaFX thread, so the pane can update its nodes directly.
		gui.setResult(getValue());
		super.succeeded();
	}

	@Override
	protected void failed() {
		gui.noResult();
		super.failed();
	}

}
