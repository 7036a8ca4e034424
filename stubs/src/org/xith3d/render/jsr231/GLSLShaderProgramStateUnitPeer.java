/*
 * Stand-in for Xith3D's GLSLShaderProgramStateUnitPeer, which no registry serves: only the
 * shader support query that net.dalmedex.ui.gl.UIFloatingHud makes.
 */
package org.xith3d.render.jsr231;

import javax.media.opengl.GL;

public class GLSLShaderProgramStateUnitPeer {
	/**
	 * @return true when the GL has the GL_ARB_shader_objects extension.
	 */
	public static boolean areARBShaderObjectsSupported(GL gl) {
		return gl.isExtensionAvailable("GL_ARB_shader_objects");
	}
}
