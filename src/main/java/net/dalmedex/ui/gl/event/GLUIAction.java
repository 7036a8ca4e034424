package net.dalmedex.ui.gl.event;

/**
 * This interface defines all actions to be performed after event triggered.
 */
public interface GLUIAction {
	/**
	 * Called once the triggering event has fired; takes no arguments and returns nothing.
	 */
	public void doAction();

}
