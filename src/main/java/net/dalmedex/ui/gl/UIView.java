/*
 * Base view for a GL-drawn interface: a textured quad with position, size, opacity and an RGB
 * shade. It is placed either by its own fields scaled by horizontal and vertical factors or, when
 * a DimensionBounds is given, by those bounds in screen space. Each animate method moves its
 * property one step toward a target per call and tracks whether that property is animating. The
 * refresh listener is told only when that animating state flips. draw binds the texture and emits
 * the quad, either centred on the origin or from a corner.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;
import com.sun.opengl.util.texture.TextureCoords;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.images.GLTexture;
import net.dalmedex.ui.gl.manager.DimensionBounds;

public class UIView implements IStretchable {

	/**
	 * When set, bounds takes the place of x, y, width and height in the factored getters, and draw
	 * skips its own translation.
	 */
	protected DimensionBounds bounds;
	private float x, y, width, height;
	/**
	 * The factored getters scale the raw fields by these factors when bounds is null.
	 */
	private float vertifact = 1.0f;
	private float horifact = 1.0f;
	private float opacity;
	private float[] color = { 1.0f, 1.0f, 1.0f };
	private boolean hidden = false;
	private boolean isAnimatingPos = false;
	private boolean isAnimatingSize = false;
	private boolean isAnimatingOpacity = false;
	private boolean isAnimatingShade = false;
	protected GLTexture texture;
	private TextureCoords tc;
	/**
	 * Chooses a quad centred on the current origin over one anchored at a corner; it is ignored
	 * when bounds is set.
	 */
	private boolean startmiddle = true;
	private IvHudRefreshListener refreshListener;

	public boolean isAnimating() {
		return isAnimatingOpacity || isAnimatingShade || isAnimatingPos || isAnimatingSize;
	}

	public DimensionBounds getBounds() {
		return bounds;
	}

	/**
	 * Leaves texture and tc null, so draw renders nothing until setNewTexture is called.
	 */
	protected UIView() {
		x = 0.0f;
		y = 0.0f;
		width = 0.0f;
		height = 0.0f;
		opacity = 0.0f;
	}

	public UIView(float x, float y, float width, float height, float opacity, BufferedImage image,
			IvHudRefreshListener refreshListener) {
		this(x, y, null, width, height, opacity, image, refreshListener);
	}

	public UIView(float x, float y, DimensionBounds bounds, float width, float height, float opacity, BufferedImage image,
			IvHudRefreshListener refreshListener) {
		this.bounds = bounds;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.opacity = opacity;
		setNewTexture(image);
		this.refreshListener = refreshListener;
	}

	public UIView(DimensionBounds bounds, float opacity, BufferedImage image,
			IvHudRefreshListener refreshListener, boolean mipmaps) {
		this.bounds = bounds;
		this.opacity = opacity;
		setNewTexture(image, mipmaps);
		this.refreshListener = refreshListener;
	}

	public UIView(float x, float y, float width, float height, float opacity, BufferedImage image) {
		this(x, y, width, height, opacity, image, null);
	}

	/**
	 * Arrival needs exact equality on both axes, so the step should divide the remaining distance
	 * evenly: x 0, target 6 and by 2 arrive after three calls.
	 */
	public boolean animatePosTo(float destx, float desty, float by) {
		boolean atdestx = false, atdesty = false;
		if (destx > x)
			x += by;
		else if (destx < x)
			x -= by;
		else
			atdestx = true;
		if (desty > y)
			y += by;
		else if (desty < y)
			y -= by;
		else
			atdesty = true;
		boolean changedSoNotifyListener = false;
		if (atdestx && atdesty) {
			if (isAnimatingPos)
				changedSoNotifyListener = true;
			isAnimatingPos = false;
		}
		else {
			if (!isAnimatingPos)
				changedSoNotifyListener = true;

			isAnimatingPos = true;
		}
		if (changedSoNotifyListener)
			notifyListener();
		return atdestx && atdesty;
	}

	private void notifyListener() {
		if (refreshListener != null) {
			refreshListener.hudRefreshState(false);
		}

	}

	/**
	 * Unlike animatePosTo, this stops once it is within one step of the target and leaves the
	 * opacity as is: opacity 0.5, target 1 and by 0.2 step to 0.7, then 0.9, then report done.
	 */
	public boolean animateOpacityTo(float destopacity, float by) {
		boolean result = false;
		boolean changedSoNotifyListener = false;
		if (destopacity > opacity + by) {
			opacity += by;
			if (!isAnimatingOpacity)
				changedSoNotifyListener = true;
			isAnimatingOpacity = true;
			result = false;
		}
		else if (destopacity + by < opacity) {
			opacity -= by;
			if (!isAnimatingOpacity)
				changedSoNotifyListener = true;
			isAnimatingOpacity = true;
			result = false;
		}
		else {
			if (isAnimatingOpacity)
				changedSoNotifyListener = true;

			isAnimatingOpacity = false;
			result = true;
		}

		if (changedSoNotifyListener)
			notifyListener();

		return result;
	}

	/**
	 * Each channel moves one step when it is farther than by from its target; isAnimatingShade is
	 * true while any channel moved on this call.
	 */
	public void animateShadeBy(float r, float g, float b, float by) {
		boolean changing = false;
		if (r > color[0] + by) {
			color[0] += by;
			changing = true;
		}
		else if (r + by < color[0]) {
			color[0] -= by;
			changing = true;
		}

		if (g > color[1] + by) {
			color[1] += by;
			changing = true;
		}
		else if (g + by < color[1]) {
			color[1] -= by;
			changing = true;
		}

		if (b > color[2] + by) {
			color[2] += by;
			changing = true;
		}
		else if (b + by < color[2]) {
			color[2] -= by;
			changing = true;
		}

		boolean changedSoNotifyListener = false;
		if (changing != isAnimatingShade)
			changedSoNotifyListener = true;

		isAnimatingShade = changing;

		if (changedSoNotifyListener)
			notifyListener();

	}

	public void draw(GL gl, GLUT glut) {

		if (!hidden && texture != null) {
			// With bounds there is no matrix push or translate; drawThis then takes screen
			// coordinates from the bounds.
			if (bounds == null) {
				gl.glPushMatrix();
				gl.glTranslated(getFactoredX(), getFactoredY(), 0.0d);
			}

			if (texture != null) {
				if (texture.bindTexture(gl)) {
					drawThis(gl);
				}
			}

			if (bounds == null)
				gl.glPopMatrix();
		}
	}

	protected void drawThis(GL gl) {
		// Centred mode spans from minus to plus half the scaled size around the current origin.
		if (startmiddle && bounds == null) {
			float w2 = (width / 2.0f) * horifact;
			float h2 = (height / 2.0f) * vertifact;
			gl.glBegin(GL.GL_QUADS);
			gl.glTexCoord2f(tc.left(), tc.bottom());
			gl
					.glColor4f(color[0], color[1], color[2], opacity);

			gl.glVertex2f(-w2, -h2);

			gl.glTexCoord2f(tc.right(), tc.bottom());
			gl.glVertex2f(w2, -h2);

			gl.glTexCoord2f(tc.right(), tc.top());
			gl.glVertex2f(w2, h2);

			gl.glTexCoord2f(tc.left(), tc.top());
			gl.glVertex2f(-w2, h2);
			gl.glEnd();
		}
		else {

			float w = 0.0f, h = 0.0f, x, y;
			x = getFactoredX();
			y = getFactoredY();
			w = getFactoredWidth();
			h = getFactoredHeight();
			// without bounds the matrix is already translated to the view's position
			if (bounds == null) {
				x = 0.0f;
				y = 0.0f;
				// Negating h makes the quad extend toward negative y from the translated origin.
				h = -h;
			}

			gl.glBegin(GL.GL_QUADS);
			gl.glTexCoord2f(tc.left(), tc.top());
			gl
					.glColor4f(color[0], color[1], color[2], opacity);

			gl.glVertex2f(x, y);

			gl.glTexCoord2f(tc.left(), tc.bottom());
			gl.glVertex2f(x, y + h);

			gl.glTexCoord2f(tc.right(), tc.bottom());
			gl.glVertex2f(x + w, y + h);

			gl.glTexCoord2f(tc.right(), tc.top());
			gl.glVertex2f(x + w, y);

			gl.glEnd();
		}
	}

	@Override
	public void refactorDimensions(float newhorifact, float newvertifact) {
		vertifact = newvertifact;
		horifact = newhorifact;
	}

	public void setStartMiddle(boolean startmiddle) {
		this.startmiddle = startmiddle;
	}

	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public float getVertifact() {
		return vertifact;
	}

	public void setVertifact(float vertifact) {
		this.vertifact = vertifact;
	}

	public float getHorifact() {
		return horifact;
	}

	public void setHorifact(float horifact) {
		this.horifact = horifact;
	}

	public float getFactoredX() {
		return bounds == null ? x * horifact : bounds.getXOnScreen();
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getFactoredY() {
		return bounds == null ? y * vertifact : bounds.getYOnScreen();
	}

	protected TextureCoords getTc() {
		return tc;
	}

	protected void setTc(TextureCoords tc) {
		this.tc = tc;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getFactoredWidth() {
		return bounds == null ? width * horifact : bounds.getWidth();
	}

	public void setWidth(float width) {
		// Setting width or height marks the size as animating and notifies the listener; only
		// turnOffAnimation clears that flag.
		this.width = width;
		isAnimatingSize = true;
		notifyListener();
	}

	public float getFactoredHeight() {
		return bounds == null ? height * vertifact : bounds.getHeight();
	}

	public void setHeight(float height) {
		this.height = height;
		isAnimatingSize = true;
		notifyListener();
	}

	public float getOpacity() {
		return opacity;
	}

	public void setOpacity(float opacity) {
		this.opacity = opacity;
	}

	public void setExistingTexture(GLTexture tex) {
		texture = tex;
	}

	public void setNewTexture(BufferedImage image) {
		setNewTexture(image, true);
	}

	public void setNewTexture(BufferedImage image, boolean mipmaps) {
		// An existing texture object is reused by replacing its image, so the mipmaps flag matters
		// only on first creation. tc is set once, to coordinates spanning the whole image.
		if (texture == null)
			texture = new GLTexture(image, mipmaps);
		else
			texture.setImage(image);

		if (tc == null)
			tc = new TextureCoords(0, 1, 1, 0);
	}

	public float[] getColor() {
		return color;
	}

	/**
	 * The array is kept by reference and animateShadeBy writes into it, so it needs at least three
	 * entries.
	 */
	public void setColor(float[] color) {
		this.color = color;
	}

	public boolean isStartmiddle() {
		return startmiddle;
	}

	public void setStartmiddle(boolean startmiddle) {
		this.startmiddle = startmiddle;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public boolean getHidden() {
		return hidden;
	}

	/**
	 * Clears all four animation flags without notifying the listener and reports whether any of
	 * them was set.
	 */
	public boolean turnOffAnimation() {

		boolean changed = false;

		if (isAnimatingOpacity || isAnimatingPos || isAnimatingShade || isAnimatingSize)
			changed = true;

		isAnimatingOpacity = false;
		isAnimatingPos = false;
		isAnimatingShade = false;
		isAnimatingSize = false;

		return changed;
	}
}
