/*
 * Keeps the running progress handlers and renders them in a ListView. add ignores handlers already
 * listed and switches the toolbar into progress mode; remove switches it back once the list is
 * empty; size counts the handlers of one action type. Each cell builds a row with the handler's
 * image, its bound title, an optional cancel icon and a percentage label that follows the
 * handler's progress state. The view exists only after the @Initialization method has run, so
 * every other method depends on that call coming first.
 */
package de.melrorex.podcast.progress;

import de.melrorex.images.elements.UIImageFactory;
import de.melrorex.podcast.model.Model;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconColors;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.singleton.Singleton;
import de.melrorex.toolbar.ApplicationToolbarModel;
import de.melrorex.ui.concurrent.JavaFXUtil;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;

import java.text.DecimalFormat;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * <code>ProgressList</code> holds all running actions.<br />
 * <br />
 */
@Singleton
public final class ProgressList {

	private ListView<AbstractProgressHandler<? extends Model>> listView;

	@Inject
	private ApplicationToolbarModel toolbarModel;
	@Inject
	private UIImageFactory imageComponentFactory;
	@Inject
	private IconFactory iconFactory;
	@Inject
	private Styles styles;

	@Initialization
	private void init() {
		this.listView = new ListView<>();
		// With no selection model, rows cannot be selected.
		this.listView.setSelectionModel(null);
		this.listView.setCellFactory(new ProgressListCellFactory());
	}

	void remove(AbstractProgressHandler<? extends Model> item) {
		this.listView.getItems().remove(item);

		if (this.listView.getItems().isEmpty()) {
			this.toolbarModel.setProgressMode(false);
		}
	}

	void add(AbstractProgressHandler<? extends Model> item) {
		// Duplicates are detected through contains, that is, by the handler's equals.
		if (this.listView.getItems().contains(item)) {
			return;
		}
		this.listView.getItems().add(item);
		this.toolbarModel.setProgressMode(true);
	}

	boolean contains(AbstractProgressHandler<? extends Model> handler) {
		return this.listView.getItems().contains(handler);
	}

	/**
	 * Counts the running handlers of the given action type.
	 */
	public int size(ProgressAction action) {
		// A filtered view over the live items is built on each call, and only its size is used.
		FilteredList<AbstractProgressHandler<? extends Model>> list = this.listView.getItems().filtered(new Predicate<AbstractProgressHandler<? extends Model>>() {

			@Override
			public boolean test(AbstractProgressHandler<? extends Model> t) {
				return t.getActionType() == action; 
			}
		});

		return list.size();
	}

	/**
	 * Returns the view's own live list; changes made through it show in the view but skip the
	 * toolbar progress-mode switching done by add and remove.
	 */
	List<AbstractProgressHandler<? extends Model>> items() {
		return this.listView.getItems();
	}

	/**
	 * @return the listView
	 */
	public ListView<AbstractProgressHandler<? extends Model>> getComponent() {
		return listView;
	}

	private class ProgressListCellFactory implements
			Callback<ListView<AbstractProgressHandler<? extends Model>>, ListCell<AbstractProgressHandler<? extends Model>>> {

		@Override
		public ListCell<AbstractProgressHandler<? extends Model>> call(
				ListView<AbstractProgressHandler<? extends Model>> param) {
			return new ListCell<AbstractProgressHandler<? extends Model>>() {

				@Override
				protected void updateItem(AbstractProgressHandler<? extends Model> handler, boolean empty) {
					super.updateItem(handler, empty);
					// Empty or recycled cells drop their graphic so no stale row remains.
					if (empty) {
						setGraphic(null);
					} else {
						// A fresh row is built on every update instead of reusing an existing one.
						setGraphic(createItemComponent(handler));
					}
				}

			};
		}

		private BorderPane createItemComponent(AbstractProgressHandler<? extends Model> handler) {
			final BorderPane root = new BorderPane();
			root.prefWidthProperty().bind(listView.widthProperty().subtract(30));
			// Negative infinity is JavaFX's USE_PREF_SIZE, so the maximum width equals the bound
			// preferred width.
			root.setMaxWidth(Double.NEGATIVE_INFINITY);
			root.setMinHeight(48.0);

			ProgressModel<? extends Model> handlerModel = handler.getProgressModel();

			final Label label = new Label();
			label.textProperty().bind(handlerModel.getTitleProperty());
			label.setWrapText(true);
			label.setPadding(new Insets(0.0, 5.0, 0.0, 5.0));
			label.setMaxHeight(48.0);

			// Placeholder text until the first progress change.
			final Label progressState = new Label("000%");

			Node imageView = imageComponentFactory.create(handlerModel.getImage(), 48);

			final GridPane centerWrapper = new GridPane();
			centerWrapper.setAlignment(Pos.CENTER_LEFT);
			
			// Only cancellable handlers get the icon; the title then moves to the second grid
			// column.
			if( handler.canCancel() ) {
				Node image = iconFactory.create(DefaultIcons.Cancel, 32, IconColors.Error);
				image.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {

					@Override
					public void handle(MouseEvent event) {
						// Clicks after a cancel are ignored; the row is disabled before
						// handleCancel so it stops reacting at once.
						if (handler.isCancelled()) {
							return;
						}
						root.setDisable(true);
						handler.handleCancel();
					}
				});
				centerWrapper.add(image, 0, 0);
				centerWrapper.add(label, 1, 0);
			} else {
				centerWrapper.add(label, 0, 0);
			}

			styles.setStyle(root, BasicCssClasses.defaultBackground);
			root.setLeft(imageView);
			root.setCenter(centerWrapper);
			HBox progressStateWrapper = new HBox(progressState);
			progressStateWrapper.setAlignment(Pos.CENTER);
			root.setRight(progressStateWrapper);

			// The row keeps its listener; once a cell drops the row, the handler no longer does.
			handler.getProgressState().addListener(JavaFXUtil.weakListener(root, new ChangeListener<Number>() {
				DecimalFormat df = new DecimalFormat("000");

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

					// Progress is a fraction scaled to percent and formatted with three digits,
					// e.g. 0.427 gives 42.7 and the label reads 043%, while 1.0 reads 100%.
					final double value = newValue.doubleValue() * 100;

					// The label update is posted to the JavaFX thread, so progress changes from
					// any thread reach the label there.
					JavaFXUtil.runLater(() -> {
						progressState.setText(df.format(value) + "%");
					});
				}
			}));

			return root;
		}
	}
}
