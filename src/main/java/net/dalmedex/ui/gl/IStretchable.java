package net.dalmedex.ui.gl;

/**
 * An IStretchable element in IceVision
 *
 */
public interface IStretchable {
	
	public void refactorDimensions(float newhorifact, float newvertifact);
	
}
