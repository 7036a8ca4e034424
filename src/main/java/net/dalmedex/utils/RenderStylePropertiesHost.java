/*
 * The callbacks RenderStyleProperties needs: getters supply values to save, setters receive loaded
 * values, and the two extra-properties hooks let an implementor write and read its own keys in the
 * same file.
 */
package net.dalmedex.utils;

import java.util.Properties;

import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public interface RenderStylePropertiesHost {
    public RenderStyleShadingEnum getDefaultShadingStyle();
    public void setHasBeenSolved(boolean b, RenderStyleShadingEnum enumValue);
    public void setCurrentShadingRenderSyle(RenderStyleShadingEnum enumValue);
    public void updateUIItemsAccordingToRenderStyleOptions();
    public String getCurrentShadingRenderStyle();
    public boolean hasBeenSolved(RenderStyleShadingEnum shadingEnum);
    public void saveExtraProperties(Properties prop);
    public void loadExtraProperties(Properties prop);
}
