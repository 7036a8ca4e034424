/*
 * Lets a button be dragged along one axis between a minimum and a maximum position, and maps that
 * position linearly to a value between minval and maxval. setupSlider fixes the axis and both
 * ranges, and it must run before setValue can place the knob. Pressing registers the slider with
 * IvHud as the dragged UI. Each mouse move during a drag then clamps the new position, moves the
 * view and its DimensionBounds, recomputes the value and fires draggedAction. When the bounds use
 * percent mode, the position limits are scaled by the parent size.
 */
package net.dalmedex.ui.gl;

import java.awt.image.BufferedImage;

import net.dalmedex.ui.gl.event.GLUIAction;
import net.dalmedex.ui.gl.manager.DimensionBounds;

import org.apache.log4j.Logger;

public class UISlider extends UIButton implements IDraggable {

	protected UISliderType slidertype;
	/**
	 * Only the pair for the current slider type is used; in percent mode these are fractions of
	 * the parent size.
	 */
	protected float minxpos, maxxpos, minypos, maxypos;
	protected float minval, maxval;
	/**
	 * posperval maps a value to a position and changemultiplier maps a position back to a value;
	 * both stay 0 until setupSlider runs.
	 */
	protected float value, changemultiplier, posperval;
	private static final Logger logger = Logger.getLogger(UISlider.class);
	boolean mouseClickHeld;

	public UISlider() {
		slidertype = UISliderType.VERTICAL;
		minxpos = 10.0f;
		maxxpos = 100.0f;
		minypos = 10.0f;
		maxypos = 100.0f;
		minval = 0.0f;
		maxval = 1.0f;
		value = 0.0f;
		changemultiplier = 0.0f;
		posperval = 0.0f;
		mouseClickHeld = false;
	}

	public UISlider(DimensionBounds bounds, float opacity, BufferedImage texture,
			BufferedImage texpressed, IvHudRefreshListener refreshListener, boolean mipmaps) {
		super(bounds, opacity, texture, texpressed, refreshListener, mipmaps);
		slidertype = UISliderType.VERTICAL;
		minxpos = 10.0f;
		maxxpos = 100.0f;
		minypos = 10.0f;
		maxypos = 100.0f;
		minval = 0.0f;
		maxval = 1.0f;
		value = 0.0f;
		changemultiplier = 0.0f;
		posperval = 0.0f;
		mouseClickHeld = false;
	}

	public UISlider(float x, float y, float width, float height, float opacity, BufferedImage texture,
			BufferedImage texpressed, IvHudRefreshListener refreshListener) {
		super(x, y, width, height, opacity, texture, texpressed, refreshListener);
		slidertype = UISliderType.VERTICAL;
		minxpos = 10.0f;
		maxxpos = 100.0f;
		minypos = 10.0f;
		maxypos = 100.0f;
		minval = 0.0f;
		maxval = 1.0f;
		value = 0.0f;
		changemultiplier = 0.0f;
		posperval = 0.0f;
		mouseClickHeld = false;
	}

	public UISlider(float x, float y, float width, float height, float opacity, BufferedImage texture,
			BufferedImage texpressed) {
		this(x, y, width, height, opacity, texture, texpressed, null);
	}

	public float getValue() {
		return value;
	}

	public void setValue(float newval) {
		// Out-of-range values are still stored and applied; only a message is printed. Placement
		// uses posperval from setupSlider. It is 0 until then, so every value lands at the min
		// position. Example: min position 10, posperval 2, minval 0, value 25 gives 60.
		value = newval;

		if (newval < minval || newval > maxval)
			System.out.println("New Value is out of bounds: " + newval + " bounds=" + minval + "," + maxval);
		if (slidertype.equals(UISliderType.VERTICAL)) {
			setY((value - minval) * posperval + getMinYPos());
			if (bounds != null)
				bounds.setYFromPixels(convertToYPixels(value));
		}
		else {
			setX((value - minval) * posperval + getMinXPos());
			if (bounds != null)
				bounds.setXFromPixels(convertToXPixels(value));
		}
	}

	/**
	 * Maps a value to pixels by its fraction of the value range, so values 0..50, positions
	 * 10..110 and value 25 give fraction 0.5 and 60.
	 */
	private float convertToYPixels(float value) {
		float percent = (value - minval) / (maxval - minval);
		return (getMaxYPos() - getMinYPos()) * percent + getMinYPos();
	}

	private float convertToXPixels(float value) {
		float percent = (value - minval) / (maxval - minval);
		return (getMaxXPos() - getMinXPos()) * percent + getMinXPos();
	}

	public void setupSlider(UISliderType stype, float minpos, float maxpos, float minval, float maxval) {
		slidertype = stype;
		this.minval = minval;
		this.maxval = maxval;
		// Example: positions 10..110 and values 0..50 give changemultiplier 0.5 and posperval 2.
		// changemultiplier drives the position-to-value step from minval when there are no
		// bounds, and is the inverse of posperval. Equal minval and maxval make posperval an
		// infinite float, not an exception.
		changemultiplier = (maxval - minval) / (maxpos - minpos);
		posperval = (maxpos - minpos) / (maxval - minval);
		if (slidertype.equals(UISliderType.VERTICAL)) {
			minypos = minpos;
			maxypos = maxpos;
		}
		else {
			minxpos = minpos;
			maxxpos = maxpos;
		}
	}

	public UISliderType getSlidertype() {
		return slidertype;
	}

	public void setSlidertype(UISliderType slidertype) {
		this.slidertype = slidertype;
	}

	@Override
	public void doPressed() {
		super.doPressed();
		IvHud.setCurrentlyDraggedUI(this);
	}

	@Override
	public void doReleased() {
		super.doReleased();
		System.out.println("stop");
		overdrafty = 0.0f;
	}

	float overdrafty = 0.0f;
	public GLUIAction draggedAction;

	@Override
	public void processMouseMove(float dx, float dy, float mx, float my) {
		// Moves are ignored unless IvHud reports a drag; doPressed is what makes this slider the
		// drag target.
		if (IvHud.dragging) {
			if (slidertype.equals(UISliderType.VERTICAL)) {
				float newy;
				// Without bounds the new y comes from the mouse y plus half the height; with
				// bounds the delta dy is added to the current screen y.
				if (bounds == null)
					newy = my + getHeight() / 2.0f;
				else
					newy = bounds.getYOnScreen() + dy;
				// Clamping comes before setY and the bounds update, so neither the view nor its
				// bounds can leave the track.
				newy = clampYInBounds(newy);
				setY(newy);

				if (bounds != null) {
					bounds.setYFromScreen(newy);
				}

				updateValueFromYPos();

				doDraggedAction();

			}
			else {
				float newx;
				// Unlike the vertical case, half the width is subtracted from the mouse x here.
				if (bounds == null)
					newx = mx - getWidth() / 2.0f;
				else
					newx = bounds.getXOnScreen() + dx;
				newx = clampXInBounds(newx);
				setX(newx);
				if (bounds != null)
					bounds.setXFromScreen(newx);

				updateValueFromXPos();
				doDraggedAction();
			}
		}
	}

	/**
	 * With bounds, the value comes from the local y as a fraction of the track: track 10..110,
	 * values 0..50 and local y 60 give fraction 0.5 and value 25.
	 */
	private void updateValueFromYPos() {
		if (bounds == null)
			value = (getFactoredY() - getMinYPos()) * changemultiplier + minval;
		else {
			value = convertToVal((bounds.getYLocal() - getMinYPos()) / (getMaxYPos() - getMinYPos()));
		}

	}

	private float convertToVal(float percentPos) {
		return (maxval - minval) * percentPos + minval;
	}

	private float getMinYPos() {
		// In percent mode, the maximum position is scaled by the parent size minus the slider
		// size, so the knob stays inside the parent.
		return bounds != null && bounds.useYPercent() ? minypos * bounds.getParentHeight() : minypos;
	}

	private float getMinXPos() {
		return bounds != null && bounds.useXPercent() ? minxpos * bounds.getParentWidth() : minxpos;
	}

	private void updateValueFromXPos() {
		if (bounds == null)
			value = (getFactoredX() - getMinXPos()) * changemultiplier + minval;
		else {
			value = convertToVal((bounds.getXLocal() - getMinXPos()) / (getMaxXPos() - getMinXPos()));

		}
	}

	/**
	 * With bounds, clamping happens in local space and the result is converted back, so a screen
	 * coordinate is returned just like the one passed in.
	 */
	private float clampYInBounds(float value) {
		if (bounds != null)
			value = bounds.convertToLocalSpaceY(value);
		if (value < getMinYPos())
			value = getMinYPos();
		else if (value > getMaxYPos())
			value = getMaxYPos();
		if (bounds != null)
			value = bounds.convertToScreenSpaceY(value);
		return value;
	}

	private float getMaxYPos() {
		return bounds != null && bounds.useYPercent() ? maxypos * (bounds.getParentHeight() - bounds.getHeight()) : maxypos;
	}

	private float getMaxXPos() {
		return bounds != null && bounds.useXPercent() ? maxxpos * (bounds.getParentWidth() - bounds.getWidth()) : maxxpos;
	}

	private float clampXInBounds(float value) {
		if (bounds != null)
			value = bounds.convertToLocalSpaceX(value);

		if (value < getMinXPos())
			value = getMinXPos();
		else if (value > getMaxXPos())
			value = getMaxXPos();
		if (bounds != null)
			value = bounds.convertToScreenSpaceX(value);
		return value;
	}

	@Override
	public void doDraggedAction() {
		if (draggedAction != null)
			draggedAction.doAction();
	}
}
