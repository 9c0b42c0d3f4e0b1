/*
 * Builds and maintains one GridPane row for an episode model. Construction injects services, then
 * init lays out the cover, an error icon, the title, a subtitle with a pop-over holding the full
 * description, the date, a channel link, the duration, the filename and the action buttons.
 * Listeners on the model's selected, played, present and error-message properties restyle the row.
 * They are wrapped by JavaFXUtil.weakListener with the root pane. Selecting a row clears the
 * selection of every other episode in the list model. The inner UI class points back here, so code
 * holding only the node can reach the model.
 */
package de.melrorex.podcast.episode.navigation;

import de.melrorex.images.elements.UIImageFactory;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.episode.model.PodcastEpisodeItemStyles;
import de.melrorex.podcast.episode.model.PodcastEpisodeModelState;
import de.melrorex.podcast.episode.ui.buttons.ClearMP3Button;
import de.melrorex.podcast.episode.ui.buttons.ConvertButton;
import de.melrorex.podcast.episode.ui.buttons.CopyButton;
import de.melrorex.podcast.episode.ui.buttons.CopyToUSBButton;
import de.melrorex.podcast.episode.ui.buttons.DeleteButton;
import de.melrorex.podcast.episode.ui.buttons.DownloadButton;
import de.melrorex.podcast.episode.ui.buttons.OpenFolderButton;
import de.melrorex.podcast.episode.ui.buttons.PlayButton;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconColors;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.ui.concurrent.JavaFXUtil;
import de.melrorex.ui.elements.UILabel;
import de.melrorex.ui.elements.UIPopOver;
import de.melrorex.ui.elements.UITooltip;
import de.melrorex.ui.style.BasicCssClasses;
import de.melrorex.ui.style.Styles;

import java.text.SimpleDateFormat;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public final class PodcastEpisodeItem {

	@Inject
	private Styles styles;
	@Inject
	private PodcastChannelNavigationModel podcastChannelNavigationModel;
	@Inject
	private PodcastEpisodeListModel podcastEpisodeListModel;
	@Inject
	private PodcastChannelContainer podcastChannelContainer;
	@Inject
	private IconFactory iconFactory;
	@Inject
	private UIImageFactory uiImageFactory;
	@Inject
	private ImageModelFactory imageModelFactory;
	private final PodcastEpisodeModel item;
	private final PodcastEpisodeItemUI root = new PodcastEpisodeItemUI();

	PodcastEpisodeItem(PodcastEpisodeModel item) {
		// Injection must come before init, which uses the injected styles, factories and models.
		Container.inject(this);
		this.item = item;
		init();
		// Set only after init returns, so getBusinessComponent gives null while init runs.
		this.root.item = this;
	}

	public GridPane getUIComponent() {
		return this.root;
	}

	private void init() {
		this.root.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// A click only selects; clicking a selected row does not clear it.
				PodcastEpisodeItem.this.item.setSelect(true);

			}
		});

		PodcastEpisodeModelState state = this.item.getState();

		// Present or new episodes are added to the channel navigation's new-episode view each time
		// a row is built.
		if (state.isPresent() || state.isNew())
			this.podcastChannelNavigationModel.getNewPodcastView().add(this.item);

		this.item.selectedProperty().addListener(JavaFXUtil.weakListener(this.root, new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				refreshState(newValue);

			}
		}));

		this.root.setPadding(new Insets(10, 10, 10, 10));
		this.root.setHgap(15);
		this.root.setVgap(10);

		// The cover, requested at size 100, spans rows 0 to 3 of column 0.
		this.root.add(this.uiImageFactory.create(this.item, 100), 0, 0, 1, 4);

		Node errorImage = this.iconFactory.create(DefaultIcons.RefreshError, 22, IconColors.Error);
		this.root.add(errorImage, 7, 1, 1, 1);
		
		// At build time the icon is hidden only for a null message, while the listener below also
		// hides it for a blank one.
		if(this.item.errorMessageProperty().getValue()==null) {
			errorImage.setVisible(false);
		}

		this.item.errorMessageProperty().addListener(JavaFXUtil.weakListener(this.root, new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				
				if (newValue != null && newValue.trim().length() > 0) {
				    errorImage.setVisible(true);
					new UITooltip(PodcastEpisodeItem.this.item.errorMessageProperty().getValue()).install(errorImage);
				}
				else {
					errorImage.setVisible(false);
					// Installs an empty tooltip so the old error text no longer shows.
					new UITooltip("").install(errorImage);
				}
			}
		}));

		Label title = new Label(this.item.getTitle());
		title.setWrapText(true);
		setTitleStyle(state.isPlayed(), title);
		this.root.add(title, 2, 1, 6, 1);

		state.playedProperty().addListener(JavaFXUtil.weakListener(this.root, new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

				setTitleStyle(state.isPlayed(), title);

			}
		}));

		String subtitleText = this.item.getSubtitle();

		if (subtitleText == null || subtitleText.isBlank())
			subtitleText = this.item.getDescriptionHTMLFree();

		HBox subtitleWrapper = new HBox();
		Label subtitle = new Label(subtitleText);
		subtitle.setPrefHeight(50);
		subtitle.setWrapText(true);
		Node descriptionOpenImage = iconFactory.create(DefaultIcons.open_in_new, 16);
		UIPopOver descriptionBox = new UIPopOver(LanguageKeys.description, this.item.getDescriptionHTMLFree(), 400.0);
		descriptionOpenImage.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				descriptionBox.show(event);

			}
		});
		subtitleWrapper.getChildren().addAll(subtitle, descriptionOpenImage);
		subtitleWrapper.setAlignment(Pos.BOTTOM_LEFT);
		this.root.add(subtitleWrapper, 2, 2, 7, 2);

		
		if(this.item.getDate()!=null) {
			// Two-digit day and month and a four-digit year, separated by dots. With no date,
			// column 2 of row 0 stays empty.
			SimpleDateFormat sdf=new SimpleDateFormat("dd.MM.yyyy");
			Label date = new Label(sdf.format(this.item.getDate()));
			this.root.add(date, 2, 0, 1, 1);
		}

		// The model must have a channel; refreshState calls getChannel() too.
		Label channelTitle = new Label(this.item.getChannel().getTitle());
		channelTitle.setCursor(Cursor.HAND);
		channelTitle.setOnMouseClicked(new EventHandler<Event>() {
			@Override
			public void handle(Event event) {
				// Clicking the channel name makes that channel the selected one in the channel
				// navigation.
				PodcastEpisodeItem.this.podcastChannelNavigationModel.setSelectedChannel(
						PodcastEpisodeItem.this.item.getChannel());
			}
		});

		this.root.add(channelTitle, 3, 0, 5, 1);

		Label duration = new Label();
		duration.setMinWidth(100);
		duration.setAlignment(Pos.CENTER);
		// Bound, so the label follows every later change to the model's duration.
		duration.textProperty().bind(this.item.durationProperty());
		this.root.add(duration, 0, 4, 7, 1);

		UILabel filename = new UILabel(LanguageKeys.filename, this.item.getFilename());
		this.root.add(filename, 2, 4, 7, 1);

		// Play and Download are both added at column 2 row 5, and Convert and ClearMP3 share
		// column 7. GridPane draws nodes in the same cell in add order, later on top.
		this.root.add(new PlayButton(this.item), 2, 5, 1, 1);
		this.root.add(new CopyButton(this.item), 3, 5, 1, 1);
		this.root.add(new CopyToUSBButton(this.item), 4, 5, 1, 1);
		this.root.add(new DeleteButton(this.item), 5, 5, 1, 1);
		this.root.add(new OpenFolderButton(this.item), 6, 5, 1, 1);
		this.root.add(new ConvertButton(this.item), 7, 5, 1, 1);
		this.root.add(new ClearMP3Button(this.item), 7, 5, 1, 1);
		this.root.add(new DownloadButton(this.item), 2, 5, 1, 1);

		// A change to played or present re-runs refreshState with the current selection, so the
		// row class follows the episode's state.
		this.item.getState().playedProperty().addListener(JavaFXUtil.weakListener(this.root,
				(observable, oldValue, newValue) -> {
					refreshState(this.item.selectedProperty().getValue());
				}));
		
		this.item.getState().presentProperty().addListener(JavaFXUtil.weakListener(this.root,
				(observable, oldValue, newValue) -> {
					refreshState(this.item.selectedProperty().getValue());
				}));

		// Runs after setTitleStyle, whose unplayed branch sets the row to NEW, so the row's first
		// class comes from the rules in refreshState.
		refreshState(this.item.selectedProperty().getValue());

	}

	/**
	 * Played titles get titleListen. Unplayed ones get title, and the whole row is also set to
	 * NEW.
	 */
	private void setTitleStyle(boolean isPlayed, Label title) {
		if (isPlayed) {
			this.styles.setStyle(title, BasicCssClasses.titleListen);
		} else {
			this.styles.setStyle(title, BasicCssClasses.title);
			this.styles.setStyle(this.root, PodcastEpisodeItemStyles.NEW);
		}
	}

	private void refreshState(boolean isSelected) {
		// Asks the channel to refresh its episode size on every selection, played or present
		// change.
		this.item.getChannel().refreshCurrentPodcastEpisodeSize();
		PodcastEpisodeModelState state = this.item.getState();
		if (isSelected) {
			// Walks every episode in the list model and skips those equal to this one. Calling
			// setSelect(false) on another episode fires that row's own selected listener, which
			// restyles it as unselected.
			for (PodcastEpisodeModel pcm : this.podcastEpisodeListModel.getItems()) {
				if (pcm.equals(PodcastEpisodeItem.this.item))
					continue;
				if (pcm.selectedProperty().get())
					pcm.setSelect(false);
			}
			this.styles.setStyle(this.root, PodcastEpisodeItemStyles.SELECTED);
			
		} else {
			// Precedence when unselected: present gives READY, else downloaded gives DOWNLOADED,
			// else NEW. For example, a present and downloaded episode gets READY.
			if (state.isPresent()) {
				this.styles.setStyle(this.root, PodcastEpisodeItemStyles.READY);
			}else if(this.item.isDownloaded()) {
				this.styles.setStyle(this.root, PodcastEpisodeItemStyles.DOWNLOADED);
			}
			else{
				this.styles.setStyle(this.root, PodcastEpisodeItemStyles.NEW);
			}
		}
	}

	PodcastEpisodeModel getPodcastModel() {
		return this.item;
	}

	class PodcastEpisodeItemUI extends GridPane {

		private PodcastEpisodeItem item;

		/**
		 * Private, so only the enclosing item creates the pane.
		 */
		private PodcastEpisodeItemUI() {
		}

		public PodcastEpisodeItem getBusinessComponent() {
			return this.item;
		}
	}

}
