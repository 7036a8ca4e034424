// Stand-in for a JOGL 1.1.1 OpenGL context (no 64-bit JOGL 1.1.1 native libraries exist).
// It has no drawable and no native state; its GL is the ByteBuddy-generated StandInGL, so
// JOGL's own pure-Java helpers (GLU, GLUT, TextureIO/Texture) run against it and draw nothing.
// Use:
//   StandInGLContext.makeCurrentOnThisThread();   // or: new StandInGLContext().makeCurrent();
//   GL gl = GLU.getCurrentGL();                   // == GLContext.getCurrent().getGL()
//   ... GLContext.getCurrent().release();         // clears the current context of this thread
package net.dalmedex.stubs.gl;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawable;

public class StandInGLContext extends GLContext {

    private GL gl = StandInGL.get();
    private boolean synchronizedFlag = true;
    private boolean used;

    /** Makes a new stand-in context current on the calling thread and returns it. */
    public static StandInGLContext makeCurrentOnThisThread() {
        StandInGLContext context = new StandInGLContext();
        context.makeCurrent();
        return context;
    }

    @Override
    public int makeCurrent() {
        setCurrent(this);
        if (used) {
            return CONTEXT_CURRENT;
        }
        used = true;
        return CONTEXT_CURRENT_NEW;
    }

    @Override
    public void release() {
        if (getCurrent() == this) {
            setCurrent(null);
        }
    }

    @Override
    public void destroy() {
        release();
    }

    /** There is no drawable: returns null. */
    @Override
    public GLDrawable getGLDrawable() {
        return null;
    }

    @Override
    public void copy(GLContext source, int mask) {
    }

    @Override
    public boolean isSynchronized() {
        return synchronizedFlag;
    }

    @Override
    public void setSynchronized(boolean isSynchronized) {
        synchronizedFlag = isSynchronized;
    }

    @Override
    public GL getGL() {
        return gl;
    }

    @Override
    public void setGL(GL gl) {
        this.gl = gl;
    }
}
