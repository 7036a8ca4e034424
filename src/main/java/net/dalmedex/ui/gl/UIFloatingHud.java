/*
 * Sets up and restores the OpenGL state for drawing a 2D overlay of views over the 3D scene, and
 * routes hover checks through the manager at the 3D canvas size. It keeps the xith3d
 * OpenGLStatesCache in step with every change, so the cache matches what was actually set.
 */
package net.dalmedex.ui.gl;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.ui.gl.manager.UIClickableManager;

import org.jagatoo.opengl.enums.TextureMode;
import org.xith3d.render.OpenGLStatesCache;
import org.xith3d.render.jsr231.GLSLShaderProgramStateUnitPeer;

/**
 * A container of {@link UIView}s
 *
 */
public class UIFloatingHud extends UIClickableManager {

    /**
     * initGlDraw
     *
     * @param gl GL
     * @param statesCache OpenGLStatesCache
     *
     * @override
     */
    protected void initGlDraw(GL gl, OpenGLStatesCache statesCache)
    {
        int[] maxTextureUnits = new int[1];
        gl.glGetIntegerv(GL.GL_MAX_TEXTURE_UNITS, maxTextureUnits, 0);
        // The unit count is clamped to the cache array length, so the loop below cannot index past
        // statesCache.currentTextureMode.
        maxTextureUnits[0] = Math.min(statesCache.currentTextureMode.length, maxTextureUnits[0]);

        // The loop counts down so texture unit 0 is active last, which matches
        // currentServerTextureUnit being set to 0 afterwards.
        for (int i = maxTextureUnits[0] - 1; i >= 0; i--)
        {
            gl.glActiveTexture(GL.GL_TEXTURE0 + i);

            gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

            gl.glDisable(GL.GL_TEXTURE_GEN_S);
            gl.glDisable(GL.GL_TEXTURE_GEN_T);
            gl.glDisable(GL.GL_TEXTURE_GEN_R);
            gl.glDisable(GL.GL_TEXTURE_GEN_Q);

            statesCache.currentTexCoordGen[i] = null;
            statesCache.currentTextureMode[i] = TextureMode.MODULATE;
        }

        statesCache.currentServerTextureUnit = 0;


        // Clearing only the depth buffer lets the overlay depth-test against itself and not
        // against the scene under it.
        gl.glEnable(GL.GL_DEPTH_TEST);
        gl.glClear(GL.GL_DEPTH_BUFFER_BIT);
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glDepthFunc(GL.GL_LESS);
        gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);

        gl.glMatrixMode(GL.GL_TEXTURE);
        gl.glLoadIdentity();

        gl.glMatrixMode(GL.GL_MODELVIEW);

        gl.glDisable(GL.GL_POLYGON_OFFSET_FILL);
    }

    /**
     * clearShaders
     *
     * @param gl GL
     * @param statesCache OpenGLStatesCache
     *
     * @override
     */
    protected void clearShaders(GL gl, OpenGLStatesCache statesCache)
    {
        if (GLSLShaderProgramStateUnitPeer.areARBShaderObjectsSupported(gl))
            gl.glUseProgramObjectARB(0);

        // The cache is reset even when shader objects are unsupported and no program was unbound.
        statesCache.currentGLSLShaderProgram = 0;
    }

	/**
	 * Sets up the opengl coordinates 2d style
	 */
	protected void set2DMode(GL gl,int width, int height){
		setGLOrtho(gl,width,height);
		gl.glDisable(GL.GL_LIGHTING);
		gl.glEnable(GL.GL_BLEND);
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnable(GL.GL_ALPHA_TEST);
		// Fragments with alpha at or below 0.5 are dropped, so soft edges are cut off rather than
		// blended.
		gl.glAlphaFunc(GL.GL_GREATER,0.5f);
		gl.glEnable(GL.GL_TEXTURE_2D);

	}
	
	/**
	 * Sets the OpenGL ortho viewing coordinates
	 */
	protected void setGLOrtho(GL gl, int width, int height){
		gl.glMatrixMode(GL.GL_PROJECTION);
		gl.glLoadIdentity();

		final GLU glu = Ice3d.ice3dClient.getGLU();	
		// A width or height of -1 gives a unit square from -1 to 1; any other size gives pixel
		// units with the origin at the bottom left.
		if (width==-1||height==-1)
			glu.gluOrtho2D(-1.0, 1.0, -1.0, 1.0);
		else
			gl.glOrtho( 0, width, 0, height, -1.0, 1.0 );

		gl.glMatrixMode(GL.GL_MODELVIEW);
		gl.glLoadIdentity();
	}
	
	/**
	 * Checks which {@link UIView} the mouse is hovering over
	 * and executes proper events.
	 * @param mx Mouse X
	 * @param my Mouse Y
	 * @return True/False
	 */
	public boolean checkHover(float mx, float my) {
		
		// Hover checks synchronize on this hud object, so two threads cannot run them at once.
		synchronized (this) {
			return super.checkHover(mx, my, Ice3d.ice3dClient.get3dCanvasWidth(), Ice3d.ice3dClient.get3dCanvasHeight());
		}
	}
	
}
