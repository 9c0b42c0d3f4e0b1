/*
 * Downloads a model's picture into the image model's local location as a progress task and
 * refreshes that image's UI when it finishes. Progress values are dropped by the empty
 * setProgressState.
 */
package de.melrorex.podcast.progress;

import de.melrorex.http.HttpFileLoader;
import de.melrorex.images.model.ImageModel;
import de.melrorex.podcast.model.Model;

import java.net.URI;
import java.nio.file.FileSystems;

final class ImageDownloadHandler extends AbstractProgressHandler<Model> {

	private boolean cancel = false;
	private final ImageModel imageModel;
	
	ImageDownloadHandler(Model targetModel, ImageModel imageModel) {
		super(new ProgressModel<Model>(targetModel), ProgressAction.imageDownload );
		this.imageModel = imageModel;
		this.addFinishListener(listener -> {
			imageModel.refreshUI();
		});
	}

	@Override
	public boolean isCancelled() {
		return cancel;
	}

	@Override
	public void setProgressState(double value) {
	}

	@Override
	void handleCancel() {
		cancel = true;

	}

	@Override
	public ApplicationTask prepareProgress() throws Exception {
		// A null or empty image URL yields no task; ProgressExecutor then skips the download but
		// still runs the finish listener, so refreshUI is called anyway.
		if( model.getModel().getImageURL() == null || model.getModel().getImageURL().length() == 0 ) {
			return null;
		}
		
		HttpFileLoader fileLoader = new HttpFileLoader();
		fileLoader.setTargetFile(FileSystems.getDefault().getPath(imageModel.getLocation()));
		fileLoader.setUrl(new URI(model.getModel().getImageURL()).toURL() );
		fileLoader.setDownloadHandler(this);
		return fileLoader;
	}
}
