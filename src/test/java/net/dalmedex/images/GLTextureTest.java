/*
 * Drives GLTexture against RecordingGL and reads the logged GL calls to check when textures are
 * generated, uploaded, resized and deleted. Each test makes its own recorder. BIND and UPLOAD are
 * prefixes that find and last strip off, so the remaining text holds the bound id or the upload
 * width and height.
 */
package net.dalmedex.images;

import static java.awt.image.BufferedImage.TYPE_INT_ARGB;
import static javax.media.opengl.GL.GL_TEXTURE_2D;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import net.dalmedex.TestClient;
import net.dalmedex.render.RecordingGL;

import org.junit.BeforeClass;
import org.junit.Test;

public class GLTextureTest {
	/**
	 * UPLOAD fixes the target, level 0 and the format value, so the stripped text starts with the
	 * uploaded width and height.
	 */
	static final String BIND = "glBindTexture " + GL_TEXTURE_2D + " ", UPLOAD = "glTexImage2D " + GL_TEXTURE_2D + " 0 6408 ";

	@BeforeClass
	public static void setUpClient() {
		TestClient.get();
	}

	@Test
	public void bindUploadsOnceAsPowerOfTwo() {
		RecordingGL r = new RecordingGL();
		GLTexture t = new GLTexture(new BufferedImage(300, 100, TYPE_INT_ARGB));
		assertTrue(t.bindTexture(r.gl));
		int id = t.getTextureId()[0];
		assertTrue(id > 0);
		assertEquals("" + id, r.last(BIND));
		// The 300 x 100 image is rounded up to 512 x 128, the next powers of two on each side.
		assertEquals(1, r.find(UPLOAD + "512 128 ").size());
		assertEquals(1, r.find("glGenerateMipmapEXT").size()); // mipmaps by default
		assertTrue(t.bindTexture(r.gl));
		assertEquals(1, r.find("glTexImage2D").size()); // no second upload
	}

	@Test
	public void newImageReplacesTextureAndNullFreesIt() {
		RecordingGL r = new RecordingGL();
		GLTexture t = new GLTexture(new BufferedImage(256, 64, TYPE_INT_ARGB), false);
		t.bindTexture(r.gl);
		int id = t.getTextureId()[0];
		assertEquals(1, r.find(UPLOAD + "256 64 ").size()); // powers of two are kept
		assertTrue(r.find("glGenerateMipmapEXT").isEmpty());
		// A width of 4096 is over the 2048 limit, so the upload is clamped rather than rounded.
		t.setImage(new BufferedImage(4096, 64, TYPE_INT_ARGB));
		assertTrue(t.bindTexture(r.gl));
		assertEquals(1, r.find(UPLOAD + "2048 64 ").size()); // at most 2048
		// Replacing the image deletes the old texture on the next bind and generates a new id.
		assertTrue(r.find("glDeleteTextures").size() == 1 && t.getTextureId()[0] != id);
		t.setImage(null);
		// With no image, bind fails, the id becomes -1 and the second texture is deleted as well.
		assertFalse(t.bindTexture(r.gl));
		assertEquals(-1, t.getTextureId()[0]);
		assertEquals(2, r.find("glDeleteTextures").size());
	}
}
