/*
 * Stand-in for Xith3D's OpenGLStatesCache, which no registry serves: the renderer's record of the
 * GL state it last set, with only the fields that net.dalmedex.ui.gl.UIFloatingHud resets.
 */
package org.xith3d.render;

import org.jagatoo.opengl.enums.TextureMode;

public class OpenGLStatesCache {
	/// Texture environment mode per texture unit.
	public TextureMode[] currentTextureMode = new TextureMode[8];
	/// Texture coordinate generation per texture unit, null when off.
	public Object[] currentTexCoordGen = new Object[8];
	public int currentServerTextureUnit = 0;
	public int currentGLSLShaderProgram = 0;
}
