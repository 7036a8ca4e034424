package net.dalmedex.render.effects;

import javax.media.opengl.GL;

import net.dalmedex.render.FBO;

import org.apache.log4j.Logger;

/**
 * 
 * Something which does an effect.  Not necessarily a lighting effect, can be a 
 * blur effect, anything that needs to read in some framebuffers and draw them into 
 * another frame buffer for further processing or perhaps even displayed.
 * 
 *
 */
public abstract class Effect {
	
	private static final Logger logger  = Logger.getLogger(Effect.class);
	
	/**
	 * Stays false until a subclass sets it, so isUsuable reports false by default.
	 */
	protected boolean isUsable = false;
	protected boolean isEnabled = true;
	

	public boolean isUsuable() {
		return isUsable;
	}

	/**
	 * If the effect is enabled, it does it effect.  If not, it needs to pass the data through.
	 * 
	 * @param val
	 */
	public void setIsEnabled(boolean val) {
		this.isEnabled = val;
	}

	/**
	 * If this is enabled, 
	 * it does it effect.  If not, it needs to pass the data through.
	 * 
	 * @return
	 */
	public boolean isEnabled() {
		return isEnabled ;
	}

	/**
	 * Setup the fbo to draw to a texture.
	 * 
	 * @param gl
	 * @param width
	 * @param height
	 */
	public void setupFullScreenDraw(GL gl, int width, int height) {
		// Pushes both the projection and the modelview matrix; finishFullScreenDraw pops both, so
		// every call must be paired or the matrix stacks grow.
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// One unit per pixel with the origin at bottom left, so
		// drawQuad(gl,0,0,width,height,0,0,1,1) covers the target.
		gl.glOrtho(0,width,0,height,-1,1);

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();

		// Fill mode is set here but finishFullScreenDraw does not restore the previous mode.
		gl.glPolygonMode( GL.GL_FRONT_AND_BACK, GL.GL_FILL );

	}

	/**
	 * Set the matrix and other stuff back for rendering after fbo is rendered normall.
	 * 
	 * @param gl
	 */
	public void finishFullScreenDraw(GL gl) {
		// Pops in the same order as the pushes and leaves the matrix mode at GL_MODELVIEW.
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * Bind the frame buffer and set the viewport to the whole fbo
	 */
	public boolean bindFrameBuffer(GL gl, FBO fboDest) {
		return bindFrameBuffer(gl, fboDest,0,0,fboDest.getWidth(),fboDest.getHeight());
		
	}

	/**
	 * Static, so the first incomplete framebuffer across all effects is logged once and later
	 * failures stay silent.
	 */
	private static boolean reportedError = false;
	
	/**
	 * So we can subbind
	 * 
	 * @param gl
	 * @param fboDest
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @return
	 */
	public boolean bindFrameBuffer(GL gl, FBO fboDest, int x, int y, int w, int h) {
		
		FBO.glBindFramebufferEXT(gl,GL.GL_FRAMEBUFFER_EXT, fboDest.getFrameBuffer(), w, h);
		
		boolean isComplete = true;
		
		// The status is checked after binding. On failure the viewport is still set, and the
		// caller decides based on the returned flag.
		int value = gl.glCheckFramebufferStatusEXT(GL.GL_FRAMEBUFFER_EXT);
		if( value != GL.GL_FRAMEBUFFER_COMPLETE_EXT ) {
			isComplete = false;
			if( !reportedError ) {
				// if you see this, check that fbo and render buffer have the same size for depth and stencil
				logger.error("Effect:fbo status not complete = "+value);
				reportedError = true;
			}
		}
		
		gl.glViewport( x, y, w, h );

		return isComplete;
	}

	/**
	 * Unbind the frame buffer.
	 */
	public void unbindFrameBuffer(GL gl) {
		// Framebuffer 0 is the default window framebuffer.
		FBO.glBindFramebufferEXT( gl, GL.GL_FRAMEBUFFER_EXT, 0, -1, -1);
	}
	
	/**
	 * Draw a quad with proper texture coordinates
	 * 
	 * @param gl
	 * @param x0
	 * @param y0
	 * @param x1
	 * @param y1
	 * @param tex_x0
	 * @param tex_y0
	 * @param tex_x1
	 * @param tex_y1
	 */
	public void drawQuad(GL gl, float x0, float y0, float x1, float y1, float tex_x0,float tex_y0, float tex_x1, float tex_y1) {
		// Texture units 0 and 1 get the same coordinates, so effects that read two inputs sample
		// matching texels. Corners go counter-clockwise from (x0,y0).
		gl.glBegin( GL.GL_QUADS );
		gl.glMultiTexCoord2f( GL.GL_TEXTURE0, tex_x0, tex_y0 );
		gl.glMultiTexCoord2f( GL.GL_TEXTURE1, tex_x0, tex_y0 );
		gl.glVertex2f( x0, y0 );

		gl.glMultiTexCoord2f( GL.GL_TEXTURE0, tex_x1, tex_y0 );
		gl.glMultiTexCoord2f( GL.GL_TEXTURE1, tex_x1, tex_y0 );
		gl.glVertex2f( x1, y0 );

		gl.glMultiTexCoord2f( GL.GL_TEXTURE0, tex_x1, tex_y1 );
		gl.glMultiTexCoord2f( GL.GL_TEXTURE1, tex_x1, tex_y1 );
		gl.glVertex2f( x1, y1 );

		gl.glMultiTexCoord2f( GL.GL_TEXTURE0, tex_x0, tex_y1 );
		gl.glMultiTexCoord2f( GL.GL_TEXTURE1, tex_x0, tex_y1 );
		gl.glVertex2f( x0, y1 );
		gl.glEnd();
	}

}
