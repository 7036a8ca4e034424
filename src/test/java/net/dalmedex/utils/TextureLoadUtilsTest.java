/*
 * Loads a 32-by-32 PNG resource through TextureLoadUtils and checks two things: from the recorded
 * GL calls, that the boolean argument picks the texture's minifying filter (false gives
 * GL_NEAREST, true gives GL_LINEAR), and that a missing resource gives null instead of throwing.
 */
package net.dalmedex.utils;

import static javax.media.opengl.GL.*;
import static org.junit.Assert.*;

import com.sun.opengl.util.texture.Texture;

import net.dalmedex.TestClient;
import net.dalmedex.render.RecordingGL;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextureLoadUtilsTest {

	@BeforeClass
	public static void setUpClient() {
		TestClient.get();
	}

	@Test
	public void loadTextureFromResource() {
		RecordingGL r = new RecordingGL();
		Texture t = TextureLoadUtils.loadTexture("resources/images/mediabar/fwd.png", false);
		assertEquals(32, t.getImageWidth());
		assertEquals(32, t.getImageHeight());
		String minFilter = "glTexParameteri " + GL_TEXTURE_2D + " " + GL_TEXTURE_MIN_FILTER + " ";
		assertEquals(GL_NEAREST + "", r.last(minFilter));
		TextureLoadUtils.loadTexture("resources/images/mediabar/fwd.png", true);
		assertEquals(GL_LINEAR + "", r.last(minFilter));
		assertNull(TextureLoadUtils.loadTexture("resources/images/missing.png", true));
	}
}
