/*
 * Holds the display state of one progress entry: an image (RSS by default), a title kept in a
 * JavaFX StringProperty so views can bind to it, the optional domain model it works on, an
 * in-progress flag, and an error key with its exception. Identity comes from the model when either
 * side has one and from the title otherwise, and hashCode follows the same rule. Image, title and
 * progress setters are package-private, while the error fields can be set from any package.
 */
package de.melrorex.podcast.progress;

import de.melrorex.images.model.ImageIconModel;
import de.melrorex.podcast.model.Model;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.images.DefaultImages;
import de.melrorex.resource.language.LanguageKeys;

import java.util.Objects;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public final class ProgressModel<T extends Model> implements Comparable<T> {

	private ImageIconModel image = new ImageIconModel(DefaultImages.RSS);
	private final StringProperty title = new SimpleStringProperty();
	private T model;
	private boolean inProgress = false;

	private LanguageKeys errorMessage;
	private Exception errorMessageDetails;

	ProgressModel() {}

	/**
	 * Changes the icon of the RSS image model created by the field initializer instead of
	 * replacing that model.
	 */
	ProgressModel(final DefaultIcons icon) {
		image.setImageIcon(icon);
	}

	ProgressModel(T model) {
		this.model = model;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public ImageIconModel getImage() {
		return image;
	}

	void setImage(ImageIconModel image) {
		this.image = image;
	}

	public String getTitle() {
		return title.getValue();
	}

	void setTitle(String title) {
		this.title.setValue(title);
	}

	StringProperty getTitleProperty() {
		return title;
	}

	public T getModel() {
		return model;
	}

	public void setErrorMessage(LanguageKeys errorMessage) {
		this.errorMessage = errorMessage;
	}

	public LanguageKeys getErrorMessage() {
		return this.errorMessage;
	}

	public void setErrorMessageDetails(Exception errorMessageDetails) {
		this.errorMessageDetails = errorMessageDetails;
	}

	public Exception getErrorMessageDetails() {
		return this.errorMessageDetails;
	}

	@Override
	public int hashCode() {
		// Follows equals: the model, or the title when there is no model.
		if (model != null)
			return model.hashCode();
		return Objects.hashCode(getTitle());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		if (obj instanceof ProgressModel pm) {
			final Model otherModel = pm.getModel();
			// Once at least one side has a model, only the models decide, and a model on just one
			// side makes the two unequal.
			if (otherModel != null || getModel() != null) {
				if (otherModel == null && (getModel() != null)) {
					return false;
				}
				if (otherModel != null && (getModel() == null)) {
					return false;
				}
				return otherModel.equals(getModel());
			} else {
				// With no model on either side the titles decide, and a null title on either side
				// makes two distinct instances unequal.
				if (pm.getTitle() != null && getTitle() != null) {
					return pm.getTitle().equals(getTitle());
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public int compareTo(final T model) {
		if(model == null) {
			return 1;
		}
		// An entry in progress ranks first without looking at titles. Otherwise titles compare in
		// String order: a null title on the other model ranks this entry first, and a null own
		// title ranks it last. For example, "Alpha" against "Beta" gives a negative result.
		if(this.inProgress) {
			return -1;
		}
		final String title = model.getTitle();
		if(title == null) {
			return -1;
		}
		if(this.getTitle() == null) {
			return 1;
		}
		return this.getTitle().compareTo(title);
	}

}
