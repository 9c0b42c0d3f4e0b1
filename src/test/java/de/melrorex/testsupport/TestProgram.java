package de.melrorex.testsupport;

import de.melrorex.singleton.Container;
import de.melrorex.start.Main;

import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastNavigationViewType;
import de.melrorex.podcast.channel.navigation.PodcastChannelModel;
import de.melrorex.podcast.episode.navigation.PodcastEpisodeModel;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Starts the program as Main does, in this test JVM, with its own data folder and the fixed hosts
 * pointed at a local test server.
 */
public final class TestProgram {

	public static Path dataDir;
	public static TestServer server;
	/**
	 * The stage Main got at its last start, which shows the splash.
	 */
	public static Stage splash;
	private static Main main;

	private TestProgram() {
	}

	/**
	 * Sets up the data folder and the local server once per JVM and starts the program.
	 */
	public static void start() throws Exception {
		if (dataDir == null) {
			dataDir = Files.createTempDirectory("melrorex");
			System.setProperty("melrorex.dir", dataDir.toString());
			server = new TestServer();
			System.setProperty("melrorex.update.url", server.url("/update/"));
			System.setProperty("melrorex.search.url", server.url("/search"));
			System.setProperty("melrorex.lookup.url", server.url("/lookup"));
			System.setProperty("melrorex.ard.url", server.url("/graphql/programsets/"));
			server.text("/update/", "text/html", "1.0.0");
			Platform.setImplicitExit(false);
			CompletableFuture<Void> started = new CompletableFuture<>();
			Platform.startup(() -> started.complete(null));
			started.get(30, TimeUnit.SECONDS);
		}
		main = new Main();
		main.init();
		fx(() -> {
			splash = new Stage();
			main.start(splash);
			return null;
		});
		waitUntil(() -> {
			try {
				return Container.get(Stage.class).isShowing();
			} catch (RuntimeException e) {
				return false;
			}
		}, 60);
	}

	/**
	 * Closes the program as its window does, which saves the settings.
	 */
	public static void stop() throws Exception {
		fx(() -> {
			main.stop();
			Container.get(Stage.class).close();
			return null;
		});
	}

	public static <T> T get(Class<T> type) {
		return Container.get(type);
	}

	/**
	 * Runs the call on the JavaFX thread and waits for its result.
	 */
	public static <T> T fx(Callable<T> call) throws Exception {
		if (Platform.isFxApplicationThread()) {
			return call.call();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		return result.get(60, TimeUnit.SECONDS);
	}

	/**
	 * A condition that may throw, e.g. a file check.
	 */
	public interface Condition {
		boolean test() throws Exception;
	}

	public static void waitUntil(Condition condition, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!onFx(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Condition not met within " + seconds + " s");
			}
			Thread.sleep(100);
		}
	}

	private static boolean onFx(Condition condition) throws Exception {
		return fx(condition::test);
	}

	/**
	 * Waits for an open dialog whose header contains the text, and returns it.
	 */
	public static DialogPane dialog(String headerPart, int seconds) throws Exception {
		DialogPane[] found = new DialogPane[1];
		waitUntil(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane pane
						&& pane.getHeaderText() != null && pane.getHeaderText().contains(headerPart)) {
					found[0] = pane;
					return true;
				}
			}
			return false;
		}, seconds);
		return found[0];
	}

	/**
	 * Presses a button of a dialog, e.g. OK, once it is enabled.
	 */
	public static void press(DialogPane pane, ButtonType type) throws Exception {
		waitUntil(() -> !pane.lookupButton(type).isDisabled(), 30);
		Platform.runLater(() -> ((javafx.scene.control.Button) pane.lookupButton(type)).fire());
	}

	/**
	 * Clicks the node as the mouse does; the program's buttons listen for MOUSE_CLICKED.
	 */
	public static void click(Node node) {
		Platform.runLater(() -> node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, true, false, false, null)));
	}

	/**
	 * Finds a node of the main window by its id.
	 */
	public static Node lookup(String id) throws Exception {
		return fx(() -> Container.get(Stage.class).getScene().lookup("#" + id));
	}

	/**
	 * Reads a private field, for what the program keeps inside a view.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public static void setField(Object owner, String name, Object value) throws Exception {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	public static boolean isAlert(Window w) {
		return w.getScene() != null && w.getScene().getRoot() instanceof DialogPane && w.getUserData() instanceof Alert;
	}

	/**
	 * Finds a node by id below the root, also inside tool bar items and dialog contents.
	 */
	public static Node find(Node root, String id) {
		if (id.equals(root.getId())) {
			return root;
		}
		List<Node> children = new ArrayList<>();
		if (root instanceof ToolBar bar) {
			children.addAll(bar.getItems());
		}
		if (root instanceof DialogPane pane && pane.getExpandableContent() != null) {
			children.add(pane.getExpandableContent());
		}
		if (root instanceof Parent parent) {
			children.addAll(parent.getChildrenUnmodifiable());
		}
		for (Node child : children) {
			Node found = find(child, id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static Node toolbarButton(String id) throws Exception {
		return fx(() -> find(get(Stage.class).getScene().getRoot(), id));
	}

	/**
	 * Adds a podcast as a user does: toolbar Add, the URL typed into the dialog, OK. Returns the
	 * feed-load dialog.
	 */
	public static DialogPane addPodcast(String url) throws Exception {
		click(toolbarButton("addPodcast"));
		typeUrl(url);
		return dialog("Load Feed Data", 30);
	}

	/**
	 * Answers the open URL dialog (Add or Edit) with the URL.
	 */
	public static void typeUrl(String url) throws Exception {
		DialogPane input = dialog("Insert the URL", 30);
		fx(() -> {
			((TextField) input.lookup(".text-field")).setText(url);
			return null;
		});
		press(input, ButtonType.OK);
	}

	/**
	 * The messages a feed-load dialog collected.
	 */
	public static String information(DialogPane pane) throws Exception {
		return fx(() -> textArea(pane).getText());
	}

	private static TextArea textArea(Node root) {
		if (root instanceof TextArea area) {
			return area;
		}
		List<Node> children = new ArrayList<>();
		if (root instanceof DialogPane pane && pane.getExpandableContent() != null) {
			children.add(pane.getExpandableContent());
		}
		if (root instanceof Parent parent) {
			children.addAll(parent.getChildrenUnmodifiable());
		}
		for (Node child : children) {
			TextArea found = textArea(child);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public static List<PodcastChannelModel> channels() throws Exception {
		return fx(() -> get(PodcastChannelContainer.class).getPodcastChannels(PodcastNavigationViewType.Podcast));
	}

	public static PodcastChannelModel channel(String title) throws Exception {
		waitUntil(() -> get(PodcastChannelContainer.class).getPodcastChannels(PodcastNavigationViewType.Podcast).stream()
				.anyMatch(c -> title.equals(c.getTitle())), 30);
		return channels().stream().filter(c -> title.equals(c.getTitle())).findFirst().get();
	}

	/**
	 * Moves the keyboard focus into the node and out again, as a click into it and then elsewhere
	 * does; Xvfb has no window manager that would focus the window.
	 */
	public static void focusAndLeave(Node node) throws Exception {
		fx(() -> {
			java.lang.reflect.Method setFocused = Node.class.getDeclaredMethod("setFocused", boolean.class);
			setFocused.setAccessible(true);
			setFocused.invoke(node, true);
			setFocused.invoke(node, false);
			return null;
		});
	}

	/**
	 * The first node of the type in the main window; call on the JavaFX thread.
	 */
	public static <T> T node(Class<T> type) {
		return node(get(Stage.class).getScene().getRoot(), type);
	}

	private static <T> T node(Node root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof Parent parent) {
			for (Node child : parent.getChildrenUnmodifiable()) {
				T found = node(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * Downloads the episode with its row's Download button, unless its file is there already.
	 */
	public static PodcastEpisodeModel download(PodcastChannelModel channel, String id) throws Exception {
		PodcastEpisodeModel episode = channel.getEpisodes().stream().filter(e -> e.getId().equals(id)).findFirst().get();
		if (!episode.getState().isPresent()) {
			click(lookup(id + "_downloads"));
			waitUntil(() -> episode.getState().isPresent(), 30);
		}
		return episode;
	}
}
