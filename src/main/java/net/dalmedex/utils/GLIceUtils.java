package net.dalmedex.utils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.media.opengl.GL;

import net.dalmedex.images.GLImageObserver;

/**
 * Assorted OpenGL utils.
 * 
 */
public class GLIceUtils {
    
    /**
     * Creates (or re-initializes) a 2D texture with empty contents.
     * 
     * @param gl
     * @param textureId
     * @param width
     * @param height
     * @param format
     * @param numComponents
     * @param filterMin
     * @param filterMax 
     */
    public static void createTextureInOpenGL(GL gl, int[] textureId, int width, int height, int format, int numComponents, int filterMin, int filterMax) {
        // textureId[0] == -1 means no texture exists yet. A new name is then generated and written
        // back into the array, so callers pass -1 the first time and keep the array to
        // re-initialize the same texture later.
        if (textureId[0] == -1) {
            gl.glGenTextures(1, textureId, 0);
        }
        
        gl.glBindTexture(GL.GL_TEXTURE_2D, textureId[0]);
        // MODULATE multiplies the texture color by the current color when fixed-function texturing
        // draws it.
        gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT); // Texture repeats in X
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT); // texture repeats in Y
        // filterMax is the magnification filter and filterMin the minification filter.
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filterMax);
        gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, filterMin);

        // Only the formats below get storage. Any other format is bound and has its parameters
        // set, but no image is allocated.
        if (format == GL.GL_RGBA || format == GL.GL_RGB) {
            // Zero-filled storage of width*height*numComponents bytes, e.g. 256x256 with 4
            // components is 262144 bytes. numComponents must match format.
            byte[] array = new byte[width * height * numComponents];
            ByteBuffer data = ByteBuffer.wrap(array);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, width, height, 0, format, GL.GL_UNSIGNED_BYTE, data);
        } else if (format == GL.GL_DEPTH24_STENCIL8_EXT) {
            // GL_DEPTH24_STENCIL8
            int[] array = new int[width * height];
            // One packed int per pixel, holding 24 depth bits and 8 stencil bits.
            IntBuffer data = IntBuffer.wrap(array);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, width, height, 0, GL.GL_DEPTH_STENCIL_EXT, GL.GL_UNSIGNED_INT_24_8_EXT, data);          
        } else if (format == GL.GL_DEPTH_COMPONENT || format == gl.GL_DEPTH_COMPONENT24 || format == gl.GL_DEPTH_COMPONENT32) {
            // GL_DEPTH_COMPONENT
            float[] array = new float[width * height * numComponents];
            FloatBuffer data = FloatBuffer.wrap(array);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, width, height, 0, GL.GL_DEPTH_COMPONENT, GL.GL_FLOAT, data);          
        } else if (format == GL.GL_LUMINANCE32F_ARB) {
            // GL_LUMINANCE32F
            float[] array = new float[width * height * numComponents];
            FloatBuffer data = FloatBuffer.wrap(array);
            gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, format, width, height, 0, GL.GL_LUMINANCE, GL.GL_FLOAT, data);                      
        }
    }
    
    /**
     * Creates (or re-initializes) a 2D texture with empty contents, using nearest filtering.
     * 
     * @param gl
     * @param textureId
     * @param width
     * @param height
     * @param format
     * @param numComponents
     */
    public static void createTextureInOpenGL(GL gl, int[] textureId, int width, int height, int format, int numComponents) {
        // Nearest filtering for both minification and magnification; the texture still wraps with
        // REPEAT.
        createTextureInOpenGL(gl, textureId, width, height, format, numComponents, GL.GL_NEAREST, GL.GL_NEAREST);
    }
    
    /**
     * Returns a byte array suitable to pass to OpenGL.
     * 
     * @param bi
     * @param numComponents The number of texture components.
     * 
     * @return 
     */
    public static byte[] getByteArrayForOpenGL(BufferedImage bi, int numComponents) {
        // Packs pixels row by row, starting at the top row, as RGB or RGBA bytes; numComponents is
        // expected to be 3 or 4. Example: a 2x1 image with 4 components gives 8 bytes, R G B A R G
        // B A.
        byte[] rv = null;
        int w = bi.getWidth();
        int h = bi.getHeight();
        int numPixels = w * h;

        rv = new byte[numPixels * Math.max(3, numComponents)];

        int k = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // getRGB always returns a packed default-sRGB ARGB int, whatever the image type,
                // so the shifts are the same for every image.
                int pixel =  bi.getRGB(x, y);
                rv[k] = (byte) ((pixel >> 16) & 0xFF);            // Red component
                rv[k + 1] = (byte) ((pixel >> 8) & 0xFF);         // Green component
                rv[k + 2] = (byte) (pixel & 0xFF);                // Blue component
                if (numComponents > 3) {
                    rv[k + 3] = (byte) ((pixel >> 24) & 0xFF);    // Alpha component
                    k += 4;
                }
                else {
                    k += 3;
                }
            }
        }

        return rv;     
    }
    
    /**
     * Resizes the image with bicubic interpolation, waiting briefly for the
     * observer to finish if the drawing is not complete.
     * 
     * @param currentImage
     * @param numComponentsForOpenGl
     * @param newWidth
     * @param newHeight
     * @param observer
     * @return 
     */
    public static BufferedImage resizeImage(BufferedImage currentImage, int numComponentsForOpenGl, int newWidth, int newHeight, GLImageObserver observer) {
        // Type 0 (TYPE_CUSTOM) is rejected by the BufferedImage constructor, so a type is picked
        // from the component count: 3 gives RGB, anything else ARGB.
        int biType = currentImage.getType();
        if (biType == BufferedImage.TYPE_CUSTOM) {
            if (numComponentsForOpenGl == 3) {
                biType = BufferedImage.TYPE_INT_RGB;
            }
            else {
                biType = BufferedImage.TYPE_INT_ARGB;
            }
        }
        BufferedImage newImage = new BufferedImage(newWidth, newHeight, biType);
        Graphics2D g = (Graphics2D) newImage.getGraphics();
        
        if (observer != null) {
            // Reset before drawing; the wait below polls for it to become true again.
            observer.setFinishedUpdating(false);
        }
        
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        
        // drawImage returns false when the source is not yet fully available; the rest is reported
        // to the observer later.
        boolean doneChanging = g.drawImage(currentImage, 0, 0, newWidth, newHeight, observer);
        
        // Wait a limited time for the observer to finish updating.
        if (!doneChanging && observer != null) {
            // Polls at most 200 times at 5 ms each, about one second, then returns the image even
            // if it is unfinished. An interrupt is swallowed and counts as one poll.
            int count = 0;
            while (!observer.isFinishedUpdating() && count < 200) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                    // continue
                }
                count++;
            }
        }
        

		return newImage;
    }
}
