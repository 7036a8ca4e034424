/*
 * Drives the backgrounds dialog through its Swing controls and checks the static settings fields
 * it writes, which are imported statically from BackgroundsDialog. One dialog is shown before all
 * tests and disposed after them, so both tests share it, and each test restores defaults at its
 * end. Clicks and spinner changes go through invokeAndWait, so the event thread has applied them
 * before the asserts read the fields. Modal choosers are answered by polling the open windows from
 * the test thread.
 */
package net.dalmedex.ui.backgrounds;

import static net.dalmedex.ui.backgrounds.BackgroundsDialog.*;
import static org.junit.Assert.*;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.*;

import javax.imageio.ImageIO;
import javax.swing.*;
import javax.vecmath.Color3f;

import net.dalmedex.TestClient;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class BackgroundsDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Shared by both tests; created and disposed on the event thread.
	 */
	static BackgroundsDialog d;

	@BeforeClass
	public static void setUpClass() throws Exception {
		TestClient.get();
		// invokeAndWait returns only once the dialog has been built on the event thread and d is
		// set.
		SwingUtilities.invokeAndWait(() -> d = showDialog());
	}

	@AfterClass
	public static void tearDownClass() throws Exception {
		SwingUtilities.invokeAndWait(d::dispose);
		// Clears the dialog's static instance so a later showDialog builds a new one, then resets
		// the static settings.
		bgndDialog = null;
		restoreDefaults();
	}

	/**
	 * Reads a named field of the dialog through the TestClient helper.
	 */
	static Object f(String name) {
		return TestClient.field(d, name);
	}

	static void click(String button) throws Exception {
		// A synchronous click: the button's listeners have run before this returns.
		SwingUtilities.invokeAndWait(((AbstractButton) f(button))::doClick);
	}

	/**
	 * Depth-first search of the component tree that tests each component before its children;
	 * returns the first match, or null if there is none.
	 */
	static Component find(Container c, Predicate<Component> p) {
		for (Component k : c.getComponents()) {
			Component r = p.test(k) ? k : k instanceof Container ? find((Container) k, p) : null;
			if (r != null)
				return r;
		}
		return null;
	}

	/** Clicks the button and acts on the modal window titled so that it opens. */
	static void clickAndAnswer(String button, String title, Consumer<Window> act) throws Exception {
		AtomicBoolean done = new AtomicBoolean();
		// The click goes through invokeLater because a modal dialog keeps doClick from returning
		// until the dialog closes, and done turns true only then. Meanwhile the loop checks every
		// 25 ms for a showing dialog with the given title and runs act on it on the event thread,
		// for at most 200 rounds (about 5 s); the assert fails if the modal never closed.
		SwingUtilities.invokeLater(() -> { ((AbstractButton) f(button)).doClick(); done.set(true); });
		for (int i = 0; i < 200 && !done.get(); i++) {
			for (Window x : Window.getWindows())
				if (x instanceof Dialog && x.isShowing() && title.equals(((Dialog) x).getTitle()))
					SwingUtilities.invokeAndWait(() -> act.accept(x));
			Thread.sleep(25);
		}
		assertTrue(done.get());
	}

	@Test
	public void gradientWindowShapeAngleTilesColourThenRestoreDefaults() throws Exception {
		click("radioBackgroundTypeGradient");
		assertEquals(BackgroundPaintType.GRADIENT, BACKGROUND_PAINT_TYPE);
		click("radioBackgroundMappingWindow");
		// The spinners are changed on the event thread; the asserts below expect the angle and the
		// horizontal repeat to be copied into the static fields.
		SwingUtilities.invokeAndWait(() -> {
			((JSpinner) f("spinnerAngle")).setValue(30.0);
			((JSpinner) f("spinnerRepeatHorz")).setValue(2.5);
		});
		assertEquals(30f, GRADIENT_ANGLE, 0f);
		JSpinner angle = (JSpinner) f("spinnerAngle");
		// The angle spinner is expected inside its own panel at x 30, 60 by 20 pixels.
		assertSame(f("anglePanel"), angle.getParent());
		assertEquals(new Rectangle(30, 0, 60, 20), angle.getBounds());
		assertEquals(2.5f, HORZ_TILE, 0f);
		// An image paint type moves the mapping to spherical, and going back to gradient brings
		// back the window mapping chosen before.
		click("radioBackgroundTypeImage");
		assertEquals(BackgroundMappingType.SPHERICAL, BACKGROUND_MAPPING_TYPE);
		click("radioBackgroundTypeGradient");
		assertEquals(BackgroundMappingType.WINDOW, BACKGROUND_MAPPING_TYPE);

		// Picks red in the chooser and presses its OK button; the setting is stored as the float
		// colour 1, 0, 0.
		clickAndAnswer("buttonSolidColor", "Choose Solid Color", w -> {
			((JColorChooser) find(w, k -> k instanceof JColorChooser)).setColor(Color.red);
			((JButton) find(w, k -> k instanceof JButton && "OK".equals(((JButton) k).getText()))).doClick();
		});
		assertEquals(new Color3f(1, 0, 0), SOLID_COLOR);

		// Restore defaults must reset the static fields and also the spinner shown, whose repeat
		// goes back to 1.0.
		click("restoreDefaults");
		assertEquals(DEFAULT_BACKGROUND_PAINT_TYPE, BACKGROUND_PAINT_TYPE);
		assertEquals(new Color3f(DEFAULT_SOLID_COLOR), SOLID_COLOR);
		assertEquals(0f, GRADIENT_ANGLE, 0f);
		assertEquals(1.0, ((JSpinner) f("spinnerRepeatHorz")).getValue());
	}

	@Test
	public void imagesChooseTheirShapeAndOwnImageKeepsItsOwn() throws Exception {
		// Predefined image 1 brings hemispherical mapping and its default file.
		click("radioBackgroundTypeImage");
		click("radioImagePredefined1");
		assertEquals(BackgroundMappingType.HEMISPHERICAL, BACKGROUND_MAPPING_TYPE);
		assertEquals(DEFAULT_PREDEFINED1_FILE_STRING, IMAGE_FILE_STRING);

		// A real 4 x 2 PNG in the temporary folder, for the file chooser to accept.
		File png = tmp.newFile("own.png");
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// approveSelection closes the chooser as if the open button were pressed; the chosen
		// file's absolute path becomes the user image.
		clickAndAnswer("userChoiceButton", "Choose a Background Image", w -> {
			JFileChooser fc = (JFileChooser) find(w, k -> k instanceof JFileChooser);
			fc.setSelectedFile(png);
			fc.approveSelection();
		});
		assertEquals(png.getAbsolutePath(), USER_IMAGE_FILE_STRING);
		assertTrue(isUsingUserImage());
		// Window mapping is set while the user image is chosen, predefined image 2 then brings
		// spherical, and choosing the user image again must bring back window mapping and its
		// file, so each image choice keeps its own mapping.
		click("radioBackgroundMappingWindow");
		click("radioImagePredefined2");
		assertEquals(BackgroundMappingType.SPHERICAL, BACKGROUND_MAPPING_TYPE);
		click("radioImageUserChoice");
		assertEquals(BackgroundMappingType.WINDOW, BACKGROUND_MAPPING_TYPE);
		assertEquals(png.getAbsolutePath(), IMAGE_FILE_STRING);
		// Called directly rather than through the button, to reset the statics for later tests.
		restoreDefaults();
	}
}
