/*
 * Checks the finish dialog's buttons: copying the link, mailing it and viewing it. The commands
 * the buttons run are logged, so a log4j appender on the dialog's logger collects each rendered
 * message in ran and the test reads the commands as log lines. The appender is added once before
 * the tests and removed after them.
 */
package net.dalmedex.ui.video;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.*;
import java.util.ArrayList;
import java.util.List;

import javax.swing.*;

import net.dalmedex.TestClient;

import org.apache.log4j.*;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.*;

public class YoutubeFinishDialogTest {
	static final List<String> ran = new ArrayList<String>();
	static final Appender log = new AppenderSkeleton() {
		protected void append(LoggingEvent e) { ran.add(e.getRenderedMessage()); }
		public void close() {}
		public boolean requiresLayout() { return false; }
	};
	YoutubeFinishDialog y;

	@BeforeClass
	public static void setUpClass() {
		TestClient.get();
		Logger.getLogger(YoutubeFinishDialog.class).addAppender(log);
	}

	@AfterClass
	public static void tearDownClass() {
		Logger.getLogger(YoutubeFinishDialog.class).removeAppender(log);
	}

	/**
	 * Presses, on the event thread, each button with the given text that sits directly in the
	 * content pane; nested buttons are not searched.
	 */
	void click(String text) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Component c : y.getContentPane().getComponents())
				if (c instanceof JButton && text.equals(((JButton) c).getText()))
					((JButton) c).doClick();
		});
	}

	/**
	 * Reads the system clipboard as a string, which needs a display with a clipboard.
	 */
	static Object clipboard() throws Exception {
		return Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	public void copiesSharesAndViewsTheLink() throws Exception {
		SwingUtilities.invokeAndWait(() -> y = new YoutubeFinishDialog(null, false));
		y.setVideoName("My tour");
		// A link with ?, &, = and quotes, so that both encodings below are exercised.
		y.setUrl("https://youtu.be/a?b=1&c=\"2\"");
		y.setDescription("Rooms & hall");
		click("Copy URL to Clipboard");
		assertEquals(y.getUrl(), clipboard());
		click("Tell Someone");
		click("View");
		assertEquals(ran.toString(), 2, ran.size());
		// In the mail link, spaces become %20, & becomes %26, line breaks become %0D%0A and the
		// whole URL is percent-encoded; the view command keeps the URL as it is except for the
		// quotes, which become %22 so the quoted argument is not broken.
		assertEquals("running: explorer \"mailto:?subject='My%20tour' on YouTube&body='My%20tour' is now on YouTube."
				+ "%0D%0A%0D%0ADescription: Rooms%20%26%20hall%0D%0A%0D%0AWatch it here: "
				+ "https%3A%2F%2Fyoutu.be%2Fa%3Fb%3D1%26c%3D%222%22%0D%0A%0D%0AEnjoy!\"", ran.get(0));
		assertEquals("running: explorer \"https://youtu.be/a?b=1&c=%222%22\"", ran.get(1));

		ran.clear();
		// An empty URL is not taken, so the copy still gives the earlier link; a null description
		// drops the Description part from the mail.
		y.setUrl("");
		y.setDescription(null);
		click("Copy URL to Clipboard");
		assertEquals("https://youtu.be/a?b=1&c=\"2\"", clipboard());
		click("Tell Someone");
		assertFalse(ran.get(0).contains("Description"));
		SwingUtilities.invokeAndWait(y::dispose);
	}
}
