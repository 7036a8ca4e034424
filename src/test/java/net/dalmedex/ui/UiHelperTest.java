/*
 * Checks the image helpers of UiHelper: text drawn into an image, a filled part of a circle, image
 * loading with an optional vertical flip, the bundled placeholder art, and screen bounds lookup.
 * Each test calls a helper directly and inspects the returned pixels or rectangles. The class
 * setup only makes sure the shared test client exists before any helper runs.
 */
package net.dalmedex.ui;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;

public class UiHelperTest {

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	/**
	 * Counts pixels in the half-open box x0..x1-1 by y0..y1-1 whose alpha, the top 8 bits of the
	 * ARGB int, is above 128; a fully opaque pixel (alpha 255) counts, one with alpha 0x80 (128)
	 * does not.
	 */
	static int opaque(BufferedImage im, int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if ((im.getRGB(x, y) >>> 24) > 128)
					n++;
		return n;
	}

	@Test
	public void textIsDrawnWithShadowAndWrappedAndEmptyTextLeavesAClearImage() {
		// A 200 x 100 image with text size 20 in red and the shadow flag set; the asserts below
		// expect all ink in the top 40 rows and none in the left 20 columns.
		BufferedImage im = UiHelper.text2Image(200, 100, "Hi", 20, Color.red, true);
		assertTrue(opaque(im, 20, 0, 200, 40) > 0);
		assertEquals(0, opaque(im, 0, 0, 20, 100) + opaque(im, 0, 40, 200, 100)); // one line, right of the margin
		// Pure opaque red is the text itself and pure opaque black is taken as its shadow, so both
		// must appear somewhere in the top band.
		boolean red = false, black = false;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 40; y++) {
				red |= im.getRGB(x, y) == 0xffff0000;
				black |= im.getRGB(x, y) == 0xff000000;
			}
		assertTrue(red && black);
		// Six words do not fit on one 200 px line at this size, so ink is expected below row 40,
		// where a second line starts.
		assertTrue(opaque(UiHelper.text2Image(200, 100, "one two three four five six", 20, Color.red, false), 0, 40, 200, 100) > 0);
		// Empty text must give an image with no pixel above half alpha.
		assertEquals(0, opaque(UiHelper.text2Image(20, 20, "", 10, Color.red, true), 0, 0, 20, 20));
	}

	@Test
	public void hemiCircleFillsTheUpperHalfAroundStraightUp() {
		// With a 180 degree span, (50,60) just below the centre and (5,98) near the lower-left
		// corner must be opaque blue, while rows 0 to 48 stay clear; in pixel rows, which grow
		// downward, the fill therefore lies in the lower half.
		BufferedImage im = UiHelper.drawHemiCircle(100, 100, Color.blue, 180);
		assertEquals(0xff0000ff, im.getRGB(50, 60));
		assertEquals(0xff0000ff, im.getRGB(5, 98));
		assertEquals(0, opaque(im, 0, 0, 100, 49));
		im = UiHelper.drawHemiCircle(100, 100, Color.blue, 90); // 45..135 degrees
		assertEquals(0xff0000ff, im.getRGB(50, 60));
		// The narrower wedge leaves both lower corners outside it, so they are fully transparent
		// (0).
		assertEquals(0, im.getRGB(5, 98));
		assertEquals(0, im.getRGB(95, 98));
	}

	@Test
	public void loadImageFlipsOnRequestAndGivesNullWhenMissing() {
		// The same file loaded plain and with the flip flag; row 0 of one must equal the last row
		// of the other at column 3.
		BufferedImage a = UiHelper.loadImage("resources/images/backgrounds/rect.jpg");
		BufferedImage b = UiHelper.loadImage("resources/images/backgrounds/rect.jpg", true);
		int h = a.getHeight();
		assertEquals(a.getRGB(3, 0), b.getRGB(3, h - 1));
		assertEquals(a.getRGB(3, h - 1), b.getRGB(3, 0));
		// A missing resource gives null rather than an exception.
		assertNull(UiHelper.loadImage("resources/none.jpg"));
	}

	/**
	 * Colour of the top-left pixel of a bundled PNG under resources/images, used to tell two
	 * button states apart.
	 */
	static int colour(String name) {
		return UiHelper.loadImage("resources/images/" + name + ".png").getRGB(0, 0);
	}

	@Test
	public void placeholderArtIsOpaqueAndEachButtonStateDiffers() throws Exception {
		// The images folder is resolved through the class loader as a File, which works only when
		// the resources sit unpacked on disk, not inside a jar.
		File dir = new File(UiHelper.class.getClassLoader().getResource("resources/images").toURI());
		try (Stream<Path> files = Files.walk(dir.toPath())) {
			// The method reference is cast to Iterable so the filtered stream can drive a for-each
			// loop; every PNG found must have alpha 0xff at every pixel.
			for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".png"))::iterator) {
				BufferedImage im = ImageIO.read(f.toFile());
				for (int y = 0; y < im.getHeight(); y++)
					for (int x = 0; x < im.getWidth(); x++)
						assertEquals(f.toString(), 0xff, im.getRGB(x, y) >>> 24);
			}
		}
		// Entries are read in pairs, such as a button and its pressed form or two states of one
		// button; the two in each pair must differ in top-left colour.
		String[] pairs = { "mediabar/play", "mediabar/play_p", "mediabar/paused", "mediabar/paused_p", "mediabar/stop", "mediabar/stop_p",
				"mediabar/fwd", "mediabar/fwd_p", "mediabar/backwd", "mediabar/backwd_p", "mediabar/muted", "mediabar/unmuted",
				"doffov/dof_on", "doffov/dof_off", "doffov/fov_default_btn", "doffov/fov_default_btn_p" };
		for (int i = 0; i < pairs.length; i += 2)
			assertNotEquals(pairs[i], colour(pairs[i]), colour(pairs[i + 1]));
	}

	@Test
	public void screenBoundsOfAPointOrRectangle() {
		// Bounds of the screen holding the origin; the first x past its right edge, s.x + s.width,
		// is expected to lie on no screen and so gives null.
		Rectangle s = UiHelper.getScreenBounds(0, 0);
		assertTrue(s.contains(0, 0));
		assertNull(UiHelper.getScreenBounds(s.x + s.width, 0));
		// The rectangle spans -50..50, so only its centre (0,0) is on that screen; the next one
		// has its centre at (-450,-450), on no screen, and gives null.
		assertEquals(s, UiHelper.getScreenBounds(new Rectangle(-50, -50, 100, 100))); // centre on screen
		assertNull(UiHelper.getScreenBounds(new Rectangle(-500, -500, 100, 100)));
	}
}
