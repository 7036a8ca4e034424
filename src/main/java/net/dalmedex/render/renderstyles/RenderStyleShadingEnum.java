/*
 * Lists the selectable shading styles, each pairing a short display name with an HTML-wrapped
 * description; the two ambient-occlusion styles warn that first use on a model takes extra
 * processing.
 */
package net.dalmedex.render.renderstyles;

public enum RenderStyleShadingEnum{
	STANDARD("Cirrus", "<html>The default style with even shading throughout.  For that " +
			"classic 3D look and feel.</html>"),
	VERTEX_AO_SHADED("Nimbus", "<html>This style will darken some areas for more contrast " +
			"and depth.  Selecting this for the first time with each model will result in " +
			"more processing time.</html>"),
	TEXTURE_AO_SHADED("Cumulus", "<html>This style will create soft shadows in corners.  " +
			"Selecting this for the first time with each model will result in more " +
			"processing time.</html>");
	
	private String name;
	private String description;

	private RenderStyleShadingEnum(String n, String d) {
		this.name = n;
		this.description = d;
	}

	/**
	 * Returns the display name given in the constructor, not the constant's identifier that name()
	 * returns.
	 */
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
}
