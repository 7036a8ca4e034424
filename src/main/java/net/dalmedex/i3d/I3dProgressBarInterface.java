package net.dalmedex.i3d;

/**
 * Shows the progress of a long task, such as an export or an ambient-occlusion bake.
 */
public interface I3dProgressBarInterface {

	/**
	 * Shows the message and a bar that runs from 0 to max.
	 */
	public void startProgress(String message, int max);

	public void updateProgress(int progress);

	public void endStatusDisplay();
}
