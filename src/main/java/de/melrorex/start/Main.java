/*
 * Starts the JavaFX application in two phases. First a splash window shows a PreLoaderTask running
 * on a background thread. When that task succeeds, a separate main stage is built from the
 * singletons in Container, using the saved window settings. stop saves the final window size and
 * cancels the background services, and the close handler calls it before the JVM exits.
 */
package de.melrorex.start;

import de.melrorex.dialog.ErrorDialog;
import de.melrorex.errorhandling.ErrorContainer;
import de.melrorex.file.FileUtil;
import de.melrorex.file.chooser.SystemFileChooser;
import de.melrorex.http.VersionCheck;
import de.melrorex.images.ImageContainer;
import de.melrorex.images.model.ImageModelFactory;
import de.melrorex.platform.OSPlatform;
import de.melrorex.platform.PlatformFactory;
import de.melrorex.platform.WindowsPlatform;
import de.melrorex.podcast.channel.ui.RefreshAutomaticServices;
import de.melrorex.podcast.progress.ProgressPool;
import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.resource.language.LanguageResource;
import de.melrorex.settings.SettingFile;
import de.melrorex.settings.json.SaveSettings;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.InitialisationErrorListener;
import de.melrorex.start.preload.PreLoaderTask;
import de.melrorex.toolbar.usbstick.UsbStickAvailableService;
import de.melrorex.ui.style.Styles;
import de.melrorex.views.ApplicationViews;

import java.awt.SplashScreen;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public final class Main extends Application {

	/**
	 * This is taken when the instance is constructed, and every TIME log entry measures from it.
	 */
	private final long time = System.currentTimeMillis();
	private static final Logger LOG = Logger.getLogger(Main.class.getName());

	private Stage stage;

	@Override
	public void init() throws Exception {
		super.init();
		// This is created before start, because start hands it to the preload task.
		preLoader = new PreLoaderWindow();
		preLoader.init();
	}

	@Override
	public void start(final Stage primaryStage) throws Exception {

		LOG.info("---- Start Melrorex ----");

		// Any initialization error reported through this listener is logged as SEVERE and ends the
		// JVM with status 9.
		Container.reset(new InitialisationErrorListener() {

			@Override
			public void error(final String message, final Exception e, final Logger logger) {
				logger.log(Level.SEVERE, message, e);
				System.exit(9);

			}
		});

		// These are registered before the preload task starts, so they exist while it runs.
		Container.add(PlatformFactory.createPlatformSingleton());
		Container.add(SystemFileChooser.class);
		Container.add(ImageContainer.class);
		Container.add(ImageModelFactory.class);
		// The settings loaders of the preload report into the error container.
		Container.add(LanguageResource.class);
		Container.addAndInject(ErrorContainer.class);

		Task<ObservableList<String>> preLoaderTask = new PreLoaderTask();
		// PreLoaderWindow calls this only when the task state becomes SUCCEEDED. JavaFX reports
		// that change on the FX application thread, so showMainStage runs there.
		preLoader.show(primaryStage, preLoaderTask, () -> {
			showMainStage();
		});
		new Thread(preLoaderTask).start();
	}

	private void showMainStage() {
		// A new stage is needed because the launcher stage was given the TRANSPARENT style for the
		// splash, and a stage's style cannot change once it has been shown.
		final Stage primaryStage = new Stage(StageStyle.DECORATED);
		// The stage is registered before createSingletons, so the created components can look it
		// up.
		Container.add(primaryStage);

		try {
			LOG.info("---- Greate Component from Autodetection ----");
			Container.createSingletons();
			LOG.info("TIME - AFTER CREATE SINGLETONS : " + (System.currentTimeMillis() - time));
		} catch (final Exception e) {
			LOG.log(Level.SEVERE, "Component creation from Autodetection Error", e);
			// A creation failure ends the JVM with status 9, the same status the initialization
			// listener uses.
			System.exit(9);
		}

		ApplicationSettings settings = Container.get(ApplicationSettings.class);

		primaryStage.getIcons().add(new Image(getClass().getResourceAsStream(DefaultIcons.Window.getLocation()), 32, 32, false, false));

		// Prüfen ob die Fensterbreiten noch OK sind, da sonst das Fenster nicht mehr erreichbar ist.
		double windowWidth = settings.getApplicationWidth();
		double windowHeight = settings.getApplicationHeight();

		// Each dimension falls back on its own. For example, a saved width of 2560 on a 1920-wide
		// screen becomes 800, while a saved height of 1000 on a 1080-high screen is kept.
		if (windowWidth > Screen.getPrimary().getBounds().getWidth()) {
			windowWidth = 800;
		}
		if (windowHeight > Screen.getPrimary().getBounds().getHeight()) {
			windowHeight = 600;
		}

		OSPlatform platform = Container.get(OSPlatform.class);
		final Scene scene = new Scene(Container.get(ApplicationViews.class), windowWidth, windowHeight);
		// Unter Windows wird keine Mindestgröße gesetzt.
		if (!(platform instanceof WindowsPlatform)) {
			primaryStage.setMinHeight(windowHeight);
			primaryStage.setMinWidth(windowWidth);
		}
		Container.get(Styles.class).setStyle(scene);
		primaryStage.setTitle("Melrorex");
		primaryStage.setScene(scene);

		// Beim Start gesammelte Fehler anzeigen.
		if (Container.get(ErrorContainer.class).hasErrors()) {
			new ErrorDialog().showErrorContainer();
		}
		// stop reads the scene size from this field, so it relies on this assignment.
		stage = primaryStage;
		closeSplashScreen();

		Container.get(RefreshAutomaticServices.class).start();

		Container.get(UsbStickAvailableService.class).start();
		new VersionCheck().start();

		primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(final WindowEvent e) {
				// System.exit does not invoke Application.stop, so stop is called explicitly here
				// before the JVM exits with status 0.
				primaryStage.close();
				try {
					stop();
				} catch (Exception e1) {
					LOG.log(Level.SEVERE, e1.getMessage(), e1);
				}
				System.exit(0);
			}
		});

		primaryStage.show();

		// Mindestgröße nach dem Anzeigen wieder freigeben.
		if (!(platform instanceof WindowsPlatform)) {
			primaryStage.setMinHeight(0);
			primaryStage.setMinWidth(0);
		}

		platform.setDarkMode(primaryStage);

		LOG.info("TIME - ALL OVER STAARTTIME : " + (System.currentTimeMillis() - time));
	}

	@Override
	public void stop() throws Exception {

		ApplicationSettings settings = Container.get(ApplicationSettings.class);

		double width = stage.getScene().getWidth();
		double height = stage.getScene().getHeight();

		Container.get(UsbStickAvailableService.class).cancel();
		Container.get(RefreshAutomaticServices.class).cancel();
		// The window size is read before the services are stopped. The txt-type settings file is
		// deleted only when execute reports success, so it remains if saving fails.
		Container.get(ProgressPool.class).stop();

		SaveSettings action = new SaveSettings(settings);
		action.setApplicationHeight(height);
		action.setApplicationWidth(width);
		if (action.execute()) {
			Path txtSettingFile = SettingFile.getSettingFile(FileUtil.FileType.txt);
			FileUtil.delete(txtSettingFile);
		}

		super.stop();
	}

	/**
	 * This runs on its own thread so the one-second delay does not block the FX thread. The delay
	 * ends early if the thread is interrupted, and the splash is then closed right away.
	 * getSplashScreen returns null when no splash image was configured for the JVM.
	 */
	private void closeSplashScreen() {
		Thread t = new Thread() {
			public void run() {
				final SplashScreen splash = SplashScreen.getSplashScreen();

				if (splash == null) {
					LOG.info("SplashScreen kann nicht erzeugt werden.");
					return;
				}

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOG.info("Thread unterbrochen");
				}
				splash.close();
			}
		};

		t.start();
	}

	private static void initLogger() {
		try {
			// An explicitly configured logging file takes precedence, and the bundled
			// configuration is then not applied.
			final String file = System.getProperty("java.util.logging.config.file");
			if (file != null) {
				return;
			}
			final Properties properties = new Properties();
			properties.load(Main.class.getResourceAsStream("/de/melrorex/logging/logging.properties"));

			// The log files go to the podcast home directory. %g is the FileHandler generation
			// number, so rotated files are named 0_log.txt, 1_log.txt and so on.
			properties.setProperty("java.util.logging.FileHandler.pattern", FileUtil.getPodcastHomeDirectory().toString() + File.separator + "%g_log.txt");
			
			// The edited properties are written back to text because LogManager.readConfiguration
			// only accepts an InputStream.
			StringWriter writer = new StringWriter();
			properties.store(writer, "Log Config");
			ByteArrayInputStream in = new ByteArrayInputStream(writer.toString().getBytes());

			LogManager manager = LogManager.getLogManager();
			manager.readConfiguration(in);
		} catch (final IOException e) {
			// On an IOException the JVM's default logging stays active and startup continues.
			e.printStackTrace();
			System.out.println("Cant init file Logger.");
		}
	}

	private PreLoaderWindow preLoader;

	public static void main(final String[] args) {
		// Hiding or closing every window will not end the FX runtime. Shutdown happens through the
		// close handler's System.exit.
		Platform.setImplicitExit(false);
		initLogger();
		launch(Main.class, args);
	}
}
