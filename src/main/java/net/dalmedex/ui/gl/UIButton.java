/*
 * Draws a textured HUD button and hit-tests the mouse against it, then turns hover, press and
 * release events into calls to optional GLUIAction listeners. A press sets mouseClicked, so draw
 * binds texPressed instead of the normal texture until doReleased clears the flag. isUnderMouse
 * sets hovered, and draw reads it on every frame to animate the shade. A button without
 * DimensionBounds uses a centred, y-up coordinate space; a button with bounds uses bottom-left
 * window coordinates.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;
import javax.media.opengl.GLException;

import net.dalmedex.images.GLTexture;
import net.dalmedex.ui.gl.event.GLUIAction;
import net.dalmedex.ui.gl.manager.DimensionBounds;

import org.apache.log4j.Logger;

/**
 * A button in IceVision
 *
 */
public class UIButton extends UIView {
	
	private static final Logger logger = Logger.getLogger(UIButton.class);
	
	protected boolean enabled=true;
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	protected GLTexture texPressed;
	/**
	 * isUnderMouse adds these offsets to the hit rectangle.
	 */
	protected float offsety=0f,offsetx=0f;
	protected boolean hovered=false;
	
	/**
	 * Any of these may be null; each do* method checks before calling.
	 */
	public GLUIAction clickReleaseAction,hoverAction,antiHoverAction,pressAction;
	public boolean mouseClicked=false;
	
	public void setOffset(float x, float y){
		offsetx=x;offsety=y;
	}
	
	public boolean isHovered() {
		return hovered;
	}

	public void setHovered(boolean hovered) {
		this.hovered = hovered;
	}

	public void addToOffset(float x, float y){
		offsetx+=x;offsety+=y;
	}
	
	public UIButton(){
		setStartmiddle(false);
	}
	
	public UIButton(DimensionBounds bounds, float opacity, BufferedImage texture, BufferedImage texpressed, IvHudRefreshListener refreshListener, boolean mipmaps) {
		super(bounds,opacity,texture,refreshListener,mipmaps);
		setNewTexPressed(texpressed, mipmaps);
		setStartmiddle(false);
	}

	public UIButton(
			float x,
			float y,
			float width,
			float height,
			float opacity,
			BufferedImage texture,
			BufferedImage texpressed,
			IvHudRefreshListener refreshListener
	) {
		super(x,y,width,height,opacity,texture,refreshListener);
		setNewTexPressed(texpressed, true);
		setStartmiddle(false);
	}
	
	public UIButton(
			float x,
			float y,
			float width,
			float height,
			float opacity,
			BufferedImage texture,
			BufferedImage texpressed
	) {
		super(x,y,width,height,opacity,texture, null);
		setNewTexPressed(texpressed, true);
		setStartmiddle(false);
	}
	
	public void setExistingTexPressed(GLTexture tex){
		texPressed = tex;
	}
	
	public void setNewTexPressed(BufferedImage image, boolean mipmaps){
		if (texPressed==null){
			// Only the first call creates a texture; later calls put the new image into the same
			// GLTexture.
			texPressed = new GLTexture(image, mipmaps);
		}else{
			texPressed.setImage(image);
		}
	}
	
	@Override
	public void draw(GL gl, GLUT glut) {
		if (isHidden() || texture==null) return;
		try {
			if (bounds==null){
				// Only a button without bounds is moved here, to its factored position; the
				// matching pop below keeps the matrix stack balanced.
				gl.glPushMatrix();
				gl.glTranslated(getFactoredX(),getFactoredY(),0);
			}
			
			boolean bound;
			if (mouseClicked)
				bound = texPressed.bindTexture(gl);
			else bound = texture.bindTexture(gl);
			
			// This runs on every drawn frame, so the shade is animated each frame toward the hover
			// or normal style.
			if (hovered)
				hover();
			else unhover();
			
			// If the texture fails to bind, the quad is skipped and nothing is drawn.
			if (bound) {
				drawThis(gl);
			}
			
			if (bounds==null)
				gl.glPopMatrix();
		} catch (GLException e) {
			logger.error(e.getMessage(),e);
		}
	}
	
	/**
	 * Checks whether or not the mouse is hovering
	 * over this button
	 * @param mx Mouse X
	 * @param my Mouse Y
	 * @param winw Window Width
	 * @param winh Window Height
	 * @return True/False
	 */
	public boolean isUnderMouse(float mx, float my, int winw, int winh) {
		if (isHidden()) return false;
		boolean xin=false,yin=false;
		// A button without bounds maps the mouse from real window pixels to the static HUD size,
		// then to a centre origin with y up. For example, with staticw 800 on a 1600-wide window,
		// mx 1200 becomes 600 and then 200.
		if (bounds==null){
			winw=(int) IvHud.staticw;
			winh=(int) IvHud.statich;
			mx = (mx/IvHud.getWidth())*IvHud.staticw;
			my = (my/IvHud.getHeight())*IvHud.statich;
			mx = mx-winw/2f;
			if (my<winh/2f)
				my = winh/2f-my;
			else if (my>winh/2f)
				my = (my-winh/2f)*-1;
			else my = 0f;
		}else{
			// With bounds, y is flipped so it is measured from the bottom of the window.
			my = winh-my;
		}
		if (mx>getFactoredX()+offsetx && mx<getFactoredX()+getFactoredWidth()+offsetx) xin=true;
		if (bounds==null){
			// Without bounds, the factored Y is the top edge and the button extends down; with
			// bounds it is the bottom edge and the button extends up.
			if (my<getFactoredY()+offsety && my>getFactoredY()-getFactoredHeight()+offsety) yin=true;
		}else{
			if (my>getFactoredY()+offsety && my<getFactoredY()+getFactoredHeight()+offsety) yin=true;
		
		}
		if (xin && yin){
			hovered=true;
			doHover();
			
			return true;
		}
		else{
			hovered=false;
			// The anti-hover listener fires on every miss, not just when the mouse leaves the
			// button.
			doAntiHover();
			
			return false;
		}	
	}
	
	/**
	 * Calls {@link #hoverAction} listener
	 */
	public void doHover(){
		if (hoverAction!=null) hoverAction.doAction();
	}
	
	/**
	 * Calls {@link #antiHoverAction} listener
	 */
	public void doAntiHover(){
		if (antiHoverAction!=null) antiHoverAction.doAction();
	}
	
	/**
	 * Calls {@link #pressAction} listener
	 */
	public void doPressed(){
		mouseClicked=true;
		if (pressAction!=null) pressAction.doAction();
	}
	
	/**
	 * Calls {@link #clickReleaseAction} listener
	 */
	public void doReleased(){
		// The release action fires only if a press came first; the flag is cleared either way.
		if (mouseClicked){
			if (clickReleaseAction!=null) clickReleaseAction.doAction();
		}
		mouseClicked=false;
	}
	
	/**
	 * Animates the button's shade to its hover style
	 * for a visual clue.
	 */
	public void hover(){
		animateShadeBy(0.5f,0.5f,0.4f,0.05f);	
	}

	/**
	 * Animates the button's shade back to normal
	 */
	public void unhover(){
		animateShadeBy(1f,1f,1f,0.02f);	
	}
	
}
