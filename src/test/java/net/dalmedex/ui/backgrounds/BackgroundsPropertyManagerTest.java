/*
 * Tests saving and loading the background settings as a properties file. The settings live in
 * static fields of BackgroundsDialog, so each test sets them directly and the After method
 * restores defaults. A host stub records each callback in calls, "gradient" for a gradient texture
 * update and the file name for a user texture to write out, so the tests can assert which
 * callbacks a load made and in what order.
 */
package net.dalmedex.ui.backgrounds;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import javax.vecmath.Color3f;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.dalmedex.TestClient;
import net.dalmedex.ui.backgrounds.BackgroundsDialog.BackgroundMappingType;
import net.dalmedex.ui.backgrounds.BackgroundsDialog.BackgroundPaintType;
import net.dalmedex.ui.backgrounds.BackgroundsDialog.ImageChoice;

public class BackgroundsPropertyManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final ArrayList<String> calls = new ArrayList<String>();
	final BackgroundsPropertyManagerHost host = new BackgroundsPropertyManagerHost() {
		public void updateBackgroundGradientTexture() { calls.add("gradient"); }
		public void writeOutUserTexture(String filename) { calls.add(filename); }
	};

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	@After
	public void restore() {
		BackgroundsDialog.restoreDefaults();
	}

	/**
	 * Writes text into a new temporary file; the try block closes the writer so the text is
	 * flushed before the file is loaded.
	 */
	File write(String text) throws IOException {
		File f = tmp.newFile();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	@Test
	public void gradientSettingsSaveAndLoadBack() {
		BackgroundsDialog.BACKGROUND_PAINT_TYPE = BackgroundPaintType.GRADIENT;
		BackgroundsDialog.GRADIENT_COLOR_1 = new Color3f(1, 0, 0);
		BackgroundsDialog.GRADIENT_COLOR_2 = new Color3f(0, .5f, 1);
		BackgroundsDialog.BACKGROUND_MAPPING_TYPE = BackgroundMappingType.WINDOW;
		BackgroundsDialog.HORZ_TILE = 2;
		BackgroundsDialog.VERT_TILE = 3;
		BackgroundsDialog.GRADIENT_ANGLE = 30;
		// Saves into the temporary folder and then resets every field, so the load below must
		// bring each value back from the file, not from memory.
		File f = BackgroundsPropertyManager.saveFile(tmp.getRoot().getPath());
		BackgroundsDialog.restoreDefaults();

		// A gradient load is expected to ask the host for exactly one gradient texture update.
		BackgroundsPropertyManager.loadFile(host, f, null);
		assertEquals(BackgroundPaintType.GRADIENT, BackgroundsDialog.BACKGROUND_PAINT_TYPE);
		assertEquals(new Color3f(1, 0, 0), BackgroundsDialog.GRADIENT_COLOR_1);
		assertEquals(new Color3f(0, .5f, 1), BackgroundsDialog.GRADIENT_COLOR_2);
		assertEquals(BackgroundMappingType.WINDOW, BackgroundsDialog.BACKGROUND_MAPPING_TYPE);
		assertEquals(2, BackgroundsDialog.HORZ_TILE, 0);
		assertEquals(3, BackgroundsDialog.VERT_TILE, 0);
		assertEquals(30, BackgroundsDialog.GRADIENT_ANGLE, 0);
		assertEquals("[gradient]", calls.toString());
	}

	@Test
	public void userImageIsAdoptedIfItExistsElseHandedToTheHost() throws IOException {
		File image = tmp.newFile("bg.png");
		// Key=value lines; the user image path is appended to the last key.
		String props = "paint_type=IMAGE\nimage_choice=USER_CHOICE\nuser_choice_file=";
		// An image file that exists becomes the user image directly, with no host call.
		BackgroundsPropertyManager.loadFile(host, write(props + image.getPath()), null);
		assertEquals(image.getPath(), BackgroundsDialog.USER_IMAGE_FILE_STRING);
		// A path that does not exist is not adopted; it is handed to writeOutUserTexture instead,
		// so calls holds only that path.
		BackgroundsPropertyManager.loadFile(host, write(props + "/no/such.png"), null);
		assertEquals("[/no/such.png]", calls.toString());
	}

	@Test
	public void badValuesKeepOrDefaultAndAMissingFileChangesNothing() throws IOException {
		// Keeps the current colour object to check that it is left untouched.
		Color3f solid = BackgroundsDialog.SOLID_COLOR;
		BackgroundsDialog.HORZ_TILE = 5;
		BackgroundsDialog.GRADIENT_ANGLE = 9;
		// A colour with a part that is not a number is ignored and the old object stays; the
		// unparsable tile and the empty angle fall back to 1 and 0 instead of keeping the 5 and 9
		// set above.
		BackgroundsPropertyManager.loadFile(host, write("solid_color=1,x,0\nhorz_tile=abc\nrect_angle=\n"), null);
		assertSame(solid, BackgroundsDialog.SOLID_COLOR);
		assertEquals(1, BackgroundsDialog.HORZ_TILE, 0);
		assertEquals(0, BackgroundsDialog.GRADIENT_ANGLE, 0);

		BackgroundsDialog.HORZ_TILE = 5;
		// A file that does not exist leaves every field as it was: the tile stays 5, the paint
		// type keeps its solid colour default and no host call is made.
		BackgroundsPropertyManager.loadFile(host, new File(tmp.getRoot(), "missing"), null);
		assertEquals(5, BackgroundsDialog.HORZ_TILE, 0);
		assertEquals(BackgroundPaintType.SOLID_COLOR, BackgroundsDialog.BACKGROUND_PAINT_TYPE);
		assertTrue(calls.isEmpty());
	}
}
