/*
 * Checks how GLIceUtils turns a BufferedImage into bytes for OpenGL and sets up a float luminance
 * texture, with the GL calls captured by a recording GL.
 */
package net.dalmedex.utils;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.TestClient;
import net.dalmedex.render.RecordingGL;

import org.junit.BeforeClass;
import org.junit.Test;

public class GLIceUtilsTest {

	@BeforeClass
	public static void setUpClient() {
		TestClient.get();
	}

	@Test
	public void bytesForOpenGLAreRgbaRowByRow() {
		BufferedImage im = new BufferedImage(1, 2, BufferedImage.TYPE_INT_ARGB);
		im.setRGB(0, 0, 0x80112233);
		im.setRGB(0, 1, 0xff445566);
		// Pixels go out top row first as R, G, B and then A, so 0x80112233 gives 17, 34, 51, -128,
		// since the byte 0x80 reads as -128 in Java; with 3 components the alpha is dropped.
		assertArrayEquals(new byte[] { 17, 34, 51, -128, 68, 85, 102, -1 }, GLIceUtils.getByteArrayForOpenGL(im, 4));
		assertArrayEquals(new byte[] { 17, 34, 51, 68, 85, 102 }, GLIceUtils.getByteArrayForOpenGL(im, 3));
	}

	@Test
	public void floatLuminanceTextureGetsStorage() {
		RecordingGL r = new RecordingGL();
		GLIceUtils.createTextureInOpenGL(r.gl, new int[1], 4, 2, 34840, 1); // GL_LUMINANCE32F
		// The recorded glTexImage2D for the 4 x 2 texture must go on with the luminance format and
		// the float type.
		assertTrue(r.last("glTexImage2D " + GL.GL_TEXTURE_2D + " 0 34840 4 2 0").startsWith(GL.GL_LUMINANCE + " " + GL.GL_FLOAT));
	}
}
