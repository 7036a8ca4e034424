package net.dalmedex.ui.gl;

/**
 * An interface listener so that the client
 * will be notified of {@link UIView} events
 *
 */
public interface IvHudRefreshListener {
	
	public void hudRefreshState(boolean animating);
	
}
