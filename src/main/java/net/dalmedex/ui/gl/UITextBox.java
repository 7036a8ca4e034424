/*
 * Shows a string by rendering it into an image and using that image as the view's texture. Each
 * setMessage queues a job on IvHud's GL invoke queue. The job draws the text at the current
 * texture size, font size, color and shadow setting, flips the image vertically and swaps it into
 * the texture. Changes to those settings take effect only at the next setMessage.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.ui.UiHelper;
import net.dalmedex.ui.gl.manager.DimensionBounds;
import net.dalmedex.utils.ImageUtilities;

public class UITextBox extends UIView {

	private String message;
	private int texturew = 256;
	private int textureh = 64;
	private int fontsize = 16;
	private boolean useMipMap = true;
	private boolean shadowed = true;
	private Color textColor = Color.white;

	public UITextBox() {
		super();
		setMessage("");
	}

	public UITextBox(DimensionBounds bounds, float opacity, String initstr, Color color,
			boolean useShadow) {
		super(bounds, opacity, null, null, false);
		textColor = color;
		shadowed = useShadow;
		setMessage(initstr);
	}

	public UITextBox(float x, float y, float width, float height, float opacity, String initstr, Color color,
			boolean useShadow) {
		super(x, y, width, height, opacity, null);
		textColor = color;
		shadowed = useShadow;
		setMessage(initstr);
	}

	public void setMessage(final String str) {
		message = str;
		// the texture is rebuilt on the GL thread
		IvHud.GLInvokeQueue.offer(new IGLInvokeAction() {
			@Override
			public void run(GL gl, GLUT glut) {
				// The job reads the message field when it runs rather than the argument, so if
				// several jobs are queued before any runs, they all draw the latest message.
				BufferedImage txtImage = UiHelper.text2Image(texturew, textureh, message, fontsize,
						textColor, shadowed);
				ImageUtilities.flipVertical(txtImage);
				setNewTexture(txtImage, false);
			}
		});
	}

	public void setTextImageDimensions(int width, int height) {
		texturew = width;
		textureh = height;
	}

	public String getMessage() {
		return message;
	}

	public int getFontsize() {
		return fontsize;
	}

	public void setFontsize(int fontsize) {
		this.fontsize = fontsize;
	}

	public boolean isUseMipMap() {
		return useMipMap;
	}

	public void setUseMipMap(boolean useMipMap) {
		this.useMipMap = useMipMap;
	}

	public boolean isShadowed() {
		return shadowed;
	}

	public void setShadowed(boolean shadowed) {
		this.shadowed = shadowed;
	}

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}
}
