/*
 * Computes a UI element's position and size, either in pixels or as fractions of its parent
 * bounds, or of the HUD when it has no parent. The setters store x and y as pixels, or turn them
 * into fractions when the matching percent flag is already on. Screen positions are found by
 * walking up the left-sibling or parent chain, adding local offsets as they go. Width and height
 * are worked out together in one pass: height percent first, then width percent, then stretching
 * to the collection's width, and the minimum pixels as the fallback. Aspect lock can derive one
 * side from the other.
 */
package net.dalmedex.ui.gl.manager;

import net.dalmedex.ui.gl.IvHud;
import net.dalmedex.ui.gl.UICollection;

/**
 * UI Dimension Info; used by hierarchical UI controls.
 */

public class DimensionBounds {

	/**
	 * Read only when width is neither percent-based nor manual; its stretched width minus local x
	 * becomes this element's width.
	 */
	private UICollection collection;
	/**
	 * When set, x is measured from the right edge of this sibling, and the parent chain is not
	 * walked here; the sibling's own chain supplies the outer offset.
	 */
	private DimensionBounds leftSibling; // will always be horizontal order
	private DimensionBounds parent; // parent can also have a parent
	/**
	 * Mirrors local x against the parent width after the minX clamp, so x becomes a distance from
	 * the right edge.
	 */
	private boolean xFromRight = false;
	/**
	 * When true, x holds a fraction of the parent width instead of pixels; the same rule holds for
	 * y with useYPercent and parent height.
	 */
	private boolean useXPercent = false;
	private float x;
	private float minX = 0.0f;

	private boolean useYPercent = false;
	private float y;
	private float minY = 0.0f;

	/**
	 * Floors for computed sizes, and also the whole size when no percent, stretch or aspect rule
	 * applies.
	 */
	private float minWidthPixels = 0.0f;
	private float minHeightPixels = 0.0f;

	private boolean useHeightPercent = false;
	private float heightPercent = .05f;
	private boolean useWidthPercent = false;
	private float widthPercent = .05f;

	/**
	 * Excludes this element from stretching to the collection width.
	 */
	private boolean manualWidth = false;

	private boolean lockAspect = true;
	/**
	 * Width over height: derived width is aspect × height and derived height is width ÷ aspect.
	 */
	private float aspect = 1.0f;

	/**
	 * 
	 * @param x
	 *            screenposition
	 * @param y
	 *            screenposition
	 * @param lockAspect
	 *            whether the aspect ratio is locked
	 */
	public DimensionBounds(float x, float y, boolean lockAspect) {
		this(x, y, lockAspect, null);
	}

	/**
	 * All percent flags are still false here, so x and y are stored as plain pixels; turning
	 * percent mode on later does not convert the stored values.
	 */
	public DimensionBounds(float x, float y, boolean lockAspect,
			DimensionBounds parent) {
		setParent(parent);
		setXFromPixels(x);
		setYFromPixels(y);

		setLockAspect(lockAspect);
	}

	public void addToCollection(UICollection collection) {
		this.collection = collection;
	}

	public void setLeftSibling(DimensionBounds b) {
		this.leftSibling = b;
	}

	/**
	 * Width can stretch only if nothing else fixes it: not a width percent, not derived from an
	 * aspect-locked height percent, and not manual.
	 */
	public boolean isStretchableWidth() {
		return !useWidthPercent()
				&& !(useHeightPercent() && lockAspect()) && !isManualWidth();
	}

	/**
	 * Unlike width, manual width has no effect on this result.
	 */
	public boolean isStretchableHeight() {
		return !useHeightPercent() && !(useWidthPercent() && lockAspect());
	}

	/**
	 * In percent mode the pixels become a fraction, e.g. 200 px with a parent width of 800 stores
	 * 0.25. A zero parent width gives infinity or NaN, since this is float division.
	 */
	public void setXFromPixels(float xPixels) {
		if (this.useXPercent()) {
			this.x = xPixels / this.getParentWidth();
		} else {
			this.x = xPixels;
		}
	}

	/**
	 * Stored as given; the value is read as a fraction only while useXPercent is on.
	 */
	public void setXFromPercent(float x) {
		this.x = x;
	}

	public void setYFromPercent(float y) {
		this.y = y;
	}

	/**
	 * Recursive. Example: a left sibling at screen x 10 with width 100 and a local x of 5 gives
	 * 115.
	 */
	public float getXOnScreen() {
		float localX = getXLocal();
		if (this.leftSibling != null) {
			return (this.leftSibling.getXOnScreen() + this.leftSibling.getWidth() + localX);
		} else if (this.parent != null) {
			return this.parent.getXOnScreen() + localX;
		} else {
			return localX;
		}
	}

	/**
	 * Recurses through the parent's own width rules; the root falls back to the HUD width.
	 */
	public float getParentWidth() {
		float w;
		if (this.parent != null) {
			w = this.parent.getWidth();
		} else {
			w = IvHud.getWidth();
		}
		return w;
	}

	public float getParentHeight() {
		float h;
		if (this.parent != null) {
			h = this.parent.getHeight();
		} else {
			h = IvHud.getHeight();
		}
		return h;
	}

	/**
	 * The steps run in order: scale, clamp to minX, then mirror. Example: a fraction of 0.9 with a
	 * parent width of 800 gives 720, and with xFromRight that becomes 80.
	 */
	public float getXLocal() {
		float localX;
		if (this.useXPercent()) {
			localX = (this.x * getParentWidth());
		} else {
			localX = this.x;
		}

		if (localX < this.minX) {
			localX = this.minX;
		}

		if (this.xFromRight) {
			localX = getParentWidth() - localX;
		}
		return localX;
	}

	/**
	 * Adds only the parent's screen x, not this element's own offset; convertToLocalSpaceX undoes
	 * it.
	 */
	public float convertToScreenSpaceX(float x) {
		float result = x;
		if (this.parent != null) {
			result = x + this.parent.getXOnScreen();
		}
		return result;
	}

	public float convertToLocalSpaceX(float x) {
		float result = x;
		if (this.parent != null) {
			result = x - this.parent.getXOnScreen();
		}
		return result;
	}

	/**
	 * Goes through setXFromPixels so that percent mode still ends up storing a fraction of the
	 * parent width.
	 */
	public void setXFromScreen(float x) {
		if (this.parent != null) {
			float localX = x - this.parent.getXOnScreen();
			setXFromPixels(localX);
		} else {
			setXFromPixels(x);
		}
	}

	public void setYFromScreen(float y) {
		if (this.parent != null) {
			float localY = y - this.parent.getYOnScreen();
			setYFromPixels(localY);
		} else {
			setYFromPixels(y);
		}
	}

	public void setYFromPixels(float yPixels) {
		if (this.useYPercent()) {
			this.y = yPixels / this.getParentHeight();
		} else {
			this.y = yPixels;
		}
	}

	public float convertToScreenSpaceY(float y) {
		float result = y;
		if (this.parent != null) {
			result = y + this.parent.getYOnScreen();
		}
		return result;
	}

	public float convertToLocalSpaceY(float y) {
		float result = y;
		if (this.parent != null) {
			result = y - this.parent.getYOnScreen();
		}
		return result;
	}

	/**
	 * Y follows only the parent chain; left siblings affect x alone.
	 */
	public float getYOnScreen() {
		float localY = getYLocal();
		if (this.parent != null) {
			return this.parent.getYOnScreen() + localY;
		} else {
			return localY;
		}
	}

	/**
	 * There is no from-bottom option; the only adjustment is the minY clamp.
	 */
	public float getYLocal() {
		float localY;
		if (this.useYPercent()) {
			localY = this.y * this.getParentHeight();
		} else {
			localY = this.y;
		}

		if (localY < this.minY) {
			localY = this.minY;
		}
		return localY;
	}

	public void setMinWidthPixels(float minWidthPixels) {
		this.minWidthPixels = minWidthPixels;
	}

	public float getMinWidthPixels() {
		return this.minWidthPixels;
	}

	public void setMinHeightPixels(float minHeightPixels) {
		this.minHeightPixels = minHeightPixels;
	}

	public float getMinHeightPixels() {
		return this.minHeightPixels;
	}

	public void setUseHeightPercent(boolean useHeightPercent) {
		this.useHeightPercent = useHeightPercent;
	}

	public boolean useHeightPercent() {
		return this.useHeightPercent;
	}

	/**
	 * Sets the height floor and the percent mode together.
	 */
	public void setHeights(float pixels, boolean useHeightPercent,
			float heightPercent) {
		setMinHeightPixels(pixels);
		setHeightPercent(useHeightPercent, heightPercent);
	}

	public void setHeightPercent(boolean useHeightPercent, float heightPercent) {
		setUseHeightPercent(useHeightPercent);
		setHeightPercent(heightPercent);
	}

	public void setHeightPercent(float heightPercent) {
		this.heightPercent = heightPercent;
	}

	public float getHeightPercent() {
		return this.heightPercent;
	}

	public void setUseWidthPercent(boolean useWidthPercent) {
		this.useWidthPercent = useWidthPercent;
	}

	public boolean useWidthPercent() {
		return this.useWidthPercent;
	}

	public void setWidths(boolean manualWidth, float pixels,
			boolean useWidthPercent, float widthPercent) {
		setManualWidth(manualWidth);
		setMinWidthPixels(pixels);
		setWidthPercent(useWidthPercent, widthPercent);
	}

	/**
	 * This overload always clears manual width, which makes the element stretchable again unless a
	 * percent rule applies.
	 */
	public void setWidths(float pixels, boolean useWidthPercent,
			float widthPercent) {
		setWidths(false, pixels, useWidthPercent, widthPercent);
	}

	public void setWidthPercent(boolean useWidthPercent, float widthPercent) {
		setUseWidthPercent(useWidthPercent);
		setWidthPercent(widthPercent);
	}

	public void setWidthPercent(float widthPercent) {
		this.widthPercent = widthPercent;
	}

	public float getWidthPercent() {
		return this.widthPercent;
	}

	public float getWidth() {
		return getDimensionCore(DimensionChoice.WIDTH);
	}

	public float getHeight() {
		return getDimensionCore(DimensionChoice.HEIGHT);
	}

	private enum DimensionChoice {
		WIDTH, HEIGHT,
	}

	/**
	 * Both sides are computed on every call and whichDim only picks the one returned. Example:
	 * height percent 0.1 with a parent height of 600 and aspect 2 locked gives h 60 and w 120.
	 */
	private float getDimensionCore(DimensionChoice whichDim) {
		float w = 0;
		float h = 0;
		boolean wSet = false;

		// Height percent takes precedence; with aspect locked, width follows from it and all the
		// width rules below are skipped.
		if (this.useHeightPercent()) {
			float parentHeight = this.getParentHeight();
			h = this.getHeightPercent() * parentHeight;
			if (h < this.getMinHeightPixels()) {
				h = this.getMinHeightPixels();
			}
			if (this.lockAspect()) {
				w = this.getAspect() * h;
				if (w < this.getMinWidthPixels()) {
					w = this.getMinWidthPixels();
				}
				wSet = true;
			}
		} else {
			// Without height percent, height starts at its floor; an aspect-locked width percent
			// may replace it below.
			h = this.getMinHeightPixels();
		}
		if (!wSet) {
			// Example: width percent 0.05 with a parent width of 800 gives w 40, and aspect 1
			// locked then gives h 40.
			if (this.useWidthPercent()) {
				w = this.getWidthPercent() * getParentWidth();

				if (w < this.getMinWidthPixels()) {
					w = this.getMinWidthPixels();
				}
				if (this.lockAspect()) {
					h = w / this.getAspect();
					if (h < this.getMinHeightPixels()) {
						h = this.getMinHeightPixels();
					}
				}
			} else if (!this.isManualWidth() && this.collection != null) {
				w = this.collection.getStretchedWidth() - this.getXLocal();
				if (w < this.getMinWidthPixels()) {
					w = this.getMinWidthPixels();
				}
			} else {
				// Fallback: the minimum width, or aspect × minimum height when aspect is locked,
				// whichever is larger.
				w = this.getMinWidthPixels();
				if (!this.useHeightPercent() && this.lockAspect()) {
					w = this.getAspect() * h;
					if (w < this.getMinWidthPixels()) {
						w = this.getMinWidthPixels();
					}
				}
			}
		}
		if (whichDim == DimensionChoice.WIDTH) {
			return w;
		} else {
			return h;
		}
	}

	public void setLockAspect(boolean lockAspect) {
		this.lockAspect = lockAspect;
	}

	public boolean lockAspect() {
		return this.lockAspect;
	}

	public void setAspect(float aspect) {
		this.aspect = aspect;
	}

	public float getAspect() {
		return this.aspect;
	}

	public void setManualWidth(boolean manualWidth) {
		this.manualWidth = manualWidth;
	}

	public boolean isManualWidth() {
		return this.manualWidth;
	}

	public void setUseXPercent(boolean useXPercent) {
		this.useXPercent = useXPercent;
	}

	public boolean useXPercent() {
		return this.useXPercent;
	}

	public void setUseYPercent(boolean useYPercent) {
		this.useYPercent = useYPercent;
	}

	public boolean useYPercent() {
		return this.useYPercent;
	}

	public void setMinY(float minY) {
		this.minY = minY;
	}

	public float getMinY() {
		return this.minY;
	}

	public void setMinX(float minX) {
		this.minX = minX;
	}

	public float getMinX() {
		return this.minX;
	}

	public void setXFromRight(boolean xFromRight) {
		this.xFromRight = xFromRight;
	}

	public boolean isXFromRight() {
		return this.xFromRight;
	}

	/**
	 * Stored coordinates are not converted; fractions and pixel offsets are simply measured from
	 * the new parent afterwards.
	 */
	public void setParent(DimensionBounds parent) {
		this.parent = parent;
	}

	public DimensionBounds getParent() {
		return this.parent;
	}

}
