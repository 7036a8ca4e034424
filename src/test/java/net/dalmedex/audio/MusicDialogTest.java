/*
 * Drives the background-music dialog through its buttons on the Swing event thread and checks what
 * reaches the shared scene audio player. Each test gets a new non-modal dialog, shown in setUp;
 * tearDown disposes it and clears the scene music so the next test starts with none. Clicks are
 * queued with invokeLater and polled through an AtomicBoolean rather than run with invokeAndWait,
 * so the test thread stays free to approve the client's file chooser while the Add click is still
 * being handled.
 */
package net.dalmedex.audio;

import static org.junit.Assert.*;

import java.awt.*;
import java.awt.event.WindowEvent;
import java.io.*;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.*;

import javazoom.jlgui.basicplayer.BasicPlayer;

import net.dalmedex.TestClient;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class MusicDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static File tone;
	static JFileChooser fc;
	MusicDialog d;
	/**
	 * The scene player is a singleton, so its music outlives each dialog and each test until
	 * tearDown clears it.
	 */
	SceneAudioPlayer scene = SceneAudioPlayer.getInstance();

	@BeforeClass
	public static void setUpClass() throws Exception {
		// The same chooser instance the dialog opens on Add; TestClient.get() also installs the
		// example client before any other library class is touched.
		fc = TestClient.get().getFileChooser();
		// File.equals compares path strings, so the assertions against getBgmFile rely on this
		// canonical path matching the one the dialog hands on.
		tone = new File(MusicDialogTest.class.getResource("tone.mp3").toURI()).getCanonicalFile();
	}

	@Before
	public void setUp() throws Exception {
		SwingUtilities.invokeAndWait(() -> d = new MusicDialog(null, false));
		show();
	}

	@After
	public void tearDown() throws Exception {
		SwingUtilities.invokeAndWait(d::dispose);
		MusicDialog.clearBackgroundMusic();
	}

	void show() throws Exception {
		SwingUtilities.invokeAndWait(() -> d.setVisible(true));
	}

	/**
	 * Polls up to 200 times at 25 ms, about 5 s, then checks once more so that a timeout fails the
	 * test instead of returning quietly.
	 */
	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(25);
		assertTrue(c.call());
	}

	/** Clicks the button named so; the flag is set once the click is handled. */
	AtomicBoolean clickLater(String name) {
		AtomicBoolean done = new AtomicBoolean();
		SwingUtilities.invokeLater(() -> {
			// Buttons are found by component name among the children of the content pane's first
			// component; a name with no match clicks nothing but still sets the flag.
			for (Component c : ((Container) d.getContentPane().getComponent(0)).getComponents())
				if (name.equals(c.getName()))
					((JButton) c).doClick();
			done.set(true);
		});
		return done;
	}

	void click(String name) throws Exception {
		waitFor(clickLater(name)::get);
	}

	/** Presses Add and approves the file in the client's file chooser. */
	AtomicBoolean add(File f) throws Exception {
		AtomicBoolean done = clickLater("addbtn");
		// The file can only be selected and approved once the chooser is on screen.
		waitFor(fc::isShowing);
		SwingUtilities.invokeAndWait(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
		return done;
	}

	@Test
	public void chosenMusicIsPreviewedAcceptedAndRemoved() throws Exception {
		waitFor(add(tone)::get);
		click("previewbtn");
		// The previewer is a private field of the dialog, read by reflection.
		assertEquals(PlayerState.PLAYING, ((PreviewAudioPlayer) TestClient.field(d, "previewer")).getPlayerState());
		click("okbtn");
		assertFalse(d.isVisible());
		// OK hands the file to the scene but leaves its music stopped.
		assertEquals(tone, scene.getBgmFile());
		assertEquals(PlayerState.STOPPED, scene.getBgmPlayerState());

		show(); // the scene's music is previewed; showing again stops that preview
		click("previewbtn");
		// The BasicPlayer under the previewer is kept so its status can be checked after show()
		// has stopped it.
		BasicPlayer preview = (BasicPlayer) TestClient.field(TestClient.field(d, "previewer"), "player");
		assertEquals(BasicPlayer.PLAYING, preview.getStatus());
		show();
		assertEquals(BasicPlayer.STOPPED, preview.getStatus());
		click("removebtn");
		click("okbtn");
		assertNull(scene.getBgmFile());
		// Once the music is removed and accepted, the scene player goes back to UNINITIALIZED.
		assertEquals(PlayerState.UNINITIALIZED, scene.getBgmPlayerState());
	}

	@Test
	public void cancelOrTooLargeFileKeepsTheMusic() throws Exception {
		// The scene music is set directly; only OK on a dialog choice may replace it.
		scene.setBgmFile(tone);
		File other = new File(tmp.getRoot(), "other.mp3");
		Files.copy(tone.toPath(), other.toPath());
		waitFor(add(other)::get);
		click("cancelbtn");
		show();
		click("okbtn");
		// After the cancelled Add, reopening and pressing OK still leaves the first file, so the
		// cancelled choice was dropped.
		assertEquals(tone, scene.getBgmFile());

		show(); // closing the window cancels too
		waitFor(add(other)::get);
		click("previewbtn");
		BasicPlayer preview = (BasicPlayer) TestClient.field(TestClient.field(d, "previewer"), "player");
		assertEquals(BasicPlayer.PLAYING, preview.getStatus());
		// Dispatched on the event thread so the dialog's window listener runs as for a real close.
		SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
		assertFalse(d.isVisible());
		assertEquals(BasicPlayer.STOPPED, preview.getStatus());
		show();
		click("okbtn");
		assertEquals(tone, scene.getBgmFile());

		File big = tmp.newFile("big.mp3");
		try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
			r.setLength(10000000); // the limit itself is refused
		}
		show();
		AtomicBoolean done = add(big);
		// The size warning is a dialog raised while Add is handled; each poll disposes any showing
		// dialog with that title until the Add handler finishes.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing() && "Audio File Size Exceeded".equals(((Dialog) w).getTitle()))
					SwingUtilities.invokeAndWait(w::dispose);
			return done.get();
		});
		click("okbtn");
		assertEquals(tone, scene.getBgmFile());
		MusicDialog.clearBackgroundMusic();
		assertNull(scene.getBgmFile());
	}
}
