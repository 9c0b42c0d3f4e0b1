/*
 * Tests settings across restarts: preferences that are kept, loading older settings formats with
 * backup pruning, start-up errors shown in a dialog, and listing classes from a jar. The order is
 * fixed because each test uses what the one before left in the data folder. Test 2 leaves Old Show
 * in a settings.zip that test 3 changes, and test 4 stands alone. restartWith stops the program,
 * puts the given files in place and starts it again.
 */
package de.melrorex.settings;

import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.dialog;
import static de.melrorex.testsupport.TestProgram.focusAndLeave;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.lookup;
import static de.melrorex.testsupport.TestProgram.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.singleton.scanner.FileSystemClassScanner;
import de.melrorex.singleton.scanner.JarFileClassScanner;
import de.melrorex.start.Main;
import de.melrorex.testsupport.TestProgram;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

	/**
	 * Template for an older channel block, with the local directory filled in by String.format.
	 * The episode date is epoch milliseconds, and test 3 makes an entry fail by giving a date that
	 * is not a number.
	 */
	private static final String CHANNEL = "id=7\ntitle=Old Show\npodcastFeedUrl=http://127.0.0.1:9/old.xml\nlocalDirectory=%s\n";
	private static final String ITEM = "id=old-1\ntitle=Old episode\nurl=http://127.0.0.1:9/old1.mp3\ndate=1765700000000\n";

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
	}

	/**
	 * Replaces the settings in the data folder with the files and starts the program again.
	 */
	private static void restartWith(Map<String, byte[]> files) throws Exception {
		TestProgram.stop();
		// When files are supplied, the zip saved by stop is removed so that a lone settings.txt is
		// what gets loaded; an empty map reloads exactly what was saved.
		if (!files.isEmpty()) {
			Files.deleteIfExists(TestProgram.dataDir.resolve("settings.zip"));
		}
		for (var f : files.entrySet()) {
			Files.write(TestProgram.dataDir.resolve(f.getKey()), f.getValue());
		}
		TestProgram.start();
	}

	private static byte[] zip(Map<String, String> entries) throws Exception {
		var out = new java.io.ByteArrayOutputStream();
		// Entries are written in the map's order of iteration, which Map.of does not fix, so no
		// test may rely on the order of entries.
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (var e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	/**
	 * The older settings.txt with Old Show. The channel blocks were written by Properties.store,
	 * whose date comment follows the marker line; the main-window block has none.
	 */
	private static String flat() {
		return "##MAIN_WINDOW\napplicationWidth=640\napplicationHeight=480\nautomaticRefreshTimeInMinutes=30\n"
				+ "runEpisodeFileNameConverter=false\n"
				+ "##Podcast Channel\n#Mon Dec 14 08:00:00 CET 2026\n" + String.format(CHANNEL, TestProgram.dataDir.resolve("old show")) + "##Podcast Item\n#Mon Dec 14 08:00:00 CET 2026\n" + ITEM;
	}

	private static void assertOldShowLoaded() throws Exception {
		PodcastChannelModel channel = channel("Old Show");
		// Old Show must keep its id 7 and exactly one episode, old-1, whichever format it came
		// from.
		assertEquals(7, channel.getId());
		assertEquals(List.of("old-1"), channel.getEpisodes().stream().map(e -> e.getId()).toList());
	}

	@Test
	@Order(1)
	void preferencesAreKeptAfterARestart() throws Exception {
		TextField ffmpeg = (TextField) lookup("ffmpegPath");
		TextField usb = (TextField) lookup("usbStick");
		Spinner<Integer> minutes = (Spinner<Integer>) lookup("automaticRefreshTimer");
		fx(() -> {
			ffmpeg.setText("/opt/ffmpeg/bin/ffmpeg");
			usb.setText(TestProgram.dataDir.toString());
			minutes.getValueFactory().setValue(45);
			TestProgram.node(javafx.scene.layout.GridPane.class);
			return null;
		});
		RadioButton external = fx(() -> (RadioButton) get(javafx.stage.Stage.class).getScene().getRoot().lookupAll(".radio-button")
				.stream().filter(r -> ((RadioButton) r).getText().contains("external")).findFirst().get());
		fx(() -> {
			external.fire();
			return null;
		});
		// The spinner is focused and then left before the restart, so its value is in place when
		// stop saves it.
		focusAndLeave(minutes);
		// No files are replaced, so the start loads what stop has just saved.
		restartWith(Map.of());

		ApplicationSettings settings = get(ApplicationSettings.class);
		assertEquals("/opt/ffmpeg/bin/ffmpeg", settings.getConverterPathProperty().get());
		assertEquals(TestProgram.dataDir.toString(), settings.getUsbStickPathProperty().get());
		assertEquals(45, settings.getAutomaticRefreshTimerProperty().get());
		assertFalse(settings.isUseInternalMediaPlayer());
		assertEquals("/opt/ffmpeg/bin/ffmpeg", fx(((TextField) lookup("ffmpegPath"))::getText));
	}

	@Test
	@Order(2)
	void olderSettingsFormatsAreLoaded() throws Exception {
		String channel = String.format(CHANNEL, TestProgram.dataDir.resolve("old show"));
		String flat = flat();

		// Backups of a settings.txt are pruned like those of a zip: nine older ones and the new one stay.
		for (int i = 1; i <= 12; i++) {
			Files.writeString(TestProgram.dataDir.resolve("settings.zip_" + i + ".txt"), "old");
		}
		restartWith(Map.of("settings.txt", flat.getBytes(StandardCharsets.UTF_8)));
		assertOldShowLoaded();
		assertEquals(640, get(ApplicationSettings.class).getApplicationWidth());
		try (var files = Files.list(TestProgram.dataDir)) {
			assertEquals(10, files.filter(f -> f.getFileName().toString().startsWith("settings.zip_")).count());
		}
		// The next save writes the current format and drops settings.txt.
		TestProgram.stop();
		assertFalse(Files.exists(TestProgram.dataDir.resolve("settings.txt")));
		assertTrue(Files.exists(TestProgram.dataDir.resolve("settings.zip")));
		// With both files there, the backup named .zip holds the zip.
		Files.writeString(TestProgram.dataDir.resolve("settings.txt"), flat);
		TestProgram.start();
		assertOldShowLoaded();
		try (var files = Files.list(TestProgram.dataDir)) {
			Path backup = files.filter(f -> f.getFileName().toString().matches("settings\\.zip_\\d+\\.zip"))
					.max(java.util.Comparator.comparing(f -> Long.valueOf(f.getFileName().toString().replaceAll("\\D", "")))).get();
			// A zip file starts with the bytes PK, so a first byte of 'P' shows that the newest
			// .zip backup holds the zip.
			assertEquals('P', Files.readAllBytes(backup)[0]);
		}

		// The older flat format inside a zip must also load.
		restartWith(Map.of("settings.zip", zip(Map.of("settings.txt", flat))));
		assertOldShowLoaded();

		// Version 2 keeps general settings in settings.txt and each channel in a file named by its
		// id; channel 8 has no episode block.
		restartWith(Map.of("settings.zip", zip(Map.of("version.txt", "settingVersion=2\n", "settings.txt",
				"applicationWidth=700\nautomaticRefreshTimeInMinutes=30\nrunEpisodeFileNameConverter=false\n", "7.txt", channel + "##Podcast Item\n" + ITEM,
				"8.txt", "id=8\ntitle=Quiet Show\npodcastFeedUrl=http://127.0.0.1:9/quiet.xml\nlocalDirectory="
						+ TestProgram.dataDir.resolve("quiet show") + "\n"))));
		assertOldShowLoaded();
		// A channel without episodes is loaded too.
		assertEquals(8, channel("Quiet Show").getId());
		assertEquals(700, get(ApplicationSettings.class).getApplicationWidth());
	}

	@Test
	@Order(3)
	void errorsWhileLoadingAreShownInOneDialogAfterTheStart() throws Exception {
		TestProgram.stop();
		Path zip = TestProgram.dataDir.resolve("settings.zip");
		Map<String, String> entries = new java.util.LinkedHashMap<>();
		try (var in = new java.util.zip.ZipFile(zip.toFile())) {
			for (var e : java.util.Collections.list(in.entries())) {
				entries.put(e.getName(), new String(in.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
			}
		}
		// A second episode whose date is no number cannot be read.
		entries.put("7.json", entries.get("7.json").replace("\"episodeList\":[", "\"episodeList\":[{\"id\":\"bad\",\"date\":\"never\"},"));
		Files.write(zip, zip(entries));
		startAndConfirm("Cannot read the settings of an episode of Old Show");

		// An older settings.txt whose second channel cannot be read: that channel and its episodes
		// are left out, the others load.
		TestProgram.stop();
		// Without the zip, the start falls back to the settings.txt written next.
		Files.delete(zip);
		Files.writeString(TestProgram.dataDir.resolve("settings.txt"), flat()
				+ "##Podcast Channel\n#date\nid=x7\ntitle=Broken\n##Podcast Item\n#date\n" + ITEM.replace("old-1", "lost-1"));
		startAndConfirm("Cannot read the podcast settings");
		assertTrue(TestProgram.channels().stream().noneMatch(c -> "Broken".equals(c.getTitle())));
	}

	/**
	 * Starts the program, confirms the start-up error dialog and checks that Old Show is loaded.
	 */
	private static void startAndConfirm(String error) throws Exception {
		// start runs on another thread so this thread can find and confirm the dialog before start
		// returns.
		CompletableFuture<Void> started = CompletableFuture.runAsync(() -> {
			try {
				TestProgram.start();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		press(dialog(error, 60), ButtonType.OK);
		// get waits for the start to end and rethrows any failure it had.
		started.get();
		assertOldShowLoaded();
	}

	@Test
	@Order(4)
	void theJarScanFindsTheClassesOfTheClassFolder() throws Exception {
		// The folder that holds the compiled classes of the main code.
		Path classes = Path.of(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Path jar = TestProgram.dataDir.resolve("melrorex.jar");
		try (OutputStream file = Files.newOutputStream(jar); JarOutputStream out = new JarOutputStream(file);
				Stream<Path> walk = Files.walk(classes)) {
			// A versioned module-info entry is added so the scan has an entry it must skip. Entry
			// names use forward slashes even where the path separator is a backslash.
			out.putNextEntry(new JarEntry("META-INF/versions/9/module-info.class"));
			for (Path p : walk.filter(Files::isRegularFile).toList()) {
				out.putNextEntry(new JarEntry(classes.relativize(p).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(p));
			}
		}
		List<String> fromJar = new JarFileClassScanner(jar).scan();
		assertEquals(new HashSet<>(new FileSystemClassScanner(classes).scan()), new HashSet<>(fromJar));
		assertTrue(fromJar.contains("de.melrorex.start.Main"));
		// Inner classes, META-INF entries and module-info must not be listed.
		assertTrue(fromJar.stream().noneMatch(n -> n.contains("$") || n.contains("META-INF") || n.endsWith("module-info")));
		// A package whose name begins with "class" keeps its whole name.
		Path folder = Files.createDirectories(TestProgram.dataDir.resolve("scan/de/classic"));
		Files.createFile(folder.resolve("Tool.class"));
		// An empty class file is enough, since the scan turns paths into names.
		assertEquals(List.of("de.classic.Tool"), new FileSystemClassScanner(TestProgram.dataDir.resolve("scan")).scan());
	}
}
