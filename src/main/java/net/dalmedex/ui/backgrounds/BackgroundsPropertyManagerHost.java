/*
 * loadFile calls these hooks to refresh the gradient texture and handle user images.
 */
package net.dalmedex.ui.backgrounds;

public interface BackgroundsPropertyManagerHost {
	public void updateBackgroundGradientTexture();
	public void writeOutUserTexture(String filename);
}
