/*
 * Reads and writes a wait time and a fly-to time, each paired with a flag saying whether that
 * value is used.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

public interface AnimTimeInterface {

	public void setUseWaitTime(boolean use);

	public boolean getUseWaitTime();

	public float getWaitTime();

	public void setWaitTime(float waitTime);

	public void setUseFlyToTime(boolean use);

	public boolean getUseFlyToTime();

	public float getFlyToTime();

	public void setFlyToTime(float flyToTime);

}
