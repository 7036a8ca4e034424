/*
 * Applies a depth-of-field blur as a post-process over whatever framebuffer is bound when
 * drawEffect is called. drawEffect records that target and its size, creates or rebuilds the
 * private FBO when the size or target kind changes, then blurBasedOnDepth copies the scene's
 * colour and depth into textures, runs the blur shader twice into the FBO's colour texture, and
 * draws that result back into the recorded target. Focus depth and the shallow/deep factor live in
 * a static DOFEffectSettings shared by every instance. The animate state, timeAtStartOfAnimation
 * and animateEffectPercent choose the fade value sent to the shader. drawGuide separately draws a
 * pulsing translucent label quad at the focus distance.
 */
package net.dalmedex.render.effects.dof;

import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureData;
import com.sun.opengl.util.texture.TextureIO;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.media.opengl.GL;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.render.FBO;
import net.dalmedex.render.effects.Effect;
import net.dalmedex.render.shaders.ShaderProgram;
import net.dalmedex.utils.GLIceUtils;

import org.apache.log4j.Logger;

/**
 * A lightweight Depth of Field effect which blurs the rendered scene in two passes,
 * based on the distance of each pixel from the focus plane.
 */
public class DOFEffectLite extends Effect {
    private static Logger logger = Logger.getLogger(DOFEffectLite.class);

    public static final float MINIMUM_FOCAL_PLANE_DISTANCE = 0f;
    /**
     * Used as the divisor for focus depth in both plane setups; a focus depth of 600 counts as
     * half, adding 100 to the background region and 0.1 to the foreground weight.
     */
    public static final float MAXIMUM_FOCAL_PLANE_DISTANCE = 1200f;
    public static final float MINIMUM_SHALLOW_DEEP_FACTOR = 0f;
    public static final float MAXIMUM_SHALLOW_DEEP_FACTOR = 1f;
    
    /**
     * Created on the first drawEffect call and replaced when the size or target kind changes; its
     * attached colour texture receives the blur passes and is drawn back at the end.
     */
    private FBO fbo = null;
    private Texture guideTexture = null;
    /**
     * Held in one-element arrays so they can be passed to the GL delete call and to
     * GLIceUtils.createTextureInOpenGL; -1 means no texture exists yet, and blurBasedOnDepth then
     * creates one at the current size.
     */
    private int colorTexture[] = {-1};
    private int depthTexture[] = {-1};
    private long startTime = 0;
    /**
     * Duration of the last drawEffect call in milliseconds, from a nanosecond difference times
     * 1e-6.
     */
    private float dofTime = 0;
    /**
     * Static, so settings changed through any instance, or replaced by setDOFEffectSettings,
     * affect every instance.
     */
    private static DOFEffectSettings dofSettings = new DOFEffectSettings();
    /**
     * Seconds since the origin passed to recordTurnOnTime or turnOff; compared with currentTime,
     * and a fade lasts lengthOfAnimation (1.5) of those units.
     */
    private float timeAtStartOfAnimation;
    private float lengthOfAnimation = 1.5f;
    
    /**
     * KEEP_ON_NO_ANIMATION sends -1 as the fade value, USE_PERCENT sends animateEffectPercent, and
     * the two timed kinds fade over lengthOfAnimation and then change state in drawEffect.
     */
    public enum DOFAnimateType { KEEP_ON_NO_ANIMATION, TURN_ON_USE_TIME, TURN_OFF_USE_TIME, USE_PERCENT };
    private DOFAnimateType animate = DOFAnimateType.KEEP_ON_NO_ANIMATION;
    ShaderProgram blurProg;
    private float animateEffectPercent = 1.0f;
    private boolean guideVisible = false;

    /**
     * Set only when the depth texture is created; drawEffect rebuilds the FBO and textures
     * whenever it is true for the window target or false for a framebuffer target.
     */
    private boolean useStencil = false;
    
	/**
	 * isUsable is set only when FBOs are available and the blur program exists and is usable; 15
	 * uniform slots are reserved, and blurBasedOnDepth uses 14 of them (indices 0 to 13).
	 */
	public DOFEffectLite(boolean fbosDefined, int numBuffers) {
		super();
		if (fbosDefined){
			blurProg = ShaderProgram.getProgram(ShaderProgram.ShaderProgramEnum.POST_PROCESS_DOF_LITE_BLUR);
			if (blurProg==null || !blurProg.isUsuable()) {
				logger.info("Depth of Field not supported: shaders not supported by this graphics card, or not compiled or linked properly.");
				return;
			} else {
				isUsable = true;
			}
			
			final int MAX_POSSIBLE_NUM_UNIFORMS_DOF_LITE_BLUR =  15;
			blurProg.initUniforms(MAX_POSSIBLE_NUM_UNIFORMS_DOF_LITE_BLUR);
		} else {
			logger.info("Depth of Field not supported: frame buffer objects not supported by this graphics card.");
		}
	}
	
    public void setIsEnabled(boolean enabled) {
        dofSettings.setDofEnabled(enabled);
    }
    
    public boolean isEnabled() { return dofSettings.isDofEnabled(); }
    
    public void setGuideVisibility(boolean vis){
    	guideVisible = vis;
    }
    
    public boolean isGuideVisible(){
    	return guideVisible;
    }
    
    /**
     * Replaces the static settings, so every instance reads the new object from then on.
     */
    public void setDOFEffectSettings(DOFEffectSettings dofSettings){ DOFEffectLite.dofSettings = dofSettings; }
    
    public void setFocalDistance(float dist){ dofSettings.setFocusPlaneDepth(dist); }
    public float getFocalDistance(){ return dofSettings.getFocusPlaneDepth(); }
    
    public void setShallowDeepFactor(float val){ dofSettings.setShallowDeepFactor(val); }
    public float getShallowDeepFactor(){ return dofSettings.getShallowDeepFactor(); }
    
    /**
     * The value is stored even when out of range; for example -1 is kept but selects
     * KEEP_ON_NO_ANIMATION, so the shader then receives -1 rather than the stored percent.
     */
    public void setAnimateEffectPercent(float animateEffectPercent){
    	this.animateEffectPercent = animateEffectPercent;
    	
    	if (animateEffectPercent>=0f && animateEffectPercent<=1f){
    		// a percent from 0 to 1 inclusive drives the effect directly
    		setAnimate(DOFAnimateType.USE_PERCENT);
    	} else {
    		setAnimate(DOFAnimateType.KEEP_ON_NO_ANIMATION);
    	}
    }
    public float getAnimateEffectPercent(){ return animateEffectPercent; }
    
    /**
     * A no-op once an FBO exists, so a new size has to go through reinitializeFBOs instead.
     */
    public void initFBOs(GL gl, int width, int height) {
    	if (fbo != null) { 
    		return; 
    	} else {
    		fbo = new FBO(gl, width, height,
    				     0, false, true,
    				     false, false, false, false);
    	}
    }
    
    /**
     * Requires an existing fbo, since its attachments are deleted before the replacement is built.
     */
    public void reinitializeFBOs(GL gl, int newWidth, int newHeight) {
        fbo.deleteAttachments(gl);
        fbo = new FBO(gl, newWidth, newHeight,
        		     0, false, true,
        		     false, false, false, false);
    }
    
    /**
     * Resetting the ids to -1 makes blurBasedOnDepth recreate both textures at the next frame's
     * size.
     */
    public void deleteTextures(GL gl) {
    	if (colorTexture[0] != -1) { gl.glDeleteTextures(1, colorTexture, 0); colorTexture[0] = -1; }
    	if (depthTexture[0] != -1) { gl.glDeleteTextures(1, depthTexture, 0); depthTexture[0] = -1; }
    }
    
    public void drawGuide(GL gl, Camera cam, float currentTime){
    	if (!guideVisible) return;
    	
    	// The label image is drawn and uploaded only on the first visible call and reused
    	// afterwards.
    	if (guideTexture == null){
    		BufferedImage bi = 
    			new BufferedImage(256, 128, BufferedImage.TYPE_INT_ARGB);
    		Graphics2D g = (Graphics2D) bi.getGraphics();
    		g.setColor(new Color(255, 180, 50 ));
    		g.fillRoundRect(0, 0, 256, 128, 20, 20);
    		g.setColor(new Color(170, 140, 20 ));
    		g.setFont(new Font("Arial", Font.PLAIN, 20));
    		g.drawString("Focus Plane", 75, 40);
    		if (guideTexture == null){
				guideTexture = TextureIO.newTexture(bi, false);
    		} else {
				guideTexture.updateImage(new TextureData(GL.GL_RGBA, bi.getType(), false, bi));
    		}
			guideTexture.setTexParameteri(GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
			guideTexture.setTexParameteri(GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
    	}
    	
    	float horzDist = 60;  // half the width of the guide quad
    	float vertDist = 30;  // half the height of the guide quad
    	
    	Point3f orig = cam.getCameraOrigin();
    	Point3f targ = cam.getCameraTarget();
    	Point3f left = cam.getCameraLeft();
    	// Both direction vectors are normalized so the focus depth and the 60 and 30 offsets are
    	// measured in world units.
    	Vector3f view = new Vector3f(targ.x - orig.x, targ.y - orig.y, targ.z - orig.z);
    	Vector3f leftVec = new Vector3f(left.x - orig.x, left.y - orig.y, left.z - orig.z);
    	Vector3f up = new Vector3f(cam.getCameraUpVector());
    	
    	view.normalize();
    	leftVec.normalize();
    	
    	Point3f middleOfFocusPlane = new Point3f();
    	// Example: origin (0,0,0), view (0,0,-1) and focus depth 100 put the centre at (0,0,-100).
    	middleOfFocusPlane.x = orig.x + view.x * dofSettings.getFocusPlaneDepth();
    	middleOfFocusPlane.y = orig.y + view.y * dofSettings.getFocusPlaneDepth();
    	middleOfFocusPlane.z = orig.z + view.z * dofSettings.getFocusPlaneDepth();
    	
    	Point3f topLeft = new Point3f();
    	// Each corner is offset 60 along the left vector and 30 along up, giving a 120 by 60 quad
    	// whose 2:1 ratio matches the 256 by 128 image.
    	topLeft.x = middleOfFocusPlane.x + leftVec.x * horzDist + up.x * vertDist;
    	topLeft.y = middleOfFocusPlane.y + leftVec.y * horzDist + up.y * vertDist;
    	topLeft.z = middleOfFocusPlane.z + leftVec.z * horzDist + up.z * vertDist;
    	
    	Point3f bottomLeft = new Point3f();
    	bottomLeft.x = middleOfFocusPlane.x + leftVec.x * horzDist - up.x * vertDist;
    	bottomLeft.y = middleOfFocusPlane.y + leftVec.y * horzDist - up.y * vertDist;
    	bottomLeft.z = middleOfFocusPlane.z + leftVec.z * horzDist - up.z * vertDist;
    	
    	Point3f bottomRight = new Point3f();
    	bottomRight.x = middleOfFocusPlane.x - leftVec.x * horzDist - up.x * vertDist;
    	bottomRight.y = middleOfFocusPlane.y - leftVec.y * horzDist - up.y * vertDist;
    	bottomRight.z = middleOfFocusPlane.z - leftVec.z * horzDist - up.z * vertDist;
    	
    	Point3f topRight = new Point3f();
    	topRight.x = middleOfFocusPlane.x - leftVec.x * horzDist + up.x * vertDist;
    	topRight.y = middleOfFocusPlane.y - leftVec.y * horzDist + up.y * vertDist;
    	topRight.z = middleOfFocusPlane.z - leftVec.z * horzDist + up.z * vertDist;
    	
    	gl.glActiveTexture(GL.GL_TEXTURE0);
        gl.glEnable(GL.GL_BLEND);
    	gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        // With depth writes off, the translucent quad does not hide geometry drawn after it;
        // writes are turned back on at the end.
        gl.glDepthMask(false);
    	
    	gl.glEnable( GL.GL_TEXTURE_2D );
    	guideTexture.bind();
    	// pulse the guide's transparency with a period of 4 time units
    	float alpha = (float) (Math.sin(Math.PI * 2 * (currentTime % 4) / 4.0) * 0.1f ) + 0.25f;
    	gl.glColor4f(1, 1, 1, alpha);

    	gl.glBegin(GL.GL_QUADS); {
    		gl.glTexCoord2f(0, 0);
    		gl.glVertex3f(topLeft.x, topLeft.y, topLeft.z);
    		gl.glTexCoord2f(0, 1);
    		gl.glVertex3f(bottomLeft.x, bottomLeft.y, bottomLeft.z);
    		gl.glTexCoord2f(1, 1);
    		gl.glVertex3f(bottomRight.x, bottomRight.y, bottomRight.z);
    		gl.glTexCoord2f(1, 0);
    		gl.glVertex3f(topRight.x, topRight.y, topRight.z);
    	}
    	gl.glEnd();
    	
    	// Blend, colour and depth mask are restored so later drawing is not tinted or left
    	// translucent.
    	gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    	gl.glDisable(GL.GL_BLEND);
    	gl.glColor4f(1, 1, 1, 1);
    	gl.glDepthMask(true);
    }
    
	/**
	 * Refreshed at the start of every drawEffect call; 0 marks the default (window) framebuffer,
	 * and -1 sizes mean the size was not known.
	 */
	private int rememberedFBO = 0;
	private int rememberedFBOWidth = -1;
	private int rememberedFBOHeight = -1;
    private int getRememberedFBO(){ return rememberedFBO; }
	private int getRememberedFBOWidth(){ return rememberedFBOWidth; }
	private int getRememberedFBOHeight(){ return rememberedFBOHeight; }
    
    /**
     * For a framebuffer target its known size overrides the arguments; for example a bound
     * 1920x1080 framebuffer wins over a passed 800x600, while a reported -1 size is replaced by
     * the passed value.
     */
    public void drawEffect(GL gl, int width, int height, float currentTime) { 
        startTime = System.nanoTime();
        rememberedFBO = FBO.getCurrentBoundFrameBuffer();
        rememberedFBOWidth = FBO.getCurrentFrameBufferWidth();
    	rememberedFBOHeight = FBO.getCurrentFrameBufferHeight();
    	
        if (rememberedFBO == 0) {
        	// for the 3d view, width height can be whatever they want
        	rememberedFBOWidth = width;
        	rememberedFBOHeight = height;
        } else {
        	// for FrameBuffers the size of the bound framebuffer is used when known
        	if (rememberedFBOWidth != -1){
        		width = rememberedFBOWidth;
        	} else {
        		rememberedFBOWidth = width;
        	}
        	if (rememberedFBOHeight != -1){
        		height = rememberedFBOHeight;
        	} else {
        		rememberedFBOHeight = height;
        	}        		
        }

        if (fbo == null) {
            logger.info("Initializing framebuffer object for Depth of Field." + width + "x" + height + " " + (rememberedFBO == 0? "for 3D View": "for Video"));
            initFBOs(gl, width, height);
        } else if (fbo != null && (fbo.getWidth() != width || fbo.getHeight() != height || (useStencil && rememberedFBO == 0) || (!useStencil && !(rememberedFBO == 0)))) {
            logger.info("Re-initializing framebuffer object for Depth of Field. " + width + "x" + height + " " + (rememberedFBO == 0? "for 3D View": "for Video"));
            reinitializeFBOs(gl, width, height);
            // The old textures are freed so blurBasedOnDepth recreates them at the new width and
            // height.
            deleteTextures(gl);
        }

        // Paired with finishFullScreenDraw after the blur.
        setupFullScreenDraw(gl, width, height);

        // check to see if timer has expired
        if (getAnimate() != DOFAnimateType.USE_PERCENT){
        	// Example: a fade recorded at 10 expires once currentTime passes 11.5; a turn-off then
        	// shuts the effect off through the client, and a turn-on settles into
        	// KEEP_ON_NO_ANIMATION.
        	if( (currentTime - timeAtStartOfAnimation) > lengthOfAnimation ) {
        		if (getAnimate()==DOFAnimateType.TURN_OFF_USE_TIME){
        			Ice3d.ice3dClient.rendererShutOffDepthOfField();
        		}
        		if (getAnimate()==DOFAnimateType.TURN_ON_USE_TIME){
        			setAnimate(DOFAnimateType.KEEP_ON_NO_ANIMATION);
        		}
        	}
        }
        
        blurBasedOnDepth(gl, width, height, currentTime);
    	finishFullScreenDraw(gl);
        
        long end = System.nanoTime();
        dofTime = (end - startTime) * 0.000001f;
    }
    
    public void recordTurnOnTime(long timeAtStart){
    	// Converts nanoseconds to seconds; drawEffect and blurBasedOnDepth compare the result with
    	// currentTime, so both must be measured from the same origin.
    	timeAtStartOfAnimation = (System.nanoTime() - timeAtStart) * 0.000000001f;
    	setAnimate(DOFAnimateType.TURN_ON_USE_TIME);
    }
    
    public void turnOff(long timeAtStart){
    	// Same timing as recordTurnOnTime, but starts a fade-out that ends with the client
    	// shutting off depth of field.
    	timeAtStartOfAnimation = (System.nanoTime() - timeAtStart) * 0.000000001f;
    	setAnimate(DOFAnimateType.TURN_OFF_USE_TIME);
    }
    
    public float getTimeToDraw(){ return dofTime; }
    
    /**
     * Result of the last framebuffer bind; when false, both the blur passes and the final redraw
     * are skipped.
     */
    private boolean underlyingFBOTechnologyOK = true;
    protected boolean isUnderlyingFBOTechnologyOK(){ return underlyingFBOTechnologyOK; }
    
    /**
     * Reads colour and depth from the remembered target, blurs in two passes into fbo, then
     * rebinds the remembered framebuffer and draws the result over it.
     */
    private void blurBasedOnDepth(GL gl, int width, int height, float currentTime) {

        gl.glEnable(GL.GL_TEXTURE_2D); {

            gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

            if (colorTexture[0] == -1) {
                GLIceUtils.createTextureInOpenGL(gl, colorTexture, width, height, GL.GL_RGB, 3, GL.GL_LINEAR, GL.GL_LINEAR);
            }

            if (depthTexture[0] == -1) {
            	useStencil = false;
            	// The packed depth-stencil texture is chosen only for framebuffer targets whose
            	// driver has the extension; the window path always uses a plain 24-bit depth
            	// texture.
            	if (getRememberedFBO() != 0){
            		useStencil = gl.isExtensionAvailable("GL_EXT_packed_depth_stencil");
            	} 
            	if (useStencil){
            		GLIceUtils.createTextureInOpenGL(gl, depthTexture, width, height, GL.GL_DEPTH24_STENCIL8_EXT, 1);
            	} else {
            		GLIceUtils.createTextureInOpenGL(gl, depthTexture, width, height, GL.GL_DEPTH_COMPONENT24, 1);
            	}
            }

            gl.glEnable(GL.GL_DEPTH_TEST);  // needed for copying the depth buffer 
            
            // Window target: the current colour and depth are copied straight into the textures
            // before fbo is bound for drawing.
            if (getRememberedFBO() == 0) {
            	// copy of this screen exists in a texture
                gl.glBindTexture(GL.GL_TEXTURE_2D, colorTexture[0]);
                gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 0, 0, width, height, 0);
                gl.glBindTexture(GL.GL_TEXTURE_2D, depthTexture[0]);
                gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_DEPTH_COMPONENT, 0, 0, width, height, 0);
            	// requires a FrameBuffer to stream into
                gl.glActiveTexture(GL.GL_TEXTURE0);
                underlyingFBOTechnologyOK = bindFrameBuffer(gl, fbo);
                if (underlyingFBOTechnologyOK){
					gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, fbo.getAttachedColorTexture(), 0);
                }
            } else {
                // Framebuffer target: the two textures are attached temporarily so the blit fills
                // them, then the attachments are swapped back so the passes draw into fbo's own
                // colour texture.
                underlyingFBOTechnologyOK = bindFrameBuffer(gl, fbo);
                // attach the two textures to the framebuffer/framebuffer attachments
                gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, colorTexture[0], 0);
                gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, depthTexture[0], 0);
                if (useStencil){
                	gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, depthTexture[0], 0);
                }
                // copy data from previous framebuffer into the textures/framebuffer attachments
                FBO.setupBlit(gl, getRememberedFBO(), getRememberedFBOWidth(), getRememberedFBOHeight(), fbo.getFrameBuffer(), fbo.getWidth(), fbo.getHeight(), true, useStencil);
                // switch the color attachment back to the framebuffer object's own texture
                gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, fbo.getAttachedColorTexture(), 0);
                // detach the depth texture (and stencil, if used) from the framebuffer
                gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, 0, 0);
                if (useStencil){
                	gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, 0, 0);
                }            
            }
            // Depth testing is off again before the full-screen passes, so they are not rejected
            // against the copied depth.
            gl.glDisable(GL.GL_DEPTH_TEST);
            
            // if textures are filled with data (representing the main framebuffer content) then do the painting
            if (underlyingFBOTechnologyOK){

            	// Colour goes on unit 0 and depth on unit 1, matching the sampler values 0 and 1
            	// set below.
            	gl.glActiveTexture(GL.GL_TEXTURE0);
            	gl.glBindTexture(GL.GL_TEXTURE_2D, colorTexture[0]);

            	gl.glActiveTexture(GL.GL_TEXTURE1);
            	gl.glBindTexture(GL.GL_TEXTURE_2D, depthTexture[0]);

            	gl.glActiveTexture(GL.GL_TEXTURE0);
            	
            	int blurProgIndex = blurProg.getProgramId();
            	gl.glUseProgram(blurProgIndex);

            	// Each uniform takes the next slot index, so the order of these calls fixes each
            	// name's slot.
            	int uniformIndex = 0;
            	int location = blurProg.getUniformLocation(gl, uniformIndex++, "image0");
            	gl.glUniform1i(location, 0);

            	location = blurProg.getUniformLocation(gl, uniformIndex++, "depthImage");
            	gl.glUniform1i(location, 1);

            	// blur texel sampling distance
            	final float TEXEL_SAMPLE_SPREAD = 1.0f;
            	// One texel step across; at width 800 this is 0.00125, so the first pass samples
            	// horizontally.
            	float uvScale_x = 1.0f / width;
            	float uvScale_y = 0;
            	float uvScale_z = 0;
            	// The slot is kept so the second pass can overwrite uvScale without taking a new
            	// index.
            	final int uvScaleIndex = uniformIndex;
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "uvScale");  
            	gl.glUniform3f(location, uvScale_x, uvScale_y, uvScale_z);
            	
            	final float DEPTH_IN_INCHES_AT_ZERO = 5;
            	// A focus depth below 5, such as 0, is treated as 5.
            	final float depth = Math.max(DEPTH_IN_INCHES_AT_ZERO, dofSettings.getFocusPlaneDepth());
            	
            	// passes to the shader
            	final float [] minFocus = setupForegroundPlanes(depth);
            	final float [] maxFocus = setupBackgroundPlanes(depth);
            	
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "minFocus");
            	gl.glUniform1f(location, minFocus[0]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "maxFocus");
            	gl.glUniform1f(location, maxFocus[0]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "minFocus2");
            	gl.glUniform1f(location, minFocus[1]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "maxFocus2");
            	gl.glUniform1f(location, maxFocus[1]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "minFocus3");
            	gl.glUniform1f(location, minFocus[2]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "maxFocus3");
            	gl.glUniform1f(location, maxFocus[2]);            	
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "minFocus4");
            	gl.glUniform1f(location, minFocus[3]);
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "maxFocus4");
            	gl.glUniform1f(location, maxFocus[3]);   
            	
            	// Example: a far distance of 1000 over a range of 999 gives 1.001, and a near
            	// distance of 1 then gives a farNearFactor of 1.001.
            	float farFactor = Ice3d.ice3dClient.getViewFarClipDistance()/Ice3d.ice3dClient.getViewNearFarClipRangeDistance();
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "farFactor");
            	gl.glUniform1f(location, farFactor);
            	float farNearFactor = farFactor * Ice3d.ice3dClient.getViewNearClipDistance();
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "farNearFactor");
            	gl.glUniform1f(location, farNearFactor);    
            	  
            	float animatePercent;
            	// Example with a 1.5 fade: 0.75 into a turn-on gives 0.5, and 0.75 into a turn-off
            	// gives 1 - 0.5 = 0.5; past the end, a turn-on sends -1 and a turn-off sends 0.
            	if (getAnimate() != DOFAnimateType.KEEP_ON_NO_ANIMATION){
            		if (getAnimate() != DOFAnimateType.USE_PERCENT){
	            		// TURN ON OR OFF BASED ON THE TIME
	            		animatePercent = currentTime - timeAtStartOfAnimation;
	            		if ( animatePercent > lengthOfAnimation && getAnimate() == DOFAnimateType.TURN_ON_USE_TIME) {
	            			animatePercent = -1;
	            		} else if( animatePercent > lengthOfAnimation && getAnimate() == DOFAnimateType.TURN_OFF_USE_TIME) {
	            			animatePercent = 0;
	            		} else {
	            			animatePercent /= lengthOfAnimation;
	            			if (getAnimate()==DOFAnimateType.TURN_OFF_USE_TIME){
	            				animatePercent = 1.0f - animatePercent;
	            			}
	            		}
            		} else {
	            		animatePercent = getAnimateEffectPercent();
	            	}
            	} else {
            		// NO ANIMATION
            		animatePercent = -1;
            	}
            	location = blurProg.getUniformLocation(gl, uniformIndex++, "animateEffectPercent");
            	gl.glUniform1f(location, animatePercent);
            	
            	// first pass
            	drawQuad(gl, 0, 0, width, height, 0, 0, 1, 1);
            	// The first pass result is copied back into the colour texture bound on unit 0, so
            	// the second pass reads the horizontally blurred image.
            	gl.glBindTexture(GL.GL_TEXTURE_2D, colorTexture[0]);
            	gl.glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGB, 0, 0, width, height, 0);

            	// Now one texel step vertically; at height 600 this is about 0.00167.
            	uvScale_x = 0.0f;
            	uvScale_y = 1.0f / height;
            	uvScale_z = 0;
            	location = blurProg.getUniformLocation(gl, uvScaleIndex, "uvScale");  
            	gl.glUniform3f(location, uvScale_x, uvScale_y, uvScale_z);
            	
            	// second pass
            	drawQuad(gl, 0, 0, width, height, 0, 0, 1, 1);
            	
            }

            // Runs even when the bind failed, so no program stays active.
            gl.glUseProgram( 0 );

        }  // end of blur code fake code block

        /////////////////////////////////////////////////////////////////////////////////////////////////
        // DRAW RESULT INTO THE REMEMBERED FRAMEBUFFER
        /////////////////////////////////////////////////////////////////////////////////////////////////

    	gl.glActiveTexture(GL.GL_TEXTURE1);
    	// Both units are unbound before the remembered framebuffer is restored, so neither texture
    	// is left bound.
    	gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    	gl.glActiveTexture(GL.GL_TEXTURE0);
    	gl.glBindTexture(GL.GL_TEXTURE_2D, 0);

       	// Restores the target recorded in drawEffect together with its size.
       	FBO.glBindFramebufferEXT( gl, GL.GL_FRAMEBUFFER_EXT, getRememberedFBO(), getRememberedFBOWidth(), getRememberedFBOHeight());  
        gl.glDisable(GL.GL_LIGHTING);
        
        // redraw over the entire rect with the blurred result
        if (underlyingFBOTechnologyOK){
	        gl.glActiveTexture(GL.GL_TEXTURE0);
	        // This colour texture holds the result of the second pass.
	        gl.glBindTexture(GL.GL_TEXTURE_2D, fbo.getAttachedColorTexture());
            drawQuad(gl, 0, 0, width, height, 0, 0, 1, 1);
        }
        
        gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    }

    /**
     * Example: depth 100 and shallow/deep 0 give weight 1, region 1 + 16.67 + 9 = 26.67 and factor
     * 1.5, so the planes are 116, 176, 266 and 401.
     */
    private float[] setupBackgroundPlanes(float depth) {
    	final float DEPTH_THRESHOLD_INCHES = 100;
    	// Below 100 the weight shrinks with the square root; depth 25 gives 0.5 * 0.9 + 0.1 =
    	// 0.55.
    	final float weightShallowDeepFactor = depth>DEPTH_THRESHOLD_INCHES?1:((float)Math.sqrt(depth/DEPTH_THRESHOLD_INCHES) * 0.9f + 0.1f);
    	
    	final float REGION_AMOUNT_INITIAL = 1.0f;
    	final float REGION_AMOUNT_INFLUENCED_BY_DEPTH_INPUT = 200.0f;
    	final float REGION_AMOUNT_INFLUENCED_BY_WEIGHT = 9.0f;
    	final float REGION_AMOUNT_INFLUENCED_BY_SHALLOW_DEEP_FACTOR = 300.0f;
        final float region = REGION_AMOUNT_INITIAL + 
        (depth/MAXIMUM_FOCAL_PLANE_DISTANCE) * REGION_AMOUNT_INFLUENCED_BY_DEPTH_INPUT +
        weightShallowDeepFactor * REGION_AMOUNT_INFLUENCED_BY_WEIGHT +
        weightShallowDeepFactor * (float)Math.pow(dofSettings.getShallowDeepFactor(), 1.8f) * REGION_AMOUNT_INFLUENCED_BY_SHALLOW_DEEP_FACTOR;
    	
        // Runs from 1.5 at shallow/deep 0 to 3.5 at 1, which widens the spacing between planes
        // sharply.
        final float factor = 1.5f + (float)Math.pow(dofSettings.getShallowDeepFactor(), 4) * 2;
    	
    	// each plane lies further behind the previous one by a growing multiple of the region
    	final float [] maxFocus = new float[4];
    	maxFocus[0] = depth + region * 0.4f * factor;
    	maxFocus[1] = maxFocus[0] + region * factor * factor;
    	maxFocus[2] = maxFocus[1] + region * factor * factor * factor;
    	maxFocus[3] = maxFocus[2] + region * factor * factor * factor * factor;
    	return maxFocus;
	}

    /**
     * Each foreground plane is the previous one times the same weight, so the planes move toward
     * the camera.
     */
    private float[] setupForegroundPlanes(float depth) {
    	final float PERCENT_INFLUENCED_BY_DEPTH = 0.4f;
    	final float PERCENT_INFLUENCED_BY_SHALLOW_DEEP_FACTOR = 0.4f;
        final float MINIMUM_PERCENT = 0.1f;
    	// Example: depth 600 and shallow/deep 0.5 give 0.1 + 0.2 + 0.1 = 0.4, so the planes are
    	// 240, 96, 38.4 and 15.36.
    	final float weight = (
             (1.0f-depth/MAXIMUM_FOCAL_PLANE_DISTANCE) * 
            (1.0f-depth/MAXIMUM_FOCAL_PLANE_DISTANCE) * PERCENT_INFLUENCED_BY_DEPTH + 
            (1.0f-dofSettings.getShallowDeepFactor()) * PERCENT_INFLUENCED_BY_SHALLOW_DEEP_FACTOR + MINIMUM_PERCENT);
    	
    	final float [] minFocus = new float[4];
    	//D * F
    	//D * F * F
    	//D * F * F * F
    	//D * F * F * F * F
    	minFocus[0] = depth * weight;
    	minFocus[1] = minFocus[0] * weight;
    	minFocus[2] = minFocus[1] * weight;
    	minFocus[3] = minFocus[2] * weight;
    	return minFocus;
    }    
    
    protected void setAnimate(DOFAnimateType animate) { this.animate = animate; }
    public DOFAnimateType getAnimate() { return animate; }

}
