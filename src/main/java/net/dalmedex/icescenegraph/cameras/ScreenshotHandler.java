package net.dalmedex.icescenegraph.cameras;

import java.awt.image.BufferedImage;

/**
 * Holds one captured image; isDone turns true only once screenshot has stored it.
 */
public class ScreenshotHandler implements ScreenshotSubscriber {

	private volatile boolean done = false;
	private BufferedImage screenShotImage = null;

	@Override
	public void screenshot(BufferedImage screenShot) {
		// Stored before the volatile done is set, so a caller on another thread that sees isDone
		// true also finds the image.
		this.screenShotImage = screenShot;
		done = true;
	}

	@Override
	public boolean isDone() {
		return done;
	}

	@Override
	public BufferedImage getImage() {
		return screenShotImage;
	}

}
