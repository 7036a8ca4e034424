/*
 * Draws a textured view rotated about the z axis by an accumulated angle, and switches to a second
 * texture and resets the angle once it is marked done. Callers advance the angle with spin between
 * draws, and draw applies the angle as a rotation before emitting the quad.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.images.GLTexture;

public class UIProgressIndicatorSpinner extends UIView {

	private float	rot;
	private boolean	done;
	private GLTexture	texdone;

	public UIProgressIndicatorSpinner() {
		super();
		rot = 0.0f;
	}

	public UIProgressIndicatorSpinner(float x, float y, float width, float height, float opacity,
			BufferedImage tex, BufferedImage texdone) {
		super(x, y, width, height, opacity, tex);
		setTextureDone(texdone);
		rot = 0.0f;
	}

	public void spin(float rotby) {
		rot -= rotby;
	}

	public void noSpin() {
		rot = 0.0f;
	}

	public void setTextureDone(BufferedImage texdone) {
		if (this.texdone == null) {
			this.texdone = new GLTexture(texdone);
		}
		else {
			this.texdone.setImage(texdone);
		}

	}

	@Override
	public void draw(GL gl, GLUT glut) {
		// Nothing is drawn unless the normal texture exists, even when the view is done and a done
		// texture is set.
		if (!getHidden() && texture != null) {
			gl.glPushMatrix();
			boolean bound;
			// When the view is done but no done texture was set, the normal texture is drawn and
			// the angle is kept.
			if (isDone() && texdone != null) {
				bound = texdone.bindTexture(gl);
				noSpin();
			}
			else {
				bound = texture.bindTexture(gl);
			}

			gl.glRotatef(rot, 0.0f, 0.0f, 1.0f);
			if (bound)
				drawThis(gl);
			gl.glPopMatrix();
		}
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public boolean isDone() {
		return done;
	}

}
