/*
 * Selects the axis a slider moves along and measures its value on.
 */
package net.dalmedex.ui.gl;

public enum UISliderType {
	HORIZONTAL, VERTICAL
}
