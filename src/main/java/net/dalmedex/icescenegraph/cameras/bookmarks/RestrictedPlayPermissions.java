/*
 * Holds a single fly-to time, given at construction and replaceable through its setter.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

public class RestrictedPlayPermissions {
	
	private float flyToTime;
	
	public RestrictedPlayPermissions(float flyToTime) {
		this.flyToTime = flyToTime;
	}
	
	public void setFlyToTime(float flyToTime) {
		this.flyToTime = flyToTime;
	}
	
	public float getFlyToTime() {
		return flyToTime;
	}
}
