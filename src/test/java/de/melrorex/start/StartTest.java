/*
 * Checks the program's start and shutdown in three tests run in @Order sequence. The first fills
 * an injected interface field in the container before any start. The second starts the program
 * inside this JVM through TestProgram and checks the splash, tabs, title and a fast tab switch. It
 * then stops the program so the settings are saved, and restarts it to check the stored window
 * width. The third launches Main as a separate process on a data folder whose settings file is not
 * a zip, and expects exit code 9.
 */
package de.melrorex.start;

import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.Container;
import de.melrorex.singleton.Inject;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.views.ApplicationViews;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.stage.Stage;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartTest {

	@Test
	@Order(2)
	void startShowsTheTabsAndClosingKeepsTheWindowSize() throws Exception {
		TestProgram.start();
		// The splash labels are gathered through the ".label" style class, and their texts are
		// compared as plain strings.
		List<String> splash = fx(() -> TestProgram.splash.getScene().getRoot().lookupAll(".label").stream()
				.map(l -> ((Label) l).getText()).toList());
		assertTrue(splash.contains("Version : 1.0.0"));
		List<String> tabs = fx(() -> get(ApplicationViews.class).getTabs().stream().map(Tab::getText).toList());
		assertEquals(List.of("Podcasts", "Media", "Details", "Search", "Preferences"), tabs);
		assertEquals("Melrorex", fx(() -> get(Stage.class).getTitle()));
		// A tab chosen while the previous switch still fades out is the one shown after it.
		fx(() -> {
			get(ApplicationViews.class).getSelectionModel().select(3);
			get(ApplicationViews.class).getSelectionModel().select(4);
			return null;
		});
		// The private "switching" field is read by reflection and polled on the JavaFX thread
		// every 100 ms, for up to 10 s.
		TestProgram.waitUntil(() -> !(boolean) TestProgram.field(get(ApplicationViews.class), "switching"), 10);
		assertEquals(4, (int) fx(() -> get(ApplicationViews.class).getSelectionModel().getSelectedIndex()));

		// The old scene width is kept so the wait below can tell when the resize has reached the
		// scene.
		double before = fx(() -> get(Stage.class).getScene().getWidth());
		fx(() -> {
			get(Stage.class).setWidth(700);
			get(Stage.class).setHeight(500);
			return null;
		});
		// The window system resizes the scene a moment later.
		TestProgram.waitUntil(() -> get(Stage.class).getScene().getWidth() != before, 10);
		// This scene width is the value the restarted program must report from its settings.
		double width = fx(() -> get(Stage.class).getScene().getWidth());
		// stop runs Main.stop and closes the stage on the JavaFX thread, which writes settings.zip
		// into the data folder.
		TestProgram.stop();
		try (ZipFile zip = new ZipFile(TestProgram.dataDir.resolve("settings.zip").toFile())) {
			assertNotNull(zip.getEntry("settings.json"));
			assertNotNull(zip.getEntry("version.txt"));
		}

		// dataDir is already set, so this second start reuses the folder, the server and the
		// JavaFX platform and only creates a new Main.
		TestProgram.start();
		assertEquals(width, get(ApplicationSettings.class).getApplicationWidth());
		assertTrue(fx(() -> get(Stage.class).isShowing()));
	}

	@Test
	@Order(3)
	void aSettingsFileThatCannotBeReadEndsTheStartWithCode9() throws Exception {
		Path dir = Files.createTempDirectory("melrorex");
		Files.writeString(dir.resolve("settings.zip"), "no zip");
		// Main, started as its own process, with JavaFX on the module path as javafx:run has it.
		List<String> javafx = new ArrayList<>();
		List<String> rest = new ArrayList<>();
		// Classpath entries containing "openjfx" go onto the module path and all other entries
		// onto the classpath.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			(entry.contains("openjfx") ? javafx : rest).add(entry);
		}
		Process program = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--module-path", String.join(File.pathSeparator, javafx), "--add-modules", "javafx.controls,javafx.fxml,javafx.media,javafx.web",
				"-Dmelrorex.dir=" + dir, "-cp", String.join(File.pathSeparator, rest), Main.class.getName()).inheritIO().start();
		try {
			// waitFor returns false if the process is still alive after 60 s, and the message then
			// applies.
			assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program still runs without a window");
			assertEquals(9, program.exitValue());
		} finally {
			// Runs even when an assertion fails, so a hanging child process does not outlive the
			// test.
			program.destroyForcibly();
		}
	}

	interface Greeting {
	}

	static final class Hello implements Greeting {
	}

	static final class Waiting {
		@Inject(safety = false)
		private Greeting greeting;
	}

	@Test
	@Order(1)
	void aFieldWaitingForAnInterfaceIsFilledOnceAnImplementationIsAdded() {
		// Runs before the start, whose Main.init resets the container again.
		Container.reset((message, e, log) -> log.log(java.util.logging.Level.SEVERE, message, e));
		Waiting waiting = new Waiting();
		// Injected while no Greeting implementation is in the container yet.
		Container.inject(waiting);
		Hello hello = Container.add(new Hello());
		// The field must hold the very instance that add returned.
		assertSame(hello, waiting.greeting);
	}
}
