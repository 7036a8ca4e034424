/*
 * Stand-in for JAGaToo's TextureMode, which no registry serves: only the constant that
 * net.dalmedex.ui.gl.UIFloatingHud writes to the renderer's state cache.
 */
package org.jagatoo.opengl.enums;

public enum TextureMode {
	MODULATE;
}
