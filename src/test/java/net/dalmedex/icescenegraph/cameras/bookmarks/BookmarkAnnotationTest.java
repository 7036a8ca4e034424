/*
 * Checks that a bookmark's annotation text becomes a texture through the recording GL, is shown on
 * the client when a play or a plain fly-to arrives, stays hidden during plays when the option is
 * off, and is freed when the text is emptied. setUp builds a one-bookmark animation with text;
 * tearDown restores the show option and hides any annotation.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

import static net.dalmedex.icescenegraph.SceneFixture.*;
import static org.junit.Assert.*;

import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.images.GLTexture;
import net.dalmedex.render.RecordingGL;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BookmarkAnnotationTest {
	ExampleClient c = client();
	RecordingGL r = new RecordingGL();
	Animation anim;
	BookmarkScene b;

	@Before
	public void setUp() throws Exception {
		idle();
		anim = anim(1, 0.2f, 0);
		b = anim.getBookmarks().get(0);
		b.setAnnotation("Look at the tower");
		assertFalse(b.isAnnoTextureUpdated());
		// setUp builds the texture, so each test starts with it in place.
		b.updateAnnotationTexture(r.gl);
	}

	@After
	public void tearDown() throws Exception {
		idle();
		BookmarksDialog.PLAY_OPTIONS_SHOW_ANNOTATIONS = true;
		Camera.hideAnnotation();
		c.animations.remove(anim);
		c.currentAnimationIndex = 0;
	}

	@Test
	public void annotationShownWhenPlayArrives() throws Exception {
		GLTexture t = b.getAnnotationTexture();
		assertTrue(b.isAnnoTextureUpdated());
		assertTrue(t.getTextureId()[0] > 0);
		// Exactly one texture upload with these arguments was recorded.
		assertEquals(1, r.find("glTexImage2D 3553 0 6408 1024 128 ").size());
		// Cleared so the assertion below sees only what this play shows.
		c.annotationShown = null;
		c.actionPlayBookmarks(anim);
		idle();
		assertSame(t, c.annotationShown);
	}

	@Test
	public void playOptionAndEmptyText() throws Exception {
		BookmarksDialog.PLAY_OPTIONS_SHOW_ANNOTATIONS = false;
		c.actionPlayBookmarks(anim);
		idle();
		assertNull(c.annotationShown); // hidden during a play
		home();
		c.camera.goTo(0.1f, b, c.camera.getCameraUpVector(), false, false, true, Animation.PathType.LINEAR);
		idle();
		assertSame(b.getAnnotationTexture(), c.annotationShown); // shown on a plain fly-to
		b.setAnnotation("");
		b.updateAnnotationTexture(r.gl);
		assertNull(b.getAnnotationTexture());
		// Emptying the text deletes the old texture.
		assertEquals(1, r.find("glDeleteTextures").size());
	}
}
