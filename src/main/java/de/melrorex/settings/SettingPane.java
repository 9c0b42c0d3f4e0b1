/*
 * Builds the preferences grid and binds each control directly to the injected ApplicationSettings,
 * so edits change that shared object at once. The ffmpeg path with a file browser is in row 0, the
 * refresh interval spinner in row 1, the USB stick folder with a directory browser in row 2, and
 * the internal/external player choice in rows 4 and 5. When the spinner or the USB field loses
 * focus, the change is pushed to the refresh service or the USB check service. The layout is
 * assembled in the @Initialization method, which reads the injected fields.
 */
package de.melrorex.settings;

import de.melrorex.podcast.channel.ui.RefreshAutomaticServices;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Component;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.usbstick.UsbStickAvailableService;
import de.melrorex.ui.elements.UIButton;
import de.melrorex.ui.elements.UILabel;

import java.io.File;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

@Component
public final class SettingPane extends GridPane {

	@Inject
	private LanguageResource languageResource;

	@Inject
	private UsbStickAvailableService usbStickAvailableService;

	@Inject
	private RefreshAutomaticServices refreshAutomaticServices;

	@Inject
	private ApplicationSettings settings;

	@Inject(safety = false)
	private Stage primaryStage;

	private ObjectProperty<Integer> automaticRefreshTimer;

	private SettingPane() {
	}

	/**
	 * Überführt die Daten aus den Einstellungen
	 */
	@Initialization
	private void init() {

		setHgap(10);
		setVgap(10);
		setPadding(new Insets(10, 10, 10, 10));

		// --- Pfad FFMPEG - Beginn
		TextField ffmpegPath = getTextField(settings.getConverterPathProperty(), LanguageKeys.ffmpegPath);

		// Each row puts the label in column 0, the editable field in column 1 and the browse
		// button in column 2.
		add(new UILabel(LanguageKeys.ffmpegPath), 0, 0);
		add(ffmpegPath, 1, 0);

		add(getFileSelectionButton(LanguageKeys.browse, settings.getConverterPathProperty(), LanguageKeys.ffmpegPath,
				"ffmpeg", "ffmpeg.*"), 2, 0);
		// --- Pfad ffmpeg - Ende

		Spinner<Integer> automaticRefreshTime = new Spinner<Integer>(5, 480,
				settings.getAutomaticRefreshTimerProperty().get());
		// The spinner allows 5 to 480 minutes and starts at the stored value. Its id is the key's
		// constant name, "automaticRefreshTimer".
		automaticRefreshTime.setId(LanguageKeys.automaticRefreshTimer.name());
		// The pane keeps the Integer view of the setting: bidirectional bindings hold it only weakly.
		automaticRefreshTimer = settings.getAutomaticRefreshTimerProperty().asObject();
		automaticRefreshTime.getValueFactory().valueProperty().bindBidirectional(automaticRefreshTimer);
		// The interval is applied only on focus loss, and only when it differs from the service's
		// period. For example, changing 60 to 30 sets a 30-minute period and restarts the service,
		// while leaving the spinner still at 60 does nothing.
		automaticRefreshTime.focusedProperty().addListener((ov, oldV, hasFocus) -> {
			if (!hasFocus) {
				Duration durationValue = Duration.minutes(automaticRefreshTime.getValue().intValue());
				if (!refreshAutomaticServices.getPeriod().equals(durationValue)) {
					refreshAutomaticServices.setPeriod(durationValue);
					refreshAutomaticServices.restart();
				}
			}
		});
		add(new UILabel(LanguageKeys.automaticRefreshTimer), 0, 1);
		add(automaticRefreshTime, 1, 1);

		// --- USB Stick Pfad - Beginn
		TextField usbStickPathField = getTextField(settings.getUsbStickPathProperty(), LanguageKeys.usbStick);
		add(new UILabel(LanguageKeys.usbStick), 0, 2);
		add(usbStickPathField, 1, 2);

		add(getDirectorySelectionButton(LanguageKeys.browse, settings.getUsbStickPathProperty(), LanguageKeys.usbStick),
				2, 2);

		// Leaving the USB path field triggers an immediate availability check of the typed path.
		usbStickPathField.focusedProperty().addListener((ov, oldV, hasFocus) -> {
			if (!hasFocus) {
				usbStickAvailableService.updateNow();
			}
		});
		// --- USB Stick Pfad - Ende

		// --- Welcher MP3 Player soll zum Abspielen von MP3-Files genutzt werden? -
		// Beginnn

		ToggleGroup mediaPlayerToggleGroup = new ToggleGroup();

		RadioButton mediaPlayerIntern = new RadioButton("Use internal Media-Player");
		mediaPlayerIntern.setToggleGroup(mediaPlayerToggleGroup);
		mediaPlayerIntern.setUserData("internal");
		// The external button is set to the opposite of the internal one, so exactly one starts
		// selected. Both are set before the listener at the next block is attached, so this
		// initial selection does not write back to the settings.
		mediaPlayerIntern.setSelected(settings.isUseInternalMediaPlayer());

		RadioButton mediaPlayerExtern = new RadioButton("Use external Media-Player");
		mediaPlayerExtern.setToggleGroup(mediaPlayerToggleGroup);
		mediaPlayerExtern.setUserData("external");
		mediaPlayerExtern.setSelected(!mediaPlayerIntern.isSelected());

		mediaPlayerToggleGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldToggle, Toggle newToggle) {
				// Stores true only when the chosen button's userData is "internal".
				settings.setUseInternalMediaPlayer(newToggle.getUserData().toString().equals("internal"));
			}
		});

		add(mediaPlayerIntern, 0, 4);
		add(mediaPlayerExtern, 0, 5);

		// Hgrow on the ffmpeg field makes column 1 take the extra width. The USB field shares that
		// column and widens with it.
		GridPane.setHgrow(ffmpegPath, Priority.ALWAYS);

	}

	private TextField getTextField(SimpleStringProperty dataBinding, LanguageKeys id) {
		TextField field = new TextField();
		// With the two-way binding, typing updates the settings property, and setting the
		// property, as the browse buttons do, updates the field.
		field.textProperty().bindBidirectional(dataBinding);
		field.setId(id.name());
		return field;
	}

	private UIButton getFileSelectionButton(LanguageKeys text, SimpleStringProperty dataBinding,
			LanguageKeys dialogTitle, String filterName, String... filterExtention) {
		UIButton button = new UIButton(text, DefaultIcons.OpenFolder);
		button.setOnAction(new EventHandler<>() {
			@Override
			public void handle(ActionEvent event) {
				FileChooser fileChooser = new FileChooser();
				fileChooser.setTitle(languageResource.messageForKey(dialogTitle));

				fileChooser.getExtensionFilters()
						.addAll(new FileChooser.ExtensionFilter(filterName, filterExtention));
				// showOpenDialog returns null on cancel, so cancelling keeps the old path. A
				// chosen file's absolute path goes into the bound property, which also updates the
				// text field.
				File file = fileChooser.showOpenDialog(primaryStage);
				if (file != null) {
					dataBinding.set(file.getAbsolutePath());
				}

			}
		});

		return button;
	}

	private UIButton getDirectorySelectionButton(LanguageKeys text, SimpleStringProperty dataBinding,
			LanguageKeys dialogTitle) {
		UIButton button = new UIButton(text, DefaultIcons.OpenFolder);
		button.setOnAction(new EventHandler<>() {
			@Override
			public void handle(ActionEvent event) {
				DirectoryChooser fileChooser = new DirectoryChooser();
				fileChooser.setTitle(languageResource.messageForKey(dialogTitle));

				// As with the file chooser, a cancelled dialog returns null and leaves the bound
				// path unchanged.
				File file = fileChooser.showDialog(primaryStage);
				if (file != null) {
					dataBinding.set(file.getAbsolutePath());
				}

			}
		});

		return button;
	}

}
