/*
 * Builds FBOs on RecordingGL and checks size rounding, which attachments are made, bind state,
 * blitting and deletion. It reads the logged calls and FBO's static record of the bound
 * framebuffer. The recorder is an instance field, so each test gets a fresh log. The @After step
 * binds framebuffer 0 so that one test's bound state does not carry into the next.
 */
package net.dalmedex.render;

import static javax.media.opengl.GL.*;
import static org.junit.Assert.*;

import net.dalmedex.TestClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class FBOTest {
	RecordingGL r = new RecordingGL();

	@BeforeClass
	public static void setUpClient() {
		TestClient.get();
	}

	@After
	public void unbindAll() {
		FBO.glBindFramebufferEXT(r.gl, GL_FRAMEBUFFER_EXT, 0, -1, -1);
	}

	@Test
	public void createBindUnbindAndBlit() {
		FBO src = new FBO(r.gl, 300, 200, 1, false, true, false, true, false, false);
		assertEquals(512, src.getWidth()); // rounded up to powers of two
		assertEquals(256, src.getHeight());
		assertTrue(src.getAttachedColorTexture() > 0 && src.getAttachedDepthBufferOrTexture() > 0);
		assertEquals(0, FBO.getCurrentBoundFrameBuffer()); // left unbound after creation
		src.bind(r.gl);
		assertTrue(src.isActive() && src.isComplete());
		assertEquals(src.getFrameBuffer(), FBO.getCurrentBoundFrameBuffer());
		// Binding sets the viewport to the full rounded size, not the requested 300 x 200.
		assertEquals("0 0 512 256", r.last("glViewport"));
		src.unbind(r.gl);
		assertFalse(src.isActive());
		assertEquals(0, FBO.getCurrentBoundFrameBuffer());

		FBO dst = new FBO(r.gl, 64, 32, false);
		// setupBlit copies the 512 x 256 source into the 64 x 32 target once per buffer and leaves
		// dst bound.
		FBO.setupBlit(r.gl, src, dst);
		assertEquals(3, r.find("glBlitFramebufferEXT 0 0 512 256 0 0 64 32").size()); // colour, depth, stencil
		assertEquals(dst.getFrameBuffer(), FBO.getCurrentBoundFrameBuffer());
		src.deleteAttachments(r.gl);
		// deleteAttachments resets the framebuffer, colour texture and depth texture ids to -1.
		assertArrayEquals(new int[] { -1, -1, -1 }, new int[] { src.getFrameBuffer(), src.getAttachedColorTexture(), src.getAttachedDepthTexture() });
	}

	@Test
	public void attachmentRules() {
		FBO f = new FBO(r.gl, 300, 200, 2, true, true, true, true, true, true);
		// 300 first rounds to 512, and the factor 2 doubles it to 1024.
		assertEquals(1024, f.getWidth()); // powerOf2 2 doubles the width
		assertEquals(-1, f.getAttachedColorTexture()); // renderbuffers win over textures
		assertTrue(f.getAttachedColorBuffer() > 0 && f.getAttachedDepthBuffer() > 0);
		// Colour and depth each get a multisampled renderbuffer with 8 samples.
		assertEquals(2, r.find("glRenderbufferStorageMultisampleEXT " + GL_RENDERBUFFER_EXT + " 8").size());
		// stencil without depth falls back to a packed depth-stencil renderbuffer
		f = new FBO(r.gl, 64, 64, 0, false, true, false, false, true, false);
		assertTrue(f.usesRenderBufferForDepth() && f.getAttachedDepthBuffer() > 0);
		assertNotNull(r.last("glRenderbufferStorageEXT " + GL_RENDERBUFFER_EXT + " " + GL_DEPTH24_STENCIL8_EXT + " 64 64"));
		f.bindDepth(r.gl); // a depth renderbuffer binds no texture
		assertEquals("" + f.getAttachedDepthBuffer(), r.last("glBindRenderbufferEXT " + GL_RENDERBUFFER_EXT));
		assertNull(r.last("glBindTexture " + GL_TEXTURE_2D + " -1"));
		// Muting the status check makes it answer 0, which bind then treats as incomplete.
		r.muted.add("glCheckFramebufferStatusEXT");
		f.bind(r.gl); // incomplete: still bound, but flagged
		assertFalse(f.isComplete());
		assertEquals(f.getFrameBuffer(), FBO.getCurrentBoundFrameBuffer());
	}
}
