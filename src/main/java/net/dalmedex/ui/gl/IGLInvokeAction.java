package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import javax.media.opengl.GL;

/**
 * An action to invoke on the GL thread.
 *
 */
public interface IGLInvokeAction {
	
	/**
	 * Work queued for the GL thread, given its GL and GLUT.
	 */
	public void run(GL gl, GLUT glut);
	
}
