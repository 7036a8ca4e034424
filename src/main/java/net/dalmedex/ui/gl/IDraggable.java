package net.dalmedex.ui.gl;

import net.dalmedex.ui.gl.manager.DimensionBounds;

/**
 * An IDraggable UI element in IceVision
 *
 */
public interface IDraggable {
	
	/**
	 * Called while dragging. UIHemiSlider uses only dy.
	 */
	public void processMouseMove(float dx, float dy, float mx, float my);
	
	public void doDraggedAction();
	
	public DimensionBounds getBounds();
	
}
