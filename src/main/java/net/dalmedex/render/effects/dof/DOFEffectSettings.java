/*
 * Holds depth-of-field settings: an on/off flag, a focus plane depth and a shallow/deep factor.
 * Their defaults are off, 200 and 0.25. The no-argument constructor, restoreDefaults and copy all
 * write through the three setters, so each setter is the one place its value is stored.
 */
package net.dalmedex.render.effects.dof;

public class DOFEffectSettings
{
	public static final boolean DEFAULT_DOF_IS_ENABLED = false;
	public static final float DEFAULT_DOF_FOCUS_PLANE_DEPTH = 200;
	public static final float DEFAULT_DOF_SHALLOW_DEEP_FACTOR = 0.25f;
	
	private boolean dofEnabled;
	private float focusPlaneDepth;
	private float shallowDeepFactor;
	
	public DOFEffectSettings()
	{
		this(DEFAULT_DOF_IS_ENABLED, DEFAULT_DOF_FOCUS_PLANE_DEPTH, DEFAULT_DOF_SHALLOW_DEEP_FACTOR);
	}
	
	public void restoreDefaults()
	{
		this.setDofEnabled(DEFAULT_DOF_IS_ENABLED);
		this.setFocusPlaneDepth(DEFAULT_DOF_FOCUS_PLANE_DEPTH);
		this.setShallowDeepFactor(DEFAULT_DOF_SHALLOW_DEEP_FACTOR);
	}
	
	/**
	 * Private, and reached only through this(...) in the public constructor.
	 */
	private DOFEffectSettings(boolean dofEnabled, float focusPlaneDepth, float shallowDeepFactor)
	{
		this.setDofEnabled(dofEnabled);
        this.setFocusPlaneDepth(focusPlaneDepth);
        this.setShallowDeepFactor(shallowDeepFactor);
	}
	
	/**
	 * Reads src's fields directly, so a null src throws NullPointerException before anything
	 * changes.
	 */
	public void copy(DOFEffectSettings src) {
		this.setDofEnabled(src.dofEnabled);
		this.setFocusPlaneDepth(src.focusPlaneDepth);
		this.setShallowDeepFactor(src.shallowDeepFactor);
	}

	public boolean isDofEnabled() {
		return dofEnabled;
	}

	public void setDofEnabled(boolean dofEnabled) {
		this.dofEnabled = dofEnabled;
	}

	public float getFocusPlaneDepth() {
		return focusPlaneDepth;
	}

	public void setFocusPlaneDepth(float focusPlaneDepth) {
		this.focusPlaneDepth = focusPlaneDepth;
	}

	public float getShallowDeepFactor() {
		return shallowDeepFactor;
	}

	public void setShallowDeepFactor(float shallowDeepFactor) {
		this.shallowDeepFactor = shallowDeepFactor;
	}
}
