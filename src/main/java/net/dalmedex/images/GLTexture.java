/*
 * Holds a BufferedImage and turns it into an OpenGL 2D texture only when needed. setImage just
 * records the image and marks it dirty. The GL work happens on the next bindTexture or
 * updateTextureWithImage call, using the GL object the caller passes in. An upload deletes any
 * earlier texture name, makes a new one, scales the image to power-of-two sides no larger than
 * 2048, and sends it as RGBA bytes.
 */
package net.dalmedex.images;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import javax.media.opengl.GL;

import net.dalmedex.math.MathUtilities;
import net.dalmedex.utils.GLIceUtils;

public class GLTexture
{
    /**
     * Kept as a one-element array for the array-and-offset GL calls; -1 means no texture name is
     * held.
     */
    private int[] textureId = new int[] {-1};
    private BufferedImage im;
    private boolean requiresUpdate = true;
    private boolean genMipMaps = false;
    

    /**
     * With this constructor, mipmaps are generated by default.
     */
    public GLTexture(BufferedImage im)
    {
        this(im, true);
    }
    
    public GLTexture(BufferedImage im, boolean genMipMaps)
    {
        this.genMipMaps = genMipMaps;
        setImage(im);
    }

    /**
     * Passing null schedules deletion of the current texture at the next update.
     */
    public void setImage(BufferedImage im)
    {
        this.im = im;
        requiresUpdate = true;      
    }


    public void setTextureId(int texId)
    {
        textureId[0] = texId;
    }
    
    /**
     * Returns the internal array itself, so writing through it changes the held name.
     */
    public int[] getTextureId()
    {
        return textureId;
    }
    
    /**
     * Uploads first if the image is dirty, then binds. Returns false and binds nothing when no
     * texture name exists, for example after a null image.
     */
    public boolean bindTexture(GL gl)
    {
        boolean rv = false;
        
        if (requiresUpdate)
            updateTextureWithImage(gl);
        
        if (textureId[0] != -1)
        {
            gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
            rv = true;
        }
        return rv;
    }
    
    /**
     * requiresUpdate is left as it was, but either way bindTexture returns false until setImage
     * supplies a new image.
     */
    public void freeResources(GL gl)
    {
        im = null;
        if (textureId[0] != -1)
        {
            gl.glDeleteTextures(1, textureId, 0);
        }
        textureId[0] = -1;
    }
    
    /**
     * The dirty flag is cleared before any GL work, so an exception during the upload is not
     * retried on the next bind.
     */
    public void updateTextureWithImage(GL gl)
    {       
        if (requiresUpdate)
        {
            requiresUpdate = false;
            
            if (im != null || textureId[0] != -1)
            {
                if (im == null && textureId[0] != -1)
                {
                    gl.glDeleteTextures(1, textureId, 0);        
                    textureId[0] = -1;
                }
                else if (im != null)
                {
                    if (textureId[0] != -1)
                    {
                        gl.glDeleteTextures(1, textureId, 0);        
                        textureId[0] = -1;
                    }
                        
                    if (textureId[0] == -1)
                        gl.glGenTextures(1, textureId, 0);
                    
                    gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
                    
                    int w = im.getWidth();
                    int h = im.getHeight();
                    // Sides that are not powers of two, or that exceed 2048, are rescaled. A
                    // 300x256 image changes only its width, while a 4096x4096 image changes both.
                    int MAX_TEXTURE_DIM = 2048;
                    boolean resize = false;
                    if (!MathUtilities.isPowerOfTwo(w) || w > MAX_TEXTURE_DIM)
                    {
                        w = MathUtilities.nearestPowerOfTwo(w, MAX_TEXTURE_DIM, true);
                        resize = true;
                    }

                    if (!MathUtilities.isPowerOfTwo(h) || h > MAX_TEXTURE_DIM)
                    {
                        h = MathUtilities.nearestPowerOfTwo(h, MAX_TEXTURE_DIM, false);
                        resize = true;
                    }

                    if (resize)
                    {
                        // The scaled copy replaces the held image, so later uploads reuse it.
                        im = GLIceUtils.resizeImage(im, 4, w, h, null);                      
                    }

                    // Four bytes per pixel, matching the RGBA format given to glTexImage2D.
                    byte[] textureBytes = GLIceUtils.getByteArrayForOpenGL(im, 4);
                    ByteBuffer textureBuffer = ByteBuffer.wrap(textureBytes);

                    int format = GL.GL_RGBA;
                    gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
                    if (genMipMaps)
                    {
                        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR_MIPMAP_LINEAR);
                    }
                    else
                    {
                        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
                    }
                    gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, w, h,
                            0, format, GL.GL_UNSIGNED_BYTE, textureBuffer);
                    
                    if (genMipMaps)
                    {
                        //Generate mipmaps
                        gl.glGenerateMipmapEXT(GL.GL_TEXTURE_2D);
                    }

                    // Leaves the 2D target unbound, which is why bindTexture binds the name again
                    // afterwards.
                    gl.glBindTexture(GL.GL_TEXTURE_2D, 0);
                }
            }
        }
    }

}
