/*
 * Builds and shows a borderless splash window that tracks a background Task. init must run first
 * to create the layout, and show then binds the progress bar and label to the task's progress and
 * message. show also centers the transparent stage on the primary screen. When the task succeeds,
 * the splash fades out and the completion handler is called.
 */
package de.melrorex.start;

import de.melrorex.resource.icons.DefaultIcons;
import de.melrorex.settings.model.ApplicationSettings;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.animation.FadeTransition;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

public final class PreLoaderWindow {

	private static final Logger LOG = Logger.getLogger(PreLoaderWindow.class.getName());
	
	// Bar
	private ProgressBar loadProgress;
	private Label progressText;

	private Pane splashLayout;

	/**
	 * The splash image is scaled to exactly 649 by 200 px without keeping its aspect ratio. The
	 * progress bar is set 20 px narrower than the image.
	 */
	private static final int SPLASH_WIDTH = 649;
	private static final int SPLASH_HEIGHT = 200;
	
	/**
	 * A preload window to show while the start task is running.
	 */
	PreLoaderWindow() {
	}
	
	void init() {
		try{
			ImageView splash = new ImageView(new Image(getClass().getResourceAsStream(DefaultIcons.preLoadImage.getLocation()), SPLASH_WIDTH, SPLASH_HEIGHT,false, false));
			loadProgress = new ProgressBar();
			loadProgress.setPrefWidth(629);
			progressText = new Label("Init Melrorex");
	
			Label versionLabel = new Label("Version : " + ApplicationSettings.getVersion());
			
			progressText.setTextFill(Color.web("#ffffff"));
			versionLabel.setTextFill(Color.web("#ffffff"));
			
			splashLayout = new VBox();
			splashLayout.getChildren().addAll(splash,versionLabel,loadProgress, progressText);
			
			progressText.setAlignment(Pos.CENTER);
			
			
			splashLayout.setStyle("-fx-padding: 5; " + "-fx-background-color: #1E1F25; " + "-fx-border-width:5; " + "-fx-border-color: "
					+ "linear-gradient(to bottom, black, derive(black, 50%)); ");
			
			splashLayout.setEffect(new DropShadow());
		} catch(Exception e){
			LOG.log(Level.SEVERE, e.getMessage(), e);
		}
	}
	
	void show(final Stage initStage, Task<ObservableList<String>> task,
		SettingsProcessCompleteHandler completionHandler){
		
		initStage.getIcons().add(new Image(getClass().getResourceAsStream(DefaultIcons.Window.getLocation()), 32, 32, false, false));
		
		
		// While these bindings hold, the properties cannot be set directly, which is why the
		// progress bar is unbound before setProgress(1).
		progressText.textProperty().bind(task.messageProperty());
		loadProgress.progressProperty().bind(task.progressProperty());
		
		task.stateProperty().addListener((observable, oldState, newState) -> {
            // Only SUCCEEDED is handled. If the task fails or is cancelled, the splash stays
            // visible and the completion handler is never called.
            if (newState == Worker.State.SUCCEEDED) {
                //Catch "Done state" to fade out splash and open main window
                loadProgress.progressProperty().unbind();
                loadProgress.setProgress(1);
                
                initStage.toFront();
                
                FadeTransition fadeSplash = new FadeTransition(Duration.seconds(1.2), splashLayout);
                fadeSplash.setFromValue(1.0);
                fadeSplash.setToValue(0.0);
                fadeSplash.setOnFinished(actionEvent -> initStage.hide());
                
                fadeSplash.play();
                // The handler runs as soon as the fade starts. The splash stage is hidden only
                // when the 1.2 s fade finishes.
                completionHandler.complete();
            }
		});

		Scene splashScene = new Scene(splashLayout, Color.TRANSPARENT);
		final Rectangle2D bounds = Screen.getPrimary().getBounds();
		
		initStage.setScene(splashScene);
		
		// SPLASH_WIDTH / 2 uses integer division and gives 324. On a 1920 by 1080 screen this
		// places the stage at x = 960 - 324 = 636 and y = 540 - 100 = 440.
		initStage.setX(bounds.getMinX() + bounds.getWidth() / 2 - SPLASH_WIDTH / 2);
		initStage.setY(bounds.getMinY() + bounds.getHeight() / 2 - SPLASH_HEIGHT / 2);
		
		// The style must be set before the first show. The transparent scene fill lets only the
		// padded layout and its drop shadow appear.
		initStage.initStyle(StageStyle.TRANSPARENT);
		initStage.show();
	}
}
