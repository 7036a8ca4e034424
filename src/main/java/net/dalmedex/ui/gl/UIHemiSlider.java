package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.ui.UiHelper;
import net.dalmedex.ui.gl.event.GLUIAction;
import net.dalmedex.ui.gl.manager.DimensionBounds;
import net.dalmedex.utils.ImageUtilities;

import org.apache.log4j.Logger;

/**
 * A semi-circle slider whose angle is adjusted
 * by dragging.
 *
 */
public class UIHemiSlider extends UIButton implements
		IDraggable {
	
	private static final Logger logger = Logger.getLogger(UIHemiSlider.class);
	
	protected UISliderType slidertype;
	protected float minangle,maxangle,angle;
	protected float changemultiplier;
	boolean mouseClickHeld=false;
	
	public GLUIAction draggedAction;
	
	public UIHemiSlider(DimensionBounds bounds, float opacity, BufferedImage texture,
			float angle, IvHudRefreshListener refreshListener, boolean mipmaps) {
		
		// The same image serves as both normal and pressed texture, so setAngle updates both.
		super(bounds,opacity,texture,texture,refreshListener,mipmaps);
					
		slidertype = UISliderType.VERTICAL;	
		minangle=5;
		maxangle=175;
		this.angle=0f;
		// (175 - 5) / 1000 = 0.17.
		changemultiplier=(maxangle-minangle)/1000f;
		setAngle(angle);
	}
	
	public UIHemiSlider(
			float x,
			float y,
			float width,
			float height,
			float opacity,
			BufferedImage texture,
			float angle,
			IvHudRefreshListener refreshListener
	) {
		super(x,y,width,height,opacity,texture,texture,refreshListener);			 
		slidertype = UISliderType.VERTICAL;			
		minangle=5;
		maxangle=175;
		this.angle=0f;
		changemultiplier=(maxangle-minangle)/1000f;
		setAngle(angle);
	}
	
	/**
	 * Set the given angle of display
	 * @param newangle
	 */
	public void setAngle(float newangle){
		// The field changes now, but the texture is rebuilt later on the GL thread. The queued
		// action reads the field when it runs, and each call queues a new 256x256 image.
		angle = newangle;
		IvHud.GLInvokeQueue.offer(new IGLInvokeAction(){
			public void run(GL gl, GLUT glut) {
				// Adding 0.5 rounds to the nearest degree, e.g. 89.6 becomes 90.
				BufferedImage hemiImage = UiHelper.drawHemiCircle(256, 256, Color.white, (int)(angle+0.5f));
				ImageUtilities.flipVertical(hemiImage);
				texture.setImage(hemiImage);
				texPressed.setImage(hemiImage);				
			}	    	
	   	 });	
	}
	
	/**
	 * Return the current angle of display
	 * @return
	 */
	public float getAngle(){
		return angle;
	}
	
	/**
	 * Executes click press events
	 */
	@Override
	public void doPressed(){
		super.doPressed();
		// Registers this slider as the current drag target.
		IvHud.setCurrentlyDraggedUI(this);
		
	}
	
	/**
	 * Executes mouse click release events
	 */
	@Override
	public void doReleased() {	
		super.doReleased();		
	}
	
	/**
	 * Execute dragging events
	 */
	@Override
	public void processMouseMove(float dx, float dy, float mx, float my) {

		if (IvHud.dragging) {
			float newangle=0f;
			
			// One unit of dy is one degree. For example, angle 90 with dy 10 gives 80.
			newangle = angle-dy;	
			
			if (checkBounds(newangle)){
				setAngle(newangle);				
			}else{
				// Out-of-range values are clamped to 5 or 175.
				if (newangle<minangle){
					setAngle(minangle);
				}else if (newangle>maxangle){
					setAngle(maxangle);
				}
			}
			// Fires even when the angle was already at a limit.
			doDraggedAction();
		}
	}

	/**
	 * Return the type of slider this is.
	 * @return the slidertype
	 */
	public UISliderType getSlidertype() {
		return slidertype;
	}

	/**
	 * Set the {@link #slidertype}
	 * @param slidertype the slidertype to set
	 */
	public void setSlidertype(UISliderType slidertype) {
		this.slidertype = slidertype;
	}

	/**
	 * Check if new value is in acceptable range
	 * @param anglevalue
	 * @return true is in range.
	 */
	private boolean checkBounds(float anglevalue){
		if (minangle<=anglevalue && anglevalue<=maxangle){
			return true;
		}else return false;
	}
	
	/**
	 * Calls {@link #draggedAction}
	 */
	public void doDraggedAction() {
		if (draggedAction!=null) draggedAction.doAction();
	}

}
