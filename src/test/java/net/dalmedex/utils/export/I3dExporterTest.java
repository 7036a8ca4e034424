/*
 * Exercises I3dExporter against an in-memory host. exportI3D writes a serialized header followed
 * by the scene tree to a stream, and exportI3DX writes a zip archive holding that stream plus
 * render-style properties, a background image with its properties, and texture files. The host
 * records the exporter's callbacks in calls, so each test checks both the output and the callback
 * order. BackgroundsDialog's shared statics are forced to a user image background before each test
 * and put back after it.
 */
package net.dalmedex.utils.export;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import net.dalmedex.TestClient;
import net.dalmedex.i3d.I3dOptionsHeader;
import net.dalmedex.i3d.I3dProgressBarInterface;
import net.dalmedex.i3d.io.I3dTextureType;
import net.dalmedex.i3d.model.I3dExportable;
import net.dalmedex.i3d.model.I3dExportableTexture;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.ui.backgrounds.BackgroundsDialog;
import net.dalmedex.utils.RenderStylePropertiesHost;
import net.dalmedex.utils.RenderStylePropertiesTest;

public class I3dExporterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A small exportable tree; assertScene reads it back and checks the root's name and the name
	 * of its second child.
	 */
	static class Node implements I3dExportable {
		String name;
		List<Node> kids = new ArrayList<Node>();
		Node(String name, Node... kids) { this.name = name; this.kids.addAll(Arrays.asList(kids)); }
	}

	static class Header extends I3dOptionsHeader {
		int version = 3;
	}

	/**
	 * Only pixel (0,0) is set, so reading that pixel back from the archive tells which of two
	 * same-named textures was kept.
	 */
	static I3dExportableTexture tex(final String name, final int rgb) {
		final BufferedImage im = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		im.setRGB(0, 0, rgb);
		return tex(name, im);
	}

	static I3dExportableTexture tex(final String name, final BufferedImage im) {
		return new I3dExportableTexture() {
			public File getFile() { return new File("/models/" + name); }
			public BufferedImage getTextureImage() { return im; }
		};
	}

	/**
	 * JUnit makes a new instance for every test, so these fields start fresh and a test may
	 * reassign them before exporting. The two wood.png entries differ only in their colour at
	 * (0,0).
	 */
	I3dTextureType textureType = I3dTextureType.TEXTURE_TYPE_LOSSLESS;
	List<I3dExportableTexture> textures = Arrays.asList(tex("wood.png", 0xff00ff00), tex("wood.png", 0xffff0000), tex("stone.png", 0));
	final ArrayList<String> calls = new ArrayList<String>();
	final I3dProgressBarInterface bar = new I3dProgressBarInterface() {
		public void startProgress(String message, int max) {}
		public void updateProgress(int progress) {}
		public void endStatusDisplay() { calls.add("end"); }
	};
	final I3dExporterHost host = new I3dExporterHost() {
		public void explodeI3dGeometryFromRoot() { calls.add("explode"); }
		public List<Animation> getAllAnimations() { return Collections.emptyList(); }
		public I3dOptionsHeader getDataHeadder() { return new Header(); }
		public I3dExportable getRoot() { return new Node("root", new Node("a"), new Node("b")); }
		public void reIndexI3dGeometryFromRoot() { calls.add("reindex"); }
		public ArrayList<I3dExportableTexture> getTextureList() {
			return new ArrayList<I3dExportableTexture>(textures);
		}
		public JFrame getFrame() { return null; }
		public float getTextureCompressionQuality() { return 1; }
		public I3dTextureType getTextureType() { return textureType; }
		public I3dExportableTexture getUserBackgroundImage() { return tex("sky.png", 0xff0000ff); }
		// Records the name, the extension and the flag; the archive test expects true only for the
		// background image.
		public void prepareTextureFileForUpload(I3dExportableTexture t, String ext, boolean original) {
			calls.add(t.getFile().getName() + " " + ext + " " + original);
		}
		public void notifyProgressAfterStart(I3dProgressBarInterface progressBar) {}
		public RenderStylePropertiesHost getRenderStylePropertesHost() { return new RenderStylePropertiesTest.Host(); }
		public boolean shouldWriteBackgroundFiles() { return true; }
	};

	Field preview;
	boolean previewWas;

	@Before
	public void userBackgroundImage() throws Exception {
		TestClient.get();
		// The field is private and static, so it is read and set through reflection on null, with
		// the old value kept for restore.
		preview = BackgroundsDialog.class.getDeclaredField("imagePreviewLoaded");
		preview.setAccessible(true);
		previewWas = preview.getBoolean(null);
		preview.setBoolean(null, true);
		BackgroundsDialog.BACKGROUND_PAINT_TYPE = BackgroundsDialog.BackgroundPaintType.IMAGE;
		BackgroundsDialog.IMAGE_CHOICE = BackgroundsDialog.ImageChoice.USER_CHOICE;
	}

	@After
	public void restore() throws Exception {
		// Runs even when a test fails, so these shared statics never leak into other tests.
		preview.setBoolean(null, previewWas);
		BackgroundsDialog.restoreDefaults();
	}

	/**
	 * Reads the header first and then the root node; a cast fails if the stream holds them in
	 * another order.
	 */
	static void assertScene(InputStream in) throws Exception {
		ObjectInputStream o = new ObjectInputStream(in);
		assertEquals(3, ((Header) o.readObject()).version);
		Node root = (Node) o.readObject();
		assertEquals("root", root.name);
		assertEquals("b", root.kids.get(1).name);
	}

	@Test
	public void i3dStreamHoldsHeaderThenTree() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a null progress bar no end call is recorded, and the host is asked to explode and
		// then to reindex.
		I3dExporter.exportI3D(host, out, true, true, null);
		assertScene(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("[explode, reindex]", calls.toString());
	}

	@Test
	public void i3dxArchiveHoldsModelRenderStylesBackgroundAndEachTextureOnce() throws Exception {
		File dst = new File(tmp.getRoot(), "model");
		// Given the path model, the archive is written as model.i3Dx, and 0 comes back.
		assertEquals(0, I3dExporter.exportI3DX(host, dst, false, true, bar));
		// Every texture in the list gets a prepare call, duplicates included, though the archive
		// keeps only one wood.png; the background goes first and the bar ends last.
		assertEquals("[sky.png png true, wood.png png false, wood.png png false, stone.png png false, end]", calls.toString());
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "model.i3Dx"))) {
			TreeMap<String, ZipEntry> files = new TreeMap<String, ZipEntry>();
			for (ZipEntry e : Collections.list(zip.entries()))
				if (!e.isDirectory())
					files.put(e.getName().replaceFirst("^[^/.]*\\.i3d", "M"), e);
			assertEquals("[M, M.bg/__bg_iv_13579__.properties, M.bg/sky.png, M.renderstyles/__iv_rs_13579__.properties, M.textures/stone.png, M.textures/wood.png]",
					files.keySet().toString());
			assertScene(zip.getInputStream(files.get("M")));
			Properties bg = new Properties();
			bg.load(zip.getInputStream(files.get("M.bg/__bg_iv_13579__.properties")));
			assertEquals("IMAGE", bg.getProperty("paint_type"));
			Properties rs = new Properties();
			rs.load(zip.getInputStream(files.get("M.renderstyles/__iv_rs_13579__.properties")));
			assertEquals("VERTEX_AO_SHADED", rs.getProperty("RenderShadingChoice"));
			// The blue sky and the green wood show that the background and the first wood.png were
			// written, not the red second one.
			assertEquals(0xff0000ff, ImageIO.read(zip.getInputStream(files.get("M.bg/sky.png"))).getRGB(0, 0));
			assertEquals(0xff00ff00, ImageIO.read(zip.getInputStream(files.get("M.textures/wood.png"))).getRGB(0, 0));
		}
	}

	@Test
	public void lossyArchiveHoldsTexturesWithAndWithoutAlphaAsJpg() throws Exception {
		textureType = I3dTextureType.TEXTURE_TYPE_LOSSY;
		// One RGB and one ARGB image with swapped sizes, so each decoded size tells which texture
		// it came from.
		textures = Arrays.asList(tex("wood.jpg", new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB)),
				tex("glass.jpg", new BufferedImage(2, 4, BufferedImage.TYPE_INT_ARGB)));
		assertEquals(0, I3dExporter.exportI3DX(host, new File(tmp.getRoot(), "lossy"), false, true, bar));
		TreeSet<String> jpgs = new TreeSet<String>();
		try (ZipFile zip = new ZipFile(new File(tmp.getRoot(), "lossy.i3Dx"))) {
			for (ZipEntry e : Collections.list(zip.entries()))
				if (e.getName().endsWith(".jpg")) {
					BufferedImage im = ImageIO.read(zip.getInputStream(e));
					// Keeps only the bare file name and the decoded size, e.g. glass.jpg 2x4,
					// since JPEG compression alters pixel values.
					jpgs.add(e.getName().replaceFirst(".*/", "") + " " + im.getWidth() + "x" + im.getHeight());
				}
		}
		assertEquals("[glass.jpg 2x4, wood.jpg 4x2]", jpgs.toString());
	}

	@Test
	public void existingFileIsOverwrittenButADirectoryIsRefused() throws Exception {
		// newFile creates an empty file first, so this export, through the overload with one more
		// false flag, must replace it.
		File dst = tmp.newFile("old.i3dx");
		assertEquals(0, I3dExporter.exportI3DX(host, dst, false, true, bar, false));
		assertTrue(new ZipFile(dst).size() > 0);
		// A folder already sits where the archive would go; the export must throw an IOException
		// whose message starts with Unable to overwrite.
		tmp.newFolder("dir.i3Dx");
		try {
			I3dExporter.exportI3DX(host, new File(tmp.getRoot(), "dir.i3Dx"), false, true, bar, false);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Unable to overwrite"));
		}
	}
}
