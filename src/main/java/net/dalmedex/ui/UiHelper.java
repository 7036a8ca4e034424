package net.dalmedex.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.imageio.ImageIO;

import net.dalmedex.utils.ImageUtilities;

/**
 * Class UiHelper - A helpful class that assists with generic operations relating
 * to the 2d user interface.  For example, drawing images, loading images, placing
 * windows on the correct monitor, etc.
 * 
 *
 */
public class UiHelper {

	private static final String ANNOTATION_FONT_URL = "resources/fonts/TiresiasPCfontBold.ttf";

	/**
	 * Retrieve the current screen bounds for the specified point in the virtual
	 * bounds.
	 * @param x	x coordinate of point.
	 * @param y y coordinate of point.
	 * @return	the bounds for the screen.
	 */
	public static Rectangle getScreenBounds( int x, int y ) {
		// Returns null when the point lies on no configuration of any screen device; the first
		// matching configuration wins.
		Rectangle rv = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		GraphicsDevice[] gs = ge.getScreenDevices();
		
		for( int i = 0; i < gs.length; ++i ) {
			GraphicsConfiguration[] gc = gs[i].getConfigurations();
			for( int j = 0; j < gc.length; ++j ) {
				Rectangle r = gc[j].getBounds();
				// Bounds are half-open: a 1920-wide screen at x=0 contains x=1919 but not x=1920,
				// which belongs to the screen to its right.
				if( r.x <= x && r.x + r.width > x && r.y <= y && r.y + r.height > y ) {
					rv = r;
					// Leave the outer loop as well.
					i = gs.length;
					break;
				}
			}
		}
		
		return rv;
	}
	
	/**
	 * Retrieve the current screen bounds for the specified rectangle.
	 * @param containingRect Rectangle that should be found within the resulting
	 * 							screen bounds rectangle you're looking for.
	 * @return	the bounds for the screen.
	 */
	public static Rectangle getScreenBounds( Rectangle containingRect ) {
		// Probes five points in order and keeps the first hit, so a rectangle spanning two
		// monitors maps to the one holding its top-left corner. Returns null only if no probe
		// point is on any screen.
		Rectangle rv = null;
		
		// Try the top-left corner, then the center, then the remaining corners.
		rv = getScreenBounds( containingRect.x, containingRect.y );
		if( rv == null ) {
			rv = getScreenBounds(containingRect.x + containingRect.width / 2, containingRect.y + containingRect.height / 2);
		}
		
		if( rv == null ) {
			rv = getScreenBounds(containingRect.x + containingRect.width, containingRect.y + containingRect.height);
		}
		
		if( rv == null ) {
			rv = getScreenBounds(containingRect.x, containingRect.y + containingRect.height);
		}
		
		if( rv == null ) {
			rv = getScreenBounds(containingRect.x + containingRect.width, containingRect.y);
		}
		return rv;
	}
	
    /**
     * Converts the provided message to an image (larger than font size)
     *
     * @param message Message to convert to an image
     * @return		 Image that has the message drawn onto it
     */
    public static BufferedImage text2Image( int texturew, int textureh, String message, int fontsize, Color color, boolean shadow )
    {
        URL fonturl = null;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        
        // Resolved through the context class loader, unlike loadImage, which uses this class's
        // loader.
        fonturl = cl.getResource(ANNOTATION_FONT_URL);

        // getScreenFont caches the first font it loads, so this URL only matters on the first
        // successful call.
        Font font = getScreenFont( fonturl );
        if( font == null ) {
	        // Fallback plan - just in case the font is not installed or
	        // cannot be loaded.
        	font = new Font("Arial", Font.BOLD, fontsize );
        } else {
        	// The float cast is required: deriveFont(int) would set the style instead of the size.
        	font = font.deriveFont( (float) fontsize );
        }

        BufferedImage im = new BufferedImage(texturew, textureh, BufferedImage.TYPE_INT_ARGB);
        // An empty or null message yields a fully transparent image of the requested size.
        if ((message == null) || (message.length() == 0))
        {
            return im;
        }
        // paint the message to the image
        Graphics2D g = im.createGraphics();
        
        g.setColor( color );
        g.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        AttributedString attributedString = new AttributedString(message);
        
        attributedString.addAttribute(TextAttribute.FONT, font);

        // drawText starts each line at x = fontsize, so the wrap width leaves that much margin;
        // texturew 256 with fontsize 16 wraps at 240.
        float formatWidth = texturew - fontsize;
        // The shadow is drawn first so the main text paints over it, offset 2 px right and 3 px
        // down.
        if( shadow ) {
        	drawText( g, attributedString, Color.BLACK, formatWidth, fontsize, textShadowOffsetX, textShadowOffsetY );
        }
        
        drawText( g, attributedString, color, formatWidth, fontsize, 0, 0 );
        g.dispose();
        	
        return (im);
    }

    private static void drawText(Graphics2D g, AttributedString attributedString, Color color, float formatWidth, int fontsize, float offsetX, float offsetY) {
        float drawPosY = offsetY;
        // This sets the colour for the whole shared string, so each call overwrites the previous
        // pass's colour.
        attributedString.addAttribute(TextAttribute.FOREGROUND, color);
        
        AttributedCharacterIterator characterIterator = attributedString.getIterator();
        FontRenderContext fontRenderContext = g.getFontRenderContext();
        LineBreakMeasurer measurer = new LineBreakMeasurer(characterIterator, fontRenderContext);
        
        while (measurer.getPosition() < characterIterator.getEndIndex()) 
        {

            TextLayout textLayout = measurer.nextLayout(formatWidth);

            
            // TextLayout.draw takes the baseline, so y moves down by the ascent before drawing and
            // by descent plus leading after. Lines below the image height are drawn outside it and
            // lost.
            drawPosY += textLayout.getAscent();
            float drawPosX = fontsize+offsetX;
            
            // Center each line horizontally.
            float diff = (formatWidth-(textLayout.getVisibleAdvance()))/2.0f;
            drawPosX += diff;
        	
            
            textLayout.draw(g, drawPosX, drawPosY);

            drawPosY += textLayout.getDescent() + textLayout.getLeading();
        }    
	}

	/**
     * Convenience method to draw a hemi-circle.
     * @param width	Width of the object to draw in viewport pixel coordinates.
     * @param height Height of the object to draw in viewport pixel coordinates.
     * @param color Fill color of the arc.
     * @return	BufferedImage of the circle drawing.
     */
    public static BufferedImage drawHemiCircle( int width, int height, Color color, int angle ) {
    	// Center the arc around the 90 degree direction.
        int startingangle = 90 - (angle/2);
        
    	// Java 2D angles run counterclockwise from 3 o'clock; angle 120 gives a start of 30,
    	// covering 30 to 150 degrees, centred on straight up.
    	return drawHemiCircle( width, height, color, startingangle, angle );
    }
    
    /**
     * Convenience method to draw a hemi-circle.
     * @param width	Width of the object to draw in viewport pixel coordinates.
     * @param height Height of the object to draw in viewport pixel coordinates.
     * @param color Fill color of the arc.
     * @return	BufferedImage of the circle drawing.
     */
    public static BufferedImage drawHemiCircle( int width, int height, Color color, int startingangle, int angle ) {
    	BufferedImage im = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    	Graphics2D g = im.createGraphics();

       	g.setColor( color );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

        // The ellipse box starts at height/2, so its centre sits on the bottom edge and only the
        // upper half is visible.
        g.fillArc( 0, height/2, width, height, startingangle, angle );
        g.dispose();
        
    	return im;
    }
    
    private static float textShadowOffsetX = 2;
    private static float textShadowOffsetY = 3;
    /**
     * Get the font to use for any inworld screen space rendered text.
     */
    protected static Font screenFont = null;
    /**
     * Only a successful load is cached; on failure the error is printed, null is returned, and the
     * next call tries again.
     */
    public static Font getScreenFont( URL url ) {
    	if( screenFont == null ) {
    		if( url != null ) {
		    	try (InputStream is = url.openStream()) {
		    		screenFont = Font.createFont( Font.TRUETYPE_FONT, is );
		    	} catch( Exception exc ) {
		    		exc.printStackTrace();
		    	}
    		}
    	}
    	return screenFont;
    }
    
	public static BufferedImage loadImage( String fullPath ) {
		return loadImage( fullPath, false );
	}
	
    public static BufferedImage loadImage( String fullPath, boolean flipOnLoad )
    {
    	BufferedImage image = null;
        try {
        	// A missing resource gives a null URL, and ImageIO.read then throws
        	// IllegalArgumentException, caught below so the method returns null.
        	ClassLoader cl = UiHelper.class.getClassLoader();
        	image = ImageIO.read(cl.getResource(fullPath));
        	if( image != null && flipOnLoad ) {
        		ImageUtilities.flipVertical( image );
        	}
        }
        catch (Exception exc)
        {
        	System.err.println( "Problem loading: " + fullPath );
        	
            exc.printStackTrace();
        }
        	
        return image;
    }
    
}
