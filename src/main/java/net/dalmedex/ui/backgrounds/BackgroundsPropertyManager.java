/*
 * Saves the background settings held in BackgroundsDialog's static fields to a properties file and
 * restores them. saveFile writes only the keys that apply to the current paint type and mapping
 * type. loadFile copies every key it finds back into those statics and leaves absent ones
 * unchanged. While loading, a gradient background is rebuilt and passed to the host, and a user
 * image path that does not exist on disk is handed to the host by name; the grid colour check and
 * any open dialog are then refreshed.
 */
package net.dalmedex.ui.backgrounds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.vecmath.Color3f;

import net.dalmedex.icescenegraph.Ice3dBaseClass;
import net.dalmedex.utils.StringUtil;

public class BackgroundsPropertyManager {

	
	/**
	 * Returns the written file in the given folder, or null if it could not be opened or written;
	 * failures are reported on stderr rather than thrown.
	 */
	public static File saveFile( String folderName ) {
		// Save the current background settings to a properties file in the given folder.
        File file = new File (folderName, BackgroundsDialog.DEFAULT_BACKGROUND_PROPERTIES_FILENAME);
		
        Properties prop = new Properties();
        
        // The enum is stored as its string form, and loadFile reads it back with valueOf, so the
        // text must match the constant's name.
        prop.put( PROP_PAINT_TYPE, ""+BackgroundsDialog.BACKGROUND_PAINT_TYPE );
        
        if( BackgroundsDialog.BACKGROUND_PAINT_TYPE == BackgroundsDialog.BackgroundPaintType.SOLID_COLOR ) {
        	// Colours are stored as comma-separated components, for example 0.2,0.4,0.6, which
        	// loadFile passes to StringUtil.parseColor.
        	prop.put( PROP_SOLID_COLOR, ""+BackgroundsDialog.SOLID_COLOR.x + "," + BackgroundsDialog.SOLID_COLOR.y + "," + BackgroundsDialog.SOLID_COLOR.z );
        }
        else if( BackgroundsDialog.BACKGROUND_PAINT_TYPE == BackgroundsDialog.BackgroundPaintType.GRADIENT ) {
        	prop.put( PROP_GRADIENT_1, ""+BackgroundsDialog.GRADIENT_COLOR_1.x + "," + BackgroundsDialog.GRADIENT_COLOR_1.y + "," + BackgroundsDialog.GRADIENT_COLOR_1.z );
        	prop.put( PROP_GRADIENT_2, ""+BackgroundsDialog.GRADIENT_COLOR_2.x + "," + BackgroundsDialog.GRADIENT_COLOR_2.y + "," + BackgroundsDialog.GRADIENT_COLOR_2.z );
        }
        else if( BackgroundsDialog.BACKGROUND_PAINT_TYPE == BackgroundsDialog.BackgroundPaintType.IMAGE ) {
        	prop.put( PROP_IMAGE_CHOICE, ""+BackgroundsDialog.IMAGE_CHOICE );
        	if( BackgroundsDialog.IMAGE_CHOICE == BackgroundsDialog.ImageChoice.USER_CHOICE ) {
        		prop.put( PROP_USER_CHOICE_FILE, BackgroundsDialog.USER_IMAGE_FILE_STRING );
        	}
        }
        
        // Mapping and tiling keys are written only for gradient and image backgrounds, so a
        // solid-colour save leaves those settings untouched on reload.
        if( BackgroundsDialog.BACKGROUND_PAINT_TYPE != BackgroundsDialog.BackgroundPaintType.SOLID_COLOR ) {
        	prop.put( PROP_MAPPING_TYPE, ""+BackgroundsDialog.BACKGROUND_MAPPING_TYPE );
        	if( BackgroundsDialog.BACKGROUND_MAPPING_TYPE == BackgroundsDialog.BackgroundMappingType.WINDOW ) {
        		prop.put( PROP_HORZ_TILE, ""+BackgroundsDialog.HORZ_TILE );
        		prop.put( PROP_VERT_TILE, ""+BackgroundsDialog.VERT_TILE );
        	}
        	if( BackgroundsDialog.BACKGROUND_MAPPING_TYPE == BackgroundsDialog.BackgroundMappingType.WINDOW ) {
        		prop.put( PROP_RECT_ANGLE, ""+BackgroundsDialog.GRADIENT_ANGLE );
        	}
        }

        try {
	        FileOutputStream  fos = new FileOutputStream( file );
			if( fos != null ) {
				try (FileOutputStream out = fos) {
					prop.store( out, "" );
				} catch( IOException e ) {
					System.err.println( "Can't save background information." );
					file = null;
				}
			} else {
				file = null;
			}
        } catch( FileNotFoundException e ) {
        	System.err.println( "Can't write to temp background file." );
        	// Returning null tells the caller that nothing usable was written.
        	file = null;
        }
        return file;
	}

	// Props keys
    static final String PROP_PAINT_TYPE = "paint_type";
    /**
     * saveFile writes these names and loadFile reads them, so renaming one stops older saved files
     * from restoring that setting.
     */
    static final String PROP_SOLID_COLOR = "solid_color";
    static final String PROP_GRADIENT_1 = "gradient_1";
    static final String PROP_GRADIENT_2 = "gradient_2";
    static final String PROP_IMAGE_CHOICE = "image_choice";
        
    static final String PROP_MAPPING_TYPE = "mapping_type";
    
    static final String PROP_HORZ_TILE = "horz_tile";
    static final String PROP_VERT_TILE = "vert_tile";
    static final String PROP_RECT_ANGLE = "rect_angle";
    
    static final String PROP_USER_CHOICE_FILE = "user_choice_file";
	
	/**
	 * Reads from file when it is non-null, otherwise from inputStream; if both are null nothing
	 * happens. Each key that is present overwrites the matching BackgroundsDialog static.
	 */
	public static void loadFile( BackgroundsPropertyManagerHost host, File file, InputStream inputStream ) {
		Properties prop = new Properties();
        try {
	        InputStream fis = null;
	        if( file != null ) {
	        	// A missing file throws FileNotFoundException, which the outer catch reports.
	        	fis = new FileInputStream( file );
	        }
	        else if( inputStream != null ) {
	        	fis = inputStream;
	        }
	        if( fis != null ) {
	        	// The try-with-resources also closes a stream supplied by the caller.
	        	try (InputStream in = fis) {
					prop.load( in );
					
		        	String value = prop.getProperty( PROP_PAINT_TYPE );
		        	if( value != null ) {
		        		// An unrecognised name makes valueOf throw IllegalArgumentException, which
		        		// neither catch here handles, so it leaves loadFile.
		        		BackgroundsDialog.BACKGROUND_PAINT_TYPE = BackgroundsDialog.BackgroundPaintType.valueOf( value );
		        	}
		        	
		        	value = prop.getProperty( PROP_SOLID_COLOR );
		        	if( value != null ) {
		        		Color3f color = StringUtil.parseColor(value);
		        		// If parseColor returns null, the previous colour is kept.
		        		if( color != null ) {
		        			BackgroundsDialog.SOLID_COLOR = color;
		        		}
		        	}

		        	value = prop.getProperty( PROP_GRADIENT_1 );
		        	if( value != null ) {
		        		Color3f color = StringUtil.parseColor(value);
		        		if( color != null ) {
		        			BackgroundsDialog.GRADIENT_COLOR_1 = color;
		        		}
		        	}
		        	
		        	value = prop.getProperty( PROP_GRADIENT_2 );
		        	if( value != null ) {
		        		Color3f color = StringUtil.parseColor(value);
		        		if( color != null ) {
		        			BackgroundsDialog.GRADIENT_COLOR_2 = color;
		        		}
		        	}

		        	// This runs after both gradient colours are read, so the rebuilt image and the
		        	// host's texture use the loaded colours.
		        	switch( BackgroundsDialog.BACKGROUND_PAINT_TYPE ) {
		        		case GRADIENT:
		        			BackgroundsDialog.createGradientImage();
		        			host.updateBackgroundGradientTexture();
		        			break;
		        		default:
		        			break;
		        	}
		        	
		        	value = prop.getProperty( PROP_RECT_ANGLE );
		        	if( value != null ) {
		        		BackgroundsDialog.GRADIENT_ANGLE = StringUtil.parseFloat(value, 0);
		        	}
		        	
		        	value = prop.getProperty( PROP_IMAGE_CHOICE );
		        	if( value != null ) {
		        		BackgroundsDialog.IMAGE_CHOICE = BackgroundsDialog.ImageChoice.valueOf( value );
		        	}
		        	
		        	value = prop.getProperty( PROP_MAPPING_TYPE );
		        	if( value != null ) {
		        		BackgroundsDialog.BACKGROUND_MAPPING_TYPE = BackgroundsDialog.BackgroundMappingType.valueOf( value );
		        	}
		        	
		        	value = prop.getProperty( PROP_HORZ_TILE );
		        	if( value != null ) {
		        		BackgroundsDialog.HORZ_TILE = StringUtil.parseFloat(value, 1);
		        	}
		        	
		        	value = prop.getProperty( PROP_VERT_TILE );
		        	if( value != null ) {
		        		BackgroundsDialog.VERT_TILE = StringUtil.parseFloat(value, 1);
		        	}
		        	
		        	// The user file path is only considered when the loaded settings select a
		        	// user-chosen image.
		        	if( BackgroundsDialog.BACKGROUND_PAINT_TYPE == BackgroundsDialog.BackgroundPaintType.IMAGE && 
		        		BackgroundsDialog.IMAGE_CHOICE == BackgroundsDialog.ImageChoice.USER_CHOICE )
		        	{
			        	value = prop.getProperty( PROP_USER_CHOICE_FILE );
			        	if( value != null ) {
			        		// If the path exists, both the saved string and the UI-only string
			        		// take it; otherwise the host receives the path through
			        		// writeOutUserTexture.
			        		if( (new File(value)).exists() ) {
			        			BackgroundsDialog.USER_IMAGE_FILE_STRING = value;
			        			BackgroundsDialog.USER_IMAGE_FILE_STRING_UI_ONLY = value;
			        		} else {
			        			host.writeOutUserTexture( value );
			        		}
			        	}
		        	}
		        	// This is called once all loaded values have been applied.
		        	Ice3dBaseClass.checkColorForGrid();
		        	
		        	// The dialog is refreshed only when one exists, so loading works without it
		        	// open.
		        	if( BackgroundsDialog.bgndDialog != null ) {
		        		BackgroundsDialog.bgndDialog.updateDialogItemsAccordingToOptions();
		        	}
				} catch( IOException e ) {
					System.err.println( "Can't load background properties." );
				}
	        }
        } catch( FileNotFoundException e ) {
        	System.err.println( "Can't find background properties file." );
        }
	}
}
