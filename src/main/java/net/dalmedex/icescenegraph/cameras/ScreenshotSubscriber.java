/*
 * Receives a captured image, reports whether one has arrived, and returns it.
 */
package net.dalmedex.icescenegraph.cameras;

import java.awt.image.BufferedImage;

public interface ScreenshotSubscriber {
	public void screenshot(BufferedImage screenShot);
	public boolean isDone();
	public BufferedImage getImage();
}
