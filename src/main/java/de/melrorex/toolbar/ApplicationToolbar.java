/*
 * Builds the main toolbar: buttons to add, edit, refresh one or all, and delete podcast channels,
 * an update button, an OPML import/export pair and a strip of USB stick views. Most buttons hand
 * work to injected services by setting their input and calling restart. The shared
 * ApplicationToolbarModel supplies the selected channel, the USB list and the update flag. init,
 * marked @Initialization, wires two listeners: one rebuilds the USB strip whenever the USB list
 * changes, the other enables or disables the channel buttons when the selection changes.
 */
package de.melrorex.toolbar;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.dialog.PodcastAddFeedDialog;
import de.melrorex.file.FileUtil;
import de.melrorex.file.chooser.FileChooserInterface;
import de.melrorex.opml.ImportOPMLService;
import de.melrorex.opml.OPMLExport;
import de.melrorex.platform.OSPlatform;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.channel.navigation.PodcastChannelNavigationModel;
import de.melrorex.podcast.channel.ui.AddPodcastChannelService;
import de.melrorex.podcast.channel.ui.ManualRefreshPodcastService;
import de.melrorex.podcast.channel.ui.RefreshAutomaticServices;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.icons.IconColors;
import de.melrorex.resource.icons.IconFactory;
import de.melrorex.resource.language.LanguageKeys;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Component;
import de.melrorex.singleton.Initialization;
import de.melrorex.singleton.Inject;
import de.melrorex.toolbar.usbstick.USBComponentModel;
import de.melrorex.toolbar.usbstick.USBStickResourceViewController;
import de.melrorex.ui.elements.UIButton;
import de.melrorex.ui.style.Styles;
import de.melrorex.views.FXMLViewFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Separator;
import javafx.scene.control.ToolBar;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

@Component
public final class ApplicationToolbar extends ToolBar {

    private final static Logger LOG = Logger.getLogger(ApplicationToolbar.class.getName());

    @Inject
    private LanguageResource languageResource;
    @Inject
    private PodcastChannelContainer podcastChannelContainer;
    @Inject
    private ApplicationToolbarModel toolbarModel;
    @Inject
    private AddPodcastChannelService addPodcastChannelService;
    @Inject
    private ImportOPMLService importOPMLService;
    @Inject
    private RefreshAutomaticServices refreshAutomaticServices;
    @Inject
    private ManualRefreshPodcastService manualRefreshPodcastService;
    @Inject(safety = false)
    private Stage primaryStage;
    @Inject
    private PodcastChannelNavigationModel podcastChannelNavigationModel;
    @Inject(safety = false)
    private FileChooserInterface fileChooser;
    @Inject
    private OPMLExport opmlExport;
    @Inject
    private Styles styles;
    @Inject
    private OSPlatform osPlatform;
    @Inject
    private IconFactory iconFactory;
    @Inject
    private ApplicationSettings settings;

    private ApplicationToolbar() {
    }

    @Initialization
    private void init() {
        // These buttons are kept in locals because the selection listener below must reach them to
        // toggle their disabled state.
        final UIButton deleteRssFeedButton = createDeletePodcastButton();
        final UIButton refreshPodcastButton = createRefreshPodcastButton();
        final UIButton editPodcastChannel = createEditPodcastButton();
        final UIButton updateMelrorex = createUpdateButton();

        final HBox usbStickDetails = new HBox();
        toolbarModel.getUsbList().getUsbListProperty().addListener(new ListChangeListener<>() {
            @Override
            public void onChanged(Change<? extends USBComponentModel> c) {
                // Only the first change step is checked, but the strip is then rebuilt from the
                // whole current list, so any change leads to a full rebuild.
                if (!c.next()) {
                    return;
                }

                List<? extends USBComponentModel> list = c.getList();
                // Each rebuild starts empty; a stick whose path no longer exists on disk gets no
                // view, and an exception for one entry is logged and the loop moves on to the
                // next.
                usbStickDetails.getChildren().clear();
                for (USBComponentModel m : list) {
                    try {
                        if (Files.exists(Paths.get(m.pathProperty().get()))) {
                            USBStickResourceViewController controller = new USBStickResourceViewController(m);
                            FXMLViewFactory<USBStickResourceViewController, HBox> factory =
                                    new FXMLViewFactory<>("/de/melrorex/fxml/usbstick/usbStickdetails.fxml",
                                            controller);
                            factory.create();
                            HBox usbComponent = factory.getComponent();
                            // Each stick view is followed by its own vertical separator, so the
                            // strip alternates view, separator.
                            usbStickDetails.getChildren().addAll(usbComponent, new Separator(Orientation.VERTICAL));
                            // The stick model is refreshed once its view has been added to the
                            // strip.
                            m.refresh();
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        LOG.log(Level.SEVERE, e.getMessage(), e);
                    }
                }
            }
        });

        // The order of this list is the left-to-right order on the toolbar.
        getItems().addAll(createAddPodcastButton(),
                editPodcastChannel,
                createSeparator(),
                createRefreshAllButton(),
                refreshPodcastButton,
                createSeparator(),
                deleteRssFeedButton,
                createSeparator(),
                updateMelrorex,
                createSeparator(),
                createExchangeArea(),
                createSeparator(),
                usbStickDetails);

        toolbarModel.getSelectedChannel().addListener(new ChangeListener<PodcastChannelModel>() {
            @Override
            public void changed(ObservableValue<? extends PodcastChannelModel> observable, PodcastChannelModel oldValue, PodcastChannelModel newValue) {
                // Selecting an entry of type PodcastView disables delete, refresh and edit; any
                // other type enables all three. Until the first selection change, the buttons keep
                // their default enabled state.
                final boolean isView = newValue.getChannelType() == PodcastNavigationViewType.PodcastView;
                deleteRssFeedButton.setDisable(isView);
                refreshPodcastButton.setDisable(isView);
                editPodcastChannel.setDisable(isView);
            }
        });
    }

    /**
     * A fresh separator is made on each call because a JavaFX node can have only one parent.
     */
    private Separator createSeparator() {
        return new Separator(Orientation.VERTICAL);
    }

    private UIButton createEditPodcastButton() {
        final UIButton editPodcastButton = new UIButton(LanguageKeys.editPodcastChannel, DefaultIcons.editPodcastChannel);
        editPodcastButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                final String url = new PodcastAddFeedDialog().insertPodcastUrl(LanguageKeys.editPodcastChannel);
                // When the dialog gives no URL, the selected channel is left unchanged; otherwise
                // its feed URL is replaced and the same channel is refreshed right away.
                if (url != null) {
                    PodcastChannelModel model = toolbarModel.getSelectedChannel().get();
                    model.setPodcastFeedUrl(url);
                    refreshSelectedPodcast();
                }
            }
        });

        return editPodcastButton;
    }

    private UIButton createAddPodcastButton() {
        final UIButton addRssFeedButton = new UIButton(LanguageKeys.addPodcast, DefaultIcons.AddPodcast);
        addRssFeedButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                final String url = new PodcastAddFeedDialog().insertPodcastUrl(LanguageKeys.addPodcast);
                if (url != null) {
                    // Service.restart cancels a run that is still going and starts a new one, so
                    // the same service can be reused for each click.
                    addPodcastChannelService.setUrl(url).setShowAlternative(true).restart();
                }

            }
        });
        return addRssFeedButton;
    }

    private VBox createExchangeArea() {
        final VBox wrapper = new VBox();
        wrapper.setAlignment(Pos.CENTER);

        final UIButton importButton = new UIButton(LanguageKeys.importData, DefaultIcons.Import, 16);
        importButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                podcastChannelNavigationModel.clearFilter();
                // Import uses the injected chooser, which yields a Path or null; no file means
                // nothing is imported.
                Path file = fileChooser.select(languageResource.messageForKey(LanguageKeys.opml) + " (*.opml)", "*.opml");

                if (file != null) {
                    importOPMLService.setFile(file).restart();
                }
            }
        });

        final UIButton exportButton = new UIButton(LanguageKeys.exportData, DefaultIcons.Export, 16);
        exportButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {

            @Override
            public void handle(MouseEvent e) {
                podcastChannelNavigationModel.clearFilter();

                // Export builds its own JavaFX FileChooser in a save dialog owned by primaryStage;
                // this local hides the injected chooser field.
                final FileChooser fileChooser = new FileChooser();
                final FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter(languageResource.messageForKey(LanguageKeys.opml) + " (*.opml)", "*.opml");
                fileChooser.getExtensionFilters().add(extFilter);
                File file = fileChooser.showSaveDialog(primaryStage);
                if (file != null) {
                    opmlExport.setFile(file.toPath()).restart();
                }
            }
        });

        wrapper.getChildren().addAll(importButton, exportButton);
        return wrapper;
    }

    private UIButton createDeletePodcastButton() {
        final UIButton deleteButton = new UIButton(LanguageKeys.deletePodcats, DefaultIcons.Delete);
        deleteButton.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                podcastChannelNavigationModel.clearFilter();
                // The selection is read before the dialog opens, and this same model is used for
                // the message, the removal and the directory.
                final PodcastChannelModel model = toolbarModel.getSelectedChannel().get();

                final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
                styles.setStyle(alert.getDialogPane());
                styles.setWindowIcon(alert.getDialogPane(), DefaultIcons.Delete);
                alert.setGraphic(iconFactory.create(DefaultIcons.Delete, 48, IconColors.Error));
                alert.setTitle(languageResource.messageForKey(LanguageKeys.deletePodcats));
                alert.setHeaderText(languageResource.messageForKey(LanguageKeys.deletePodcastMessage, model.getTitle()));
                alert.setContentText(languageResource.messageForKey(LanguageKeys.question));

                osPlatform.setDarkMode(alert);
                final Optional<ButtonType> result = alert.showAndWait();
                // Any answer other than OK leaves the channel and its files in place.
                if (result.get() != ButtonType.OK) {
                    return;
                }

                try {
                    // The channel is removed from the container before its files. If deleting
                    // files fails, only the error dialog naming the directory is shown and the
                    // removal is not undone.
                    podcastChannelContainer.remove(model);
                    Path directory = Paths.get(model.getLocaleDirectory());
                    // Files are deleted as they are visited and each directory only in
                    // postVisitDirectory, after its contents, so the tree is removed from the
                    // bottom up.
                    Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {

                        @Override
                        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                            FileUtil.delete(file);
                            return FileVisitResult.CONTINUE;
                        }

                        @Override
                        public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                            FileUtil.delete(dir);
                            return FileVisitResult.CONTINUE;
                        }
                    });
                } catch (IOException e1) {
                    new ErrorDialog().show(LanguageKeys.errorMessageDeleteFileSystem, e1, model.getLocaleDirectory());
                }
            }
        });

        return deleteButton;
    }

    private UIButton createRefreshPodcastButton() {
        final UIButton button = new UIButton(LanguageKeys.refreshPodcast, DefaultIcons.RefreshPodcastChannel);

        button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                refreshSelectedPodcast();
            }
        });

        return button;
    }

    private UIButton createRefreshAllButton() {
        final UIButton button = new UIButton(LanguageKeys.refreshPodcastAll, DefaultIcons.RefreshAll);
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                // A click while the automatic refresh is running is ignored, because restart would
                // cancel that run.
                if (refreshAutomaticServices.getState() == Worker.State.RUNNING) {
                    return;
                }

                refreshAutomaticServices.restart();
            }
        });
        return button;
    }

    private UIButton createUpdateButton() {
        final UIButton button = new UIButton(LanguageKeys.updateMelrorex, DefaultIcons.updateAvalible);
        // The button is disabled while the model's flag says no new version is available; since
        // the property is bound, it cannot also be set by hand.
        button.disableProperty().bind(toolbarModel.getNewMelrorexVersionAvailableProperty());
        button.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<>() {
            @Override
            public void handle(MouseEvent e) {
                final String url = "http://www.podcatcher.example";
                final Desktop desktop = Desktop.getDesktop();
                // A bad URI or a failing browse call is shown in an error dialog along with the
                // URL.
                try {
                    desktop.browse(new URI(url));
                } catch (Exception e1) {
                    new ErrorDialog().show(LanguageKeys.errorMessageExecuteBrowser, e1, url);
                }
            }
        });

        return button;
    }

    /**
     * Shared by the refresh and edit buttons: the current selection is handed to the service
     * before restart, so each run uses the channel selected at click time.
     */
    private void refreshSelectedPodcast() {
        manualRefreshPodcastService.setChannel(toolbarModel.getSelectedChannel().get());
        manualRefreshPodcastService.restart();
    }

}
