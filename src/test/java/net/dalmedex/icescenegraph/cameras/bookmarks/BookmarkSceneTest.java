/*
 * Checks bookmark thumbnails: a refresh takes a screenshot through the client and scales it to 128
 * × 96, and saveScaledImage fits a tall shot by its height.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

import static net.dalmedex.icescenegraph.SceneFixture.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import net.dalmedex.icescenegraph.cameras.ScreenshotHandler;

import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarkSceneTest {

	@BeforeClass
	public static void setUpClient() {
		client();
	}

	@Test
	public void thumbnailsFromScreenshots() throws Exception {
		BookmarkScene b = new BookmarkScene("b", new float[] { 10, 20, 30 }, UP, UP, 50, null);
		b.refreshScreenshotThumbnail();
		// Waits until the capture has ended and the bookmark's handler is released.
		until(() -> !client().capturingScreenshot() && BookmarkScene.getHandler(b) == null);
		BufferedImage t = b.getThumbnail(); // from the example's 800x600 shot coloured by the origin
		assertEquals(128, t.getWidth());
		assertEquals(96, t.getHeight());
		assertEquals(0x0a141e, t.getRGB(64, 48) & 0xffffff);
		ScreenshotHandler h = new ScreenshotHandler();
		h.screenshot(new BufferedImage(167, 394, BufferedImage.TYPE_INT_RGB));
		b.saveScaledImage(h); // a tall shot is fitted by its height
		// 167 × 128 / 394 = 54.25, kept as 54.
		assertEquals(54, b.getThumbnail().getWidth());
		assertEquals(128, b.getThumbnail().getHeight());
	}
}
