/*
 * Downloads search-result cover images one at a time on a single background thread and swaps each
 * into its result row. The row's first child must be the placeholder image. The update on the
 * JavaFX thread removes that first child and inserts an ImageView of the downloaded image,
 * requested with size 100, in its place.
 */
package de.melrorex.podcast.search;

import de.melrorex.images.PixelImageLoader;
import de.melrorex.podcast.search.itunes.ITunesItem;
import de.melrorex.ui.concurrent.JavaFXUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

final class ITunesImageDownloadPool {

	private ExecutorService imageDownloadPool = Executors.newFixedThreadPool(1);

	void add(final ITunesItem item, final HBox itemView) {
		imageDownloadPool.execute(new Runnable() {

			@Override
			public void run() {
				final Image image = new PixelImageLoader().download(item.getImageUrl(), 100).image();
				JavaFXUtil.runLater(new Runnable() {

					@Override
					public void run() {
						itemView.getChildren().removeFirst();
						itemView.getChildren().addFirst(new ImageView(image));
					}
				});
			}
		});
	}

}
