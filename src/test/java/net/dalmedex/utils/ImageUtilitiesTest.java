/*
 * Tests ImageUtilities writing images to files: a vertical flip on request, images of a custom
 * type, the format chosen by file extension, and writing out a texture while counting its bytes.
 * Most images are 2 x 3 with red, green and blue rows, so a flip shows as swapped row colours.
 * Files go to a temporary folder that JUnit removes after each test.
 */
package net.dalmedex.utils;

import static org.junit.Assert.*;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.dalmedex.TestClient;
import net.dalmedex.i3d.model.I3dExportableTexture;

public class ImageUtilitiesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	/** A 2 x 3 image whose rows are red, green, blue. */
	static BufferedImage rows(int type) {
		return rows(new BufferedImage(2, 3, type));
	}

	/**
	 * Fills the given image in place and returns it, so any image type can be used, custom ones
	 * included.
	 */
	static BufferedImage rows(BufferedImage im) {
		int[] c = { 0xffff0000, 0xff00ff00, 0xff0000ff };
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 2; x++)
				im.setRGB(x, y, c[y]);
		return im;
	}

	@Test
	public void flippedPngIsWrittenAndTheSourceKept() throws Exception {
		BufferedImage im = rows(BufferedImage.TYPE_INT_ARGB);
		// The upper-case .PNG extension must still be written as PNG.
		File f = new File(tmp.getRoot(), "a.PNG");
		ImageUtilities.writeImage(f, im, .9f, true);
		BufferedImage back = ImageIO.read(f);
		// Row y of the file must match row 2 - y of the source, so file row 0 holds the blue row,
		// while the source itself keeps red on top.
		for (int y = 0; y < 3; y++)
			assertEquals(im.getRGB(1, 2 - y), back.getRGB(1, y));
		assertEquals(0xffff0000, im.getRGB(0, 0));

		// Opaque sRGB with 16-bit components gives TYPE_CUSTOM; the flipped write must still put
		// blue on top.
		ColorModel cm = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_sRGB), false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_USHORT); // a custom image type, as some decoded images have
		BufferedImage custom = rows(new BufferedImage(cm, cm.createCompatibleWritableRaster(2, 3), false, null));
		assertEquals(BufferedImage.TYPE_CUSTOM, custom.getType());
		ImageUtilities.writeImage(f, custom, .9f, true);
		assertEquals(0xff0000ff, ImageIO.read(f).getRGB(0, 0));
	}

	@Test
	public void jpgWrittenOtherExtensionsNot() throws Exception {
		File jpg = new File(tmp.getRoot(), "a.jpg");
		ImageUtilities.writeImage(jpg, rows(BufferedImage.TYPE_INT_RGB), .9f, false);
		BufferedImage back = ImageIO.read(jpg);
		assertEquals(2, back.getWidth());
		assertEquals(3, back.getHeight());
		File gif = new File(tmp.getRoot(), "a.gif");
		// A gif extension is not written at all, so no file appears.
		ImageUtilities.writeImage(gif, rows(BufferedImage.TYPE_INT_RGB), .9f, false);
		assertFalse(gif.exists());
	}

	@Test
	public void writeOutAndCountBytesToFileOrTemp() {
		// A path under a folder that does not exist, made unique by the nano time; only its name
		// is used below.
		final File named = new File("/nowhere/tex_" + System.nanoTime() + ".png");
		I3dExportableTexture t = new I3dExportableTexture() {
			public File getFile() { return named; }
			public BufferedImage getTextureImage() { return rows(BufferedImage.TYPE_INT_ARGB); }
		};
		File f = new File(tmp.getRoot(), "t.png");
		// With a target file the count must equal that file's length.
		long n = ImageUtilities.writeOutAndCountBytes(f, t, 1);
		assertTrue(n > 0);
		assertEquals(f.length(), n);
		File temp = new File(FileUtilities.USER_TEMP_DIRECTORY_STRING, named.getName());
		// With no target the texture goes to the user temp folder under its own file name and is
		// counted the same; the file is deleted afterwards.
		assertEquals(n, ImageUtilities.writeOutAndCountBytes(null, t, 1));
		assertTrue(temp.delete());
	}
}
