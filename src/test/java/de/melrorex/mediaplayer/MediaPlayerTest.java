/*
 * Drives internal and external media playback end to end. The class setup serves two generated
 * tones, a short video made with ffmpeg, a PNG and a JSON transcript, and subscribes to one
 * channel whose three items point at them. Each test downloads an episode through TestProgram,
 * clicks its play control and reads private fields, such as the player proxy and its MediaView, to
 * watch the JavaFX MediaPlayer. Changes to JavaFX state go through fx or Platform.runLater, and
 * the tests wait on conditions rather than fixed delays, except for one short pause.
 */
package de.melrorex.mediaplayer;

import static de.melrorex.testsupport.TestProgram.addPodcast;
import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.dialog;
import static de.melrorex.testsupport.TestProgram.field;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.lookup;
import static de.melrorex.testsupport.TestProgram.press;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.file.FileUtil;
import de.melrorex.mediaplayer.audio.AudioMediaPlayer;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.settings.model.ApplicationSettings;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;
import de.melrorex.ui.elements.HTMLView;
import de.melrorex.views.ApplicationViewNames;
import de.melrorex.views.ApplicationViews;
import de.melrorex.views.ApplicationViewsModel;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MediaPlayerTest {

	/**
	 * The channel built in the class setup and shared by all three tests; they look its episodes
	 * up by the item ids "aud", "vid" and "aud2".
	 */
	private static PodcastChannelModel channel;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// Media is written under the test data directory, so the video can be generated on disk
		// before it is served.
		Path dir = Files.createDirectories(TestProgram.dataDir.resolve("media"));
		// The first tone must be long enough for the test to seek past 20 seconds and keep
		// playing; the second is only needed as another episode to switch to.
		Feeds.serveTone("/media/audio.mp3", 60);
		Feeds.serveTone("/media/audio2.mp3", 5);
		// The ffmpeg path is fixed, so the setup needs ffmpeg at /usr/bin; -y overwrites a clip
		// left in the directory, and any exit code other than 0 fails the whole class.
		Process video = new ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=5:size=160x120:rate=10",
				"-pix_fmt", "yuv420p", dir.resolve("video.mp4").toString()).inheritIO().start();
		assertEquals(0, video.waitFor());
		server.bytes("/media/video.mp4", "video/mp4", Files.readAllBytes(dir.resolve("video.mp4")));
		server.bytes("/media/chapter.png", "image/png", Feeds.png(40));
		// The single transcript part runs from 0 to 59 seconds, so its text stays current across
		// both chapters, including after the seek to 20 seconds.
		server.text("/media/transcript.json", "application/json",
				"[{\"start\":\"00:00:00.000\",\"end\":\"00:00:59.000\",\"speaker\":\"Anna\",\"text\":\"Hello there\"}]");
		// The audio item carries HTML shownotes whose link wraps its text in a b element, two psc
		// chapters at 0 and 20 seconds with only the first having an image, and a transcript link.
		// The channel image is the same 40 pixel PNG, which the naturalWidth check below relies
		// on.
		addPodcast(new Feeds("Media Show").image(server.url("/media/chapter.png"))
				.item("aud", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/media/audio.mp3"), "audio/mpeg",
						"<content:encoded><![CDATA[<p>The shownotes <a href=\"http://127.0.0.1:9/notes\"><b>more</b></a></p>]]></content:encoded>"
								+ "<psc:chapters version=\"1.2\"><psc:chapter start=\"00:00:00\" title=\"Intro\" image=\""
								+ server.url("/media/chapter.png") + "\"/><psc:chapter start=\"00:00:20\" title=\"Main\"/></psc:chapters>"
								+ "<podcast:transcript url=\"" + server.url("/media/transcript.json") + "\" type=\"application/json\"/>")
				.item("vid", "Sun, 13 Dec 2026 08:00:00 +0000", server.url("/media/video.mp4"), "video/mp4", "")
				.item("aud2", "Sat, 12 Dec 2026 08:00:00 +0000", server.url("/media/audio2.mp3"), "audio/mpeg", "")
				.serve("/media/feed.xml"));
		channel = channel("Media Show");
	}

	private static PodcastEpisodeModel download(String id) throws Exception {
		return TestProgram.download(channel, id);
	}

	/**
	 * The key event is fired straight at the ApplicationViews node inside fx, so no window focus
	 * is needed; all four modifier flags are false.
	 */
	private static void key(KeyCode code) throws Exception {
		fx(() -> {
			get(ApplicationViews.class).fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
			return null;
		});
	}

	@Test
	void playAnAudioEpisodeWithChaptersShownotesAndSubtitles() throws Exception {
		PodcastEpisodeModel episode = download("aud");
		click(lookup("aud_play"));
		waitUntil(() -> get(ApplicationViewsModel.class).selectedViewProperty().get() == ApplicationViewNames.Mediaplayer, 10);
		// field reads private fields by name, so renaming mediaPlayer, audioMediaPlayer or
		// mediaView in the player classes breaks this test.
		Object proxy = field(get(ApplicationViews.class), "mediaPlayer");
		AudioMediaPlayer audio = field(proxy, "audioMediaPlayer");
		MediaView view = field(audio, "mediaView");
		waitUntil(() -> view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING, 30);
		MediaPlayer player = view.getMediaPlayer();
		// Half a second of real progress makes sure the media is running before any key is sent.
		waitUntil(() -> player.getCurrentTime().toMillis() > 500, 10);
		HTMLView html = (HTMLView) fx(() -> audio.getRoot().getCenter());
		WebView web = field(html, "browser");

		// SPACE toggles between pause and play, so two presses must end in PLAYING again.
		key(KeyCode.SPACE);
		waitUntil(() -> player.getStatus() == MediaPlayer.Status.PAUSED, 10);
		key(KeyCode.SPACE);
		waitUntil(() -> player.getStatus() == MediaPlayer.Status.PLAYING, 10);
		double before = fx(() -> player.getCurrentTime().toMillis());
		// The check leaves room for playback time: the position only has to be at least 9 seconds
		// past the value read before the key.
		key(KeyCode.RIGHT);
		waitUntil(() -> player.getCurrentTime().toMillis() >= before + 9_000, 10);
		// The speed box is the first .combo-box under the player root; after selecting a value,
		// the test also fires an ActionEvent, as a user choice would.
		javafx.scene.control.ComboBox<Double> speed = fx(() -> (javafx.scene.control.ComboBox<Double>) audio.getRoot().lookup(".combo-box"));
		fx(() -> {
			speed.getSelectionModel().select(1.5);
			speed.fireEvent(new javafx.event.ActionEvent());
			return null;
		});
		waitUntil(() -> player.getRate() == 1.5 && player.getStatus() == MediaPlayer.Status.PLAYING, 10);
		// The button with id "pause" is the play/pause control; it is reused at the end after the
		// player has been replaced.
		javafx.scene.control.Button playButton = fx(() -> (javafx.scene.control.Button) find(audio.getRoot(), "pause"));
		fx(() -> {
			playButton.fire();
			return null;
		});
		waitUntil(() -> player.getStatus() == MediaPlayer.Status.PAUSED, 10);
		// A paused player stays paused when the speed changes.
		fx(() -> {
			speed.getSelectionModel().select(1.0);
			speed.fireEvent(new javafx.event.ActionEvent());
			return null;
		});
		// A fixed sleep is used here because the check is that nothing changes, which no wait
		// condition can prove.
		Thread.sleep(500);
		assertEquals(MediaPlayer.Status.PAUSED, fx(player::getStatus));
		fx(() -> {
			playButton.fire();
			return null;
		});
		waitUntil(() -> player.getStatus() == MediaPlayer.Status.PLAYING, 10);
		double volume = fx(player::getVolume);
		// MINUS must lower the volume below the value read before the key.
		key(KeyCode.MINUS);
		waitUntil(() -> player.getVolume() < volume, 10);

		// The player shows the channel's picture.
		waitUntil(() -> ((Number) web.getEngine().executeScript("document.getElementById('image').naturalWidth")).intValue() == 40, 30);
		// Subtitles: the transcript is kept in the chapter folder and its part is shown.
		Path transcript = FileUtil.getPodcastLocaleChapterDirectory(episode).resolve("transcription.json");
		// The transcript is stored as transcription.json in the episode's chapter directory, so
		// the wait fails if it is saved anywhere else.
		waitUntil(() -> Files.exists(transcript), 30);
		waitUntil(() -> "Anna:".equals(text(web, "speaker")) && "Hello there".equals(text(web, "text")), 30);
		// The speaker element gets an inline colour style, taken from the colour assigned to that
		// speaker.
		assertTrue(attribute(web, "speaker", "style").startsWith("color:#"));

		// Chapters: start time and title, the chapter image, and a click seeks there.
		Object chapters = field(audio, "chapters");
		VBox rows = field(chapters, "navigation");
		// Each chapter row is an HBox whose second child is the label, formatted with a leading
		// space as " 00:00:00 - Intro".
		assertEquals(" 00:00:00 - Intro", fx(() -> ((Label) ((HBox) rows.getChildren().get(0)).getChildren().get(1)).getText()));
		Path chapterImage = FileUtil.getPodcastLocaleChapterDirectory(episode).resolve(episode.getChapters()[0].getLocalFile());
		waitUntil(() -> Files.exists(chapterImage), 30);
		// Once the chapter image is stored, the row's first child must no longer be an ImageView.
		waitUntil(() -> !(((HBox) rows.getChildren().get(0)).getChildren().get(0) instanceof javafx.scene.image.ImageView), 10);
		// Subtitles are hidden until the toggle is on, and stay shown when the next chapter
		// reloads the page.
		assertEquals("display:none", attribute(web, "transcription", "style"));
		ToggleButton subtitles = fx(() -> (ToggleButton) find(audio.getRoot(), "subtitles"));
		fx(() -> {
			subtitles.fire();
			return null;
		});
		assertEquals("display:block", attribute(web, "transcription", "style"));
		// The current document is kept so the wait below can tell when the chapter change has
		// loaded a new page.
		var introPage = fx(() -> web.getEngine().getDocument());
		click(fx(() -> rows.getChildren().get(1)));
		// A click on the second row seeks to its start at 20 seconds.
		waitUntil(() -> player.getCurrentTime().toMillis() >= 20_000, 10);
		waitUntil(() -> web.getEngine().getDocument() != introPage && "Hello there".equals(text(web, "text")), 30);
		assertEquals("display:block", attribute(web, "transcription", "style"));

		// Shownotes replace the picture in the player.
		ToggleButton shownotes = fx(() -> (ToggleButton) find(audio.getRoot(), "shownotes"));
		fx(() -> {
			shownotes.fire();
			return null;
		});
		waitUntil(() -> web.getEngine().getDocument() != null
				&& web.getEngine().getDocument().getDocumentElement().getTextContent().contains("The shownotes"), 30);
		// A click on the text inside a link opens the link; this machine has no browser for it.
		Platform.runLater(() -> web.getEngine().executeScript("document.querySelector('a b').click()"));
		// The click runs through Platform.runLater, which does not wait for it, so this thread
		// stays free to find the error dialog and close it with OK.
		press(dialog("Cannot open the browser for http://127.0.0.1:9/notes", 30), ButtonType.OK);

		// ESC stops, keeps the position and goes back to the podcasts; the next play resumes.
		key(KeyCode.ESCAPE);
		waitUntil(() -> get(ApplicationViewsModel.class).selectedViewProperty().get() == ApplicationViewNames.Podcasts, 10);
		// The position saved at stop is at least 20000 ms, since the chapter click moved playback
		// there.
		assertTrue(episode.getPlayerDuration() >= 20_000);
		click(lookup("aud_play"));
		waitUntil(() -> view.getMediaPlayer() != player && view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING, 30);
		// The new player's start time equals the stored position, which is how resuming is done.
		assertEquals(episode.getPlayerDuration(), fx(() -> view.getMediaPlayer().getStartTime().toMillis()));

		// Another episode while this one plays: the running player keeps its position, and the
		// play button follows the new player.
		MediaPlayer second = view.getMediaPlayer();
		double resumed = episode.getPlayerDuration();
		download("aud2");
		// The resumed player is allowed to move half a second past the stored position, so the
		// next check can see that a newer position was saved on the switch.
		waitUntil(() -> second.getCurrentTime().toMillis() > resumed + 500, 10);
		click(lookup("aud2_play"));
		waitUntil(() -> view.getMediaPlayer() != second && view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING, 30);
		// Starting aud2 saved the first episode's newer position.
		assertTrue(episode.getPlayerDuration() > resumed);
		// The button's text is read before the press and must change after it; the final ESC
		// leaves the player view for the next test.
		String pauseText = fx(playButton::getText);
		fx(() -> {
			playButton.fire();
			return null;
		});
		waitUntil(() -> !pauseText.equals(playButton.getText()), 10);
		key(KeyCode.ESCAPE);
	}

	@Test
	void playAVideoEpisodeAndDoubleClickForFullScreen() throws Exception {
		download("vid");
		click(lookup("vid_play"));
		Object proxy = field(get(ApplicationViews.class), "mediaPlayer");
		VideoMediaPlayer video = field(proxy, "videoMediaPlayer");
		waitUntil(() -> get(ApplicationViewsModel.class).selectedViewProperty().get() == ApplicationViewNames.Mediaplayer, 10);
		MediaView view = field(video, "mediaView");
		waitUntil(() -> view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING, 30);
		Node root = fx(video::getRoot);
		fx(() -> {
			// A click with count 2 on the video root; in this constructor the flags are shift,
			// control, alt, meta, then primary button down (true), middle, secondary, then
			// synthesized (true), popup trigger and still since press, with no pick result.
			root.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false,
					true, false, false, true, false, false, null));
			return null;
		});
		waitUntil(() -> get(Stage.class).isFullScreen(), 10);
		// ESC returns to the podcast view even from full screen.
		key(KeyCode.ESCAPE);
		waitUntil(() -> get(ApplicationViewsModel.class).selectedViewProperty().get() == ApplicationViewNames.Podcasts, 10);
	}

	@Test
	void withTheExternalPlayerPlayOpensTheFileWithTheSystemsProgram() throws Exception {
		// The episode is downloaded first, so there is a file for the system program to open.
		PodcastEpisodeModel episode = download("aud");
		get(ApplicationSettings.class).setUseInternalMediaPlayer(false);
		// The setting is reset in finally, so a failure here does not leave the other tests on the
		// external player.
		try {
			// The environment variable names a file that must list the episode's path once the
			// system program has been asked to open it; Path.of throws if the variable is unset.
			Path opened = Path.of(System.getenv("MELROREX_OPENED"));
			Path file = channel.getPodcastFilenameConverter().convertEpisode(episode);
			click(lookup("aud_play"));
			waitUntil(() -> Files.exists(opened) && Files.readAllLines(opened).contains(file.toString()), 10);
			// No internal player view is shown: the selected view stays Podcasts.
			assertEquals(ApplicationViewNames.Podcasts, get(ApplicationViewsModel.class).selectedViewProperty().get());
		} finally {
			get(ApplicationSettings.class).setUseInternalMediaPlayer(true);
		}
	}

	private static String text(WebView web, String id) {
		var document = web.getEngine().getDocument();
		// Returns null while no page is loaded or the element is missing, so wait conditions can
		// call it while a page is being replaced.
		var element = document == null ? null : document.getElementById(id);
		return element == null ? null : element.getTextContent();
	}

	private static String attribute(WebView web, String id, String name) throws Exception {
		// Unlike text, this runs on the FX thread and expects both the page and the element to
		// exist.
		return fx(() -> web.getEngine().getDocument().getElementById(id).getAttribute(name));
	}

	private static Node find(Node root, String id) {
		return TestProgram.find(root, id);
	}
}
