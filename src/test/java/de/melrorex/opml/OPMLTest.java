/*
 * Imports OPML files through the toolbar's import button and exports through OPMLExport, with the
 * toolbar's file chooser replaced so no system dialog opens. The test serves an RSS feed, an
 * Audiothek JSON program set and a missing feed, imports a file listing all three twice, exports,
 * removes the two imported channels and imports the export again. The counts in each finish
 * message are the main check of an import.
 */
package de.melrorex.opml;

import static de.melrorex.testsupport.TestProgram.channel;
import static de.melrorex.testsupport.TestProgram.channels;
import static de.melrorex.testsupport.TestProgram.click;
import static de.melrorex.testsupport.TestProgram.dialog;
import static de.melrorex.testsupport.TestProgram.fx;
import static de.melrorex.testsupport.TestProgram.get;
import static de.melrorex.testsupport.TestProgram.information;
import static de.melrorex.testsupport.TestProgram.press;
import static de.melrorex.testsupport.TestProgram.server;
import static de.melrorex.testsupport.TestProgram.toolbarButton;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.melrorex.file.chooser.FileChooserInterface;
import de.melrorex.podcast.channel.model.PodcastChannelContainer;
import de.melrorex.podcast.channel.model.PodcastChannelFeedType;
import de.melrorex.testsupport.Feeds;
import de.melrorex.testsupport.TestProgram;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToolBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class OPMLTest {

	/**
	 * The path the replaced chooser returns; importFile sets it before each click.
	 */
	private static Path chosen;

	@BeforeAll
	static void start() throws Exception {
		TestProgram.start();
		// The system's open-file dialog cannot be answered here; the toolbar gets the file from
		// this chooser instead.
		ToolBar toolbar = fx(() -> (ToolBar) get(javafx.stage.Stage.class).getScene().getRoot().lookup(".tool-bar"));
		// setField puts a lambda into the toolbar's private fileChooser field; it ignores the name
		// and patterns and returns chosen.
		TestProgram.setField(toolbar, "fileChooser", (FileChooserInterface) (name, patterns) -> chosen);
	}

	/**
	 * Imports the file as the toolbar does and returns the messages of the import dialog.
	 */
	private String importFile(Path file, String finishMessage) throws Exception {
		chosen = file;
		click(toolbarButton("importData"));
		// Waits up to 30 seconds for a dialog showing this exact finish text, so the wait itself
		// checks the counts.
		DialogPane pane = dialog(finishMessage, 30);
		// The messages are read before OK closes the pane.
		String messages = information(pane);
		press(pane, ButtonType.OK);
		return messages;
	}

	@Test
	void importTwiceThenExportAndImportTheExportAgain() throws Exception {
		String rss = new Feeds("Opml Rss").item("o-1", "Mon, 14 Dec 2026 08:00:00 +0000", server.url("/o1.mp3"),
				"audio/mpeg", "").serve("/opml/rss.xml");
		server.text("/opml/ard/9001", "application/json", Feeds.programSet("Opml Audiothek"));
		server.status("/opml/gone.xml", 404);
		// The outlines sit inside a folder outline, so the import must look into nested outlines;
		// RSS entries use xmlUrl and the Audiothek entry uses type json with jsonUrl.
		Path opml = Files.writeString(TestProgram.dataDir.resolve("in.opml"), "<opml version=\"1.0\"><body>"
				+ "<outline text=\"folder\"><outline type=\"rss\" text=\"Opml Rss\" xmlUrl=\"" + rss + "\"/>"
				+ "<outline type=\"rss\" text=\"Gone\" xmlUrl=\"" + server.url("/opml/gone.xml") + "\"/>"
				+ "<outline type=\"json\" text=\"Opml Audiothek\" jsonUrl=\"" + server.url("/opml/ard/9001") + "\"/></outline>"
				+ "</body></opml>");

		// A feed that does not load is counted as failed and adds no channel.
		int before = channels().size();
		// The failed outline's message names its feed URL.
		assertTrue(importFile(opml, "Import finished: 2 successful, 1 failed").contains("Cannot load the feed " + server.url("/opml/gone.xml")));
		assertEquals(PodcastChannelFeedType.Audiothek, channel("Opml Audiothek").getFeedType());
		assertEquals(PodcastChannelFeedType.RSS, channel("Opml Rss").getFeedType());
		assertEquals(before + 2, channels().size());
		// Already subscribed outlines are left out; the second import still runs.
		importFile(opml, "Import finished: 0 successful, 1 failed");

		// setFile must be called before restart, which is called inside fx so it runs on the FX
		// thread.
		Path exported = TestProgram.dataDir.resolve("out.opml");
		get(OPMLExport.class).setFile(exported);
		fx(() -> {
			get(OPMLExport.class).restart();
			return null;
		});
		press(dialog("Export finished", 30), ButtonType.OK);
		String text = Files.readString(exported);
		// The export writes each channel's address back in the attribute the import reads: xmlUrl
		// for RSS and jsonUrl for the Audiothek channel.
		assertTrue(text.contains("xmlUrl=\"" + rss + "\""));
		assertTrue(text.contains("jsonUrl=\"" + server.url("/opml/ard/9001") + "\""));

		var rssChannel = channel("Opml Rss");
		var ardChannel = channel("Opml Audiothek");
		// Removing both channels on the FX thread makes their outlines new again, so the third
		// import counts 2 successful; the missing feed never became a channel, so the export does
		// not list it and nothing fails.
		fx(() -> {
			get(PodcastChannelContainer.class).remove(rssChannel);
			get(PodcastChannelContainer.class).remove(ardChannel);
			return null;
		});
		importFile(exported, "Import finished: 2 successful, 0 failed");
	}
}
