/*
 * Draws a loading overlay: a box texture, an optional progress spinner at its left, and a message
 * line with a time-left line below it. The spinner and the message's x offset are placed once in
 * the constructor from the box width. draw clears timeleft after each frame, so the caller must
 * set it again for every frame it should show.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

/**
 * A dialog-like overlay with a progress indicator and
 * optional text field.
 *
 */
public class UILoadingBox extends UIView {

	private boolean showspinner = false;
	private String message,timeleft;
	private UIProgressIndicatorSpinner spinner;
	private float messagex;
	
	public UILoadingBox(
			float x,
			float y,
			float width,
			float height,
			float opacity,
			BufferedImage tex,
			BufferedImage texspinner,
			BufferedImage texspinnerdone
	) {
		super(x,y,width,height,opacity,tex);
		
		timeleft="";
		message="Initializing...";
	    // This must run before messagex is computed, because that line reads the spinner's width.
	    initSpinner(texspinner, texspinnerdone);
		// For a width of 400 with the 50-wide spinner, messagex is -(200 - 70) = -130.
		messagex = -( (  (width/2f)-(spinner.getWidth()+20) ) );
		
	}
	
	private void initSpinner(BufferedImage texspinner, BufferedImage texspinnerdone){
		spinner = new UIProgressIndicatorSpinner(-(getWidth()/2f),0,50,50,0.8f,
					texspinner, texspinnerdone);
		// For a width of 400, x goes from -200 to -200 + 25 + 10 = -165.
		spinner.setX(spinner.getX()+spinner.getWidth()/2f+10);
	}
	
	public void setTimeleft(String timeleft){
		this.timeleft=timeleft;
	}
	
	public void setTaskFinished(boolean done){
		spinner.setDone(done);
		// A finished task clears the time-left text at once.
		if (done) timeleft="";
	}
	
	public boolean isDone(){
		return spinner.isDone();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void spinSpinner(float by){
		spinner.spin(by);
	}

	@Override
	public void draw(GL gl, GLUT glut) {
		if (getHidden() || texture==null) return;
		gl.glPushMatrix(); 

			gl.glTranslated(getX(), getY(), 0);
			
			if (isShowspinner()){
				gl.glPushMatrix();
				gl.glTranslated(spinner.getX(), spinner.getY(),0);
				spinner.draw(gl,null);
				gl.glPopMatrix();
			}
			
			gl.glPushMatrix();
				// Texturing is turned off so the bitmap text takes the plain black color, and it
				// is turned back on before the box texture is drawn.
				gl.glDisable(GL.GL_TEXTURE_2D);
				gl.glTranslatef(messagex, 0f, 0);
				gl.glColor4f(0,0,0,getOpacity());
				gl.glRasterPos3f(0,0, 0);
					glut.glutBitmapString(GLUT.BITMAP_HELVETICA_12, message);
				// The time-left line sits 25 units below the message.
				gl.glRasterPos3f(0,-25, 0);
                    glut.glutBitmapString(GLUT.BITMAP_HELVETICA_12, timeleft);             
				gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glPopMatrix();
			
			if (texture.bindTexture(gl)) {
				drawThis(gl);
			}
	
		gl.glPopMatrix();
		// timeleft is cleared once it has been drawn, so it shows only on frames where it was set
		// again.
		timeleft="";
	}

	public void setShowspinner(boolean showspinner) {
		this.showspinner = showspinner;
	}

	public boolean isShowspinner() {
		return showspinner;
	}
	
}
