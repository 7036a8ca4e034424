/*
 * Loads an image by name through UiHelper and wraps it in a JOGL texture, setting its filters from
 * the flag. Failures are logged and printed instead of thrown.
 */
package net.dalmedex.utils;

import com.sun.opengl.util.texture.Texture;
import com.sun.opengl.util.texture.TextureIO;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;

import net.dalmedex.ui.UiHelper;

import org.apache.log4j.Logger;

public class TextureLoadUtils {
	
	private static Logger logger = Logger.getLogger(TextureLoadUtils.class);

	@Deprecated
    public static Texture loadTexture(String name, Boolean mipmapFlag)
	{
		Texture tex = null;
        try {
            BufferedImage im = UiHelper.loadImage(name);
            if( im != null )
            {
                // The second argument false builds the texture without mipmaps, so the flag only
                // picks filtering: true gives linear, false gives nearest.
                tex = TextureIO.newTexture(im, false);
                
                if( mipmapFlag ) {
    				tex.setTexParameteri(GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);				
     			    tex.setTexParameteri(GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
                } else {
                	tex.setTexParameteri(GL.GL_TEXTURE_MAG_FILTER, GL.GL_NEAREST);				
        			tex.setTexParameteri(GL.GL_TEXTURE_MIN_FILTER, GL.GL_NEAREST);
                }
            }
            
        } catch (Exception e) {
        	logger.info("Error loading texture " + name);
        	e.printStackTrace();
        }
        // Null when the image could not be loaded or an exception came before the texture was
        // created.
        return tex;
	}
    
}
