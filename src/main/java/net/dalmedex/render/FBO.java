/*
 * Wraps an OpenGL framebuffer object with optional color and depth attachments, each backed by a
 * render buffer or a texture, plus optional packed depth-stencil. The constructor settles which
 * attachments to use, allocates and attaches them, and leaves the default framebuffer bound. bind
 * makes this object the render target, records completeness and sets the viewport; unbind returns
 * to the default framebuffer. Binds made through the static helper also update class-wide records
 * of the current id and size, which every instance shares. setupBlit copies color, depth and
 * stencil between two framebuffers.
 */
package net.dalmedex.render;

import javax.media.opengl.GL;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.math.MathUtilities;
import net.dalmedex.utils.GLIceUtils;

public class FBO
{
	private boolean isComplete = false;

	/**
	 * Each GL name is kept in a one-element array for the array-and-offset GL calls; -1 means not
	 * allocated.
	 */
	protected int[] fbuffer = new int[] { -1 };
	protected int[] fcolorbuffer = new int[] { -1 };
	protected int[] ftexture = new int[] { -1 };

	protected int[] fdepthbuffer = new int[] { -1 }; 
	protected int[] fdepthtexture = new int[] { -1 };

	public int getFrameBuffer()
	{ 
	    return fbuffer[0]; 
	}
	
	public int getAttachedColorBuffer()
	{ 
	    return fcolorbuffer[0]; 
	}
	
	public int getAttachedColorTexture()
	{ 
	    return ftexture[0]; 
	}
	
	public int getAttachedDepthBuffer()
	{ 
	    return fdepthbuffer[0]; 
	}
	
	public int getAttachedDepthTexture()
	{ 
	    return fdepthtexture[0]; 
	}
	
	public int getAttachedStencilBuffer()
	{
	    //Stencil shares the packed depth-stencil buffer
	    return fdepthbuffer[0];
	}
	
	/**
	 * Chooses by the depth mode settled in the constructor. With neither mode set, it returns the
	 * depth texture field, which stays -1.
	 */
	public int getAttachedDepthBufferOrTexture()
	{
	    if (useRenderBufferForDepth)
	        return getAttachedDepthBuffer();
	    else
	        return getAttachedDepthTexture();
	}
	
	public boolean isComplete()
	{ 
	    return isComplete; 
	}

	protected int width = 512;
	protected int height = 512;
	private boolean active = false;

	private boolean useRenderBufferForColor = false;
    private boolean useTextureForColor = false;
    
    private boolean useRenderBufferForDepth = false;
    private boolean useTextureForDepth = false;
    private boolean useStencil = false;
    private boolean multiSample = false;
    
    /**
     * Uses a color render buffer and a depth render buffer, with stencil where available, no
     * power-of-two rounding and no textures.
     */
    public FBO(GL gl, int width, int height, boolean multi)
    {
        this(gl, width, height, 0, true, false, true, false, true, multi);
    }
    
	public FBO(GL gl, int width, int height, int powerOf2, boolean useColorBuffer, boolean useColorTexture,
	        boolean useRenderBufferForDepth, boolean useTextureForDepth, boolean useStencil, boolean multi)
	{
	    //Fix the dimensions of the width and height to be power of 2
	    if (powerOf2 >= 1)
	    {
            // Both sides are capped at the client's maximum texture size.
            int max = Ice3d.ice3dClient.GL_MAX_TEXTURE_SIZE;
            width = MathUtilities.nearestPowerOfTwo(width, max, true);
            height = MathUtilities.nearestPowerOfTwo(height, max, true);
	    }
	    // Doubling happens after rounding, so a rounded 512x512 becomes 1024x512.
	    if (powerOf2 >= 2)
	    {
	        width = width * 2;
	    }
	    
		this.width = width;
		this.height = height;
		multiSample = multi;
		
		// A color render buffer takes precedence: asking for both leaves only the render buffer.
		useRenderBufferForColor = useColorBuffer;
		if (useRenderBufferForColor)
		    useColorTexture = false;
		useTextureForColor = useColorTexture;
		
		this.useRenderBufferForDepth = useRenderBufferForDepth;
		
		
        // Depth follows the same rule: the render buffer wins over a depth texture.
        if (useRenderBufferForDepth)
            useTextureForDepth = false;

        this.useTextureForDepth = useTextureForDepth;
	    
        // Stencil is kept only when the packed depth-stencil extension exists; otherwise the
        // request is dropped. The locals are updated alongside the fields because the allocation
        // below reads the locals.
        if ((useStencil && gl.isExtensionAvailable("GL_EXT_packed_depth_stencil")))
        {
            this.useStencil = useStencil;
            //Stencil needs a depth attachment; fall back to a render buffer
            if (!this.useRenderBufferForDepth && !this.useTextureForDepth)
            {
                this.useRenderBufferForDepth = true;
                useRenderBufferForDepth = true;
            }
        }
        else
        {
            useStencil = false;
            this.useStencil = false;
        }

		// Releases any names still held before generating new ones. On a new object every field is
		// -1, so nothing is deleted.
		deleteAttachments(gl);

		// create a frame buffer object
		gl.glGenFramebuffersEXT(1, fbuffer, 0);

		if (useColorBuffer)
		{
    		// create a render buffer as a color buffer
    		gl.glGenRenderbuffersEXT(1, fcolorbuffer, 0);
		}
		
		if (useColorTexture)
		{
		    gl.glGenTextures(1, ftexture, 0);
		}
		
		if (useRenderBufferForDepth)
		{
    		// create a render buffer as a depth buffer
    		gl.glGenRenderbuffersEXT(1, fdepthbuffer, 0);
		}
		
        if (useTextureForDepth)
        {
            gl.glGenTextures(1, fdepthtexture, 0);
        }
		

		// now setup the frame buffer object
		// bind the frame buffer
		glBindFramebufferEXT(gl, GL.GL_FRAMEBUFFER_EXT, fbuffer[0], width, height);

		// When multisampled, this buffer and the depth buffer both take the client's sample count.
		if (useColorBuffer)
		{
    		// initialize render buffer
    		gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, fcolorbuffer[0]);
    		if (multi)
    			gl.glRenderbufferStorageMultisampleEXT(GL.GL_RENDERBUFFER_EXT, Ice3d.ice3dClient.NUM_MULTISAMPLES, GL.GL_RGBA, width, height);
    		else
    			gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT, GL.GL_RGBA, width, height);
    		gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_RENDERBUFFER_EXT, fcolorbuffer[0]);
		}
		
		if (useColorTexture)
		{
		    
		    GLIceUtils.createTextureInOpenGL(gl, 
	                ftexture, 
	                width, 
	                height, 
	                GL.GL_RGBA, 4);
	        gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, ftexture[0], 0);
		}
		
		if (useRenderBufferForDepth)
		{
    		gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
    		// Without stencil a 24-bit depth format is used. With stencil, the packed 24/8 format
    		// is attached at both the depth and the stencil points.
    		if (!useStencil)
    		{
        		if (multi)
        			gl.glRenderbufferStorageMultisampleEXT(GL.GL_RENDERBUFFER_EXT, Ice3d.ice3dClient.NUM_MULTISAMPLES, GL.GL_DEPTH_COMPONENT24, width, height);
        		else
        			gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT, GL.GL_DEPTH_COMPONENT24, width, height);
    		}
    		else
    		{
                if (multi)
                    gl.glRenderbufferStorageMultisampleEXT(GL.GL_RENDERBUFFER_EXT, Ice3d.ice3dClient.NUM_MULTISAMPLES, GL.GL_DEPTH24_STENCIL8_EXT, width, height);
                else
                    gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT, GL.GL_DEPTH24_STENCIL8_EXT, width, height);    		    
    		}
    		gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
    		if (useStencil)
    		    gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
		}
		
	    // The texture path mirrors the render buffer path: one-component depth, or the packed
	    // format attached at both points.
	    if (useTextureForDepth)
        {
            if (!useStencil)
            {
                GLIceUtils.createTextureInOpenGL(gl, 
    		            fdepthtexture, 
    		            width, 
    		            height, 
    		            GL.GL_DEPTH_COMPONENT24, 1);
            }
            else
            {
                GLIceUtils.createTextureInOpenGL(gl, 
                        fdepthtexture, 
                        width, 
                        height, 
                        GL.GL_DEPTH24_STENCIL8_EXT, 1);
            }

            gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, fdepthtexture[0], 0);
            if (useStencil)
                gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, fdepthtexture[0], 0);
        }

        // Restores the default framebuffer and clears the 2D texture binding. The -1 sizes mark
        // the default framebuffer in the static records.
        glBindFramebufferEXT(gl, GL.GL_FRAMEBUFFER_EXT, 0, -1, -1);
	    gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
	}

	/**
	 * Deletes each name that is held and resets all five to -1, so a second call deletes nothing.
	 */
	public void deleteAttachments(GL gl)
	{		

		if (fcolorbuffer[0] != -1) 
			gl.glDeleteRenderbuffersEXT(1, fcolorbuffer, 0);
		fcolorbuffer[0] = -1;

		if (ftexture[0] != -1) 
			gl.glDeleteTextures(1, ftexture, 0);
		ftexture[0] = -1;
		
		if (fdepthbuffer[0] != -1) 
			gl.glDeleteRenderbuffersEXT(1, fdepthbuffer, 0);
		fdepthbuffer[0] = -1;
		
		if (fdepthtexture[0] != -1)
		    gl.glDeleteTextures(1, fdepthtexture, 0);
		fdepthtexture[0] = -1;
		
		if (fbuffer[0] != -1) 
			gl.glDeleteFramebuffersEXT(1, fbuffer, 0);
		fbuffer[0] = -1;

	}

	public boolean isMultiSample()
	{
		return multiSample;
	}
	
	public boolean usesRenderBufferForDepth()
	{
	    return useRenderBufferForDepth;
	}
	   
	public boolean usesTextureForDepth()
	{
	    return useTextureForDepth;
	}

	/**
	 * isComplete reflects the most recent bind; a failing status is printed to standard error with
	 * its value.
	 */
	public void bind(GL gl)
	{	
	    
	   	// Must unbind the texture that is the same as the fbo texture, else the result could be undefined
    	gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
    	
		glBindFramebufferEXT(gl, GL.GL_FRAMEBUFFER_EXT, fbuffer[0], width, height);
		
		
		int value = gl.glCheckFramebufferStatusEXT(GL.GL_FRAMEBUFFER_EXT);
		if ( value != GL.GL_FRAMEBUFFER_COMPLETE_EXT) 
		{
			System.err.println("fbo status not complete = " + value);
			isComplete = false;
		}
		else
		{
			isComplete = true;
		}
		
		//Set viewport to size of buffer
		gl.glViewport(0, 0, width, height);
        // glFinish blocks until all earlier GL commands have completed before this target is used.
        gl.glFinish();
        active = true;
        
	}
    
	
    /**
     * Shared by every instance and updated only by the static helper below. Binds made directly on
     * the GL object are not reflected here.
     */
    private static int currentFrameBufferId = 0;
    private static int currentFrameBufferWidth = -1;
    private static int currentFrameBufferHeight = -1;
    
    
    /**
     * Wraps the GL bind so the records above stay in step; this class passes -1 sizes for the
     * default framebuffer.
     */
    public static void glBindFramebufferEXT(GL gl, int target, int frameBufferId, int frameBufferWidth, int frameBufferHeight)
    {
        gl.glBindFramebufferEXT(target, frameBufferId);
        currentFrameBufferId = frameBufferId;
        currentFrameBufferWidth = frameBufferWidth;
        currentFrameBufferHeight = frameBufferHeight;
    }
    
    public static int getCurrentBoundFrameBuffer()
    {
        return currentFrameBufferId;
    }
    
    public static int getCurrentFrameBufferWidth()
    {
        return currentFrameBufferWidth;
    }
    
    public static int getCurrentFrameBufferHeight()
    {
        return currentFrameBufferHeight;
    }

	
	/**
	 * Re-attaches the existing names to whichever framebuffer is currently bound, using the
	 * constructor's precedence; it allocates nothing.
	 */
	public void bindAttachments(GL gl)
    {
	    if (useRenderBufferForColor)
	    {
	        gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_RENDERBUFFER_EXT, fcolorbuffer[0]);
	    }
	    else if (useTextureForColor)
	    {
	        gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, ftexture[0], 0);
	    }
	    
	    if (useRenderBufferForDepth)
	    {
	        gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
	    }
	    else if (useTextureForDepth)
	    {
	        gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, fdepthtexture[0], 0);
	    }
	    
        // Stencil goes to the same object as depth, whether render buffer or texture.
        if (useStencil && useRenderBufferForDepth)
        {
            gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
        }
        else if (useStencil && useTextureForDepth)
        {
            gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT, GL.GL_STENCIL_ATTACHMENT_EXT, GL.GL_TEXTURE_2D, fdepthtexture[0], 0);
        }

    }
	
	/**
	 * Also records the default framebuffer in the static fields; the viewport set by bind is left
	 * unchanged.
	 */
	public void unbind(GL gl)
	{
        glBindFramebufferEXT(gl, GL.GL_FRAMEBUFFER_EXT, 0, -1, -1);	
        active = false;
	}

    public void bindMyTexture(GL gl)
    {
        gl.glBindTexture(GL.GL_TEXTURE_2D, ftexture[0]);
    }
    
    public void bindMyColorBuffer(GL gl)
    {
        gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, fcolorbuffer[0]);
    }

    /**
     * Binds to the render buffer target or the 2D texture target, depending on the depth mode;
     * with neither, nothing is bound.
     */
    public void bindDepth(GL gl)
    {
        if (useRenderBufferForDepth)
        {
            gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, fdepthbuffer[0]);
        }
        else if (useTextureForDepth)
        {
            gl.glBindTexture(GL.GL_TEXTURE_2D, fdepthtexture[0]);
        }
    }

	public boolean isActive() {	return active; }

	public int getWidth() 
	{	
	    return width; 
	}

	/**
	 * Changes only the stored width. Attachments keep their allocated size, while later bind and
	 * blit calls use this value.
	 */
	public void setWidth(int w)
	{
	    width = w;
	}
	
	public int getHeight() 
	{
        return height; 
    }

	/**
	 * Copies color, depth and stencil, each at the full size of its framebuffer, and leaves the
	 * destination bound.
	 */
	public static void setupBlit(GL gl, FBO srcFBO, FBO dstFBO)
	{
	    setupBlit(gl, 
	            srcFBO.fbuffer[0], 
	            srcFBO.getWidth(), 
	            srcFBO.getHeight(), 
	            dstFBO.fbuffer[0], 
	            dstFBO.getWidth(), 
	            dstFBO.getHeight(),
	            true,
	            true);
	}
	
    /**
     * Binds the source for reading and the destination for drawing, then blits each requested
     * buffer in its own call with nearest filtering. Differing sizes stretch the image.
     */
    public static void setupBlit(GL gl, int srcFBO, int srcWidth, int srcHeight, int dstFBO, int dstWidth, int dstHeight, boolean includeDepth, boolean includeStencil)
    {
        glBindFramebufferEXT(gl, GL.GL_READ_FRAMEBUFFER_EXT, srcFBO, srcWidth, srcHeight);
        glBindFramebufferEXT(gl, GL.GL_DRAW_FRAMEBUFFER_EXT, dstFBO, dstWidth, dstHeight);
        
        gl.glBlitFramebufferEXT(0, 
                0, 
                srcWidth, 
                srcHeight,
                0, 
                0, 
                dstWidth, 
                dstHeight, 
                GL.GL_COLOR_BUFFER_BIT,
                GL.GL_NEAREST);
        
        if (includeDepth)
        {
            gl.glBlitFramebufferEXT(0, 
                    0, 
                    srcWidth, 
                    srcHeight,
                    0, 
                    0, 
                    dstWidth, 
                    dstHeight, 
                    GL.GL_DEPTH_BUFFER_BIT,
                    GL.GL_NEAREST);
        }
        
        if (includeStencil)
        {
            gl.glBlitFramebufferEXT(0, 
                    0, 
                    srcWidth, 
                    srcHeight,
                    0, 
                    0, 
                    dstWidth, 
                    dstHeight, 
                    GL.GL_STENCIL_BUFFER_BIT,
                    GL.GL_NEAREST);
        }
        
        // Ends with the destination bound for both reading and drawing, and recorded as current
        // with its size.
        glBindFramebufferEXT(gl, GL.GL_FRAMEBUFFER_EXT, dstFBO, dstWidth, dstHeight);
    }
    
}
