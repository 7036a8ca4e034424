/*
 * Saves and restores a host's shading render style and its two solved flags as a Java properties
 * file, and lets the host add its own keys through saveExtraProperties and loadExtraProperties.
 * Two static flags track a load: initializeLoad clears the found flag and marks a lookup in
 * progress, and loadFile clears the in-progress flag in its finally block and sets the found flag
 * only after the values are applied. foundProperitesDuringLoad is therefore false until a loadFile
 * call has finished and succeeded. The flags are static, so they are shared across all hosts.
 */
package net.dalmedex.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public class RenderStyleProperties {
    
    public static final String DEFAULT_RENDERSTYLES_PROPERTIES_FILENAME = "__iv_rs_13579__.properties";
    
    public static final String PROP_SHADING_CHOICE = "RenderShadingChoice";
    public static final String PROP_SHADING_VERTEX_AO_CALC = "RenderShadingVertexAOCalculated";
    public static final String PROP_SHADING_TEXTURE_AO_CALC = "RenderShadingTextureAOCalculated";
    public static final String PROP_SHADING_AO_FACTOR = "ShadingAOFactor";
    
    private static boolean LOOKING_FOR_RENDER_STYLES_PROPERTIES_DURING_DOWNLOAD = false;
    private static boolean RENDER_STYLES_PROPERTIES_EXISTANCE = false;

    public static void initializeLoad() {
        RENDER_STYLES_PROPERTIES_EXISTANCE = false;
        LOOKING_FOR_RENDER_STYLES_PROPERTIES_DURING_DOWNLOAD = true;
    }

    /**
     * Returns true if loaded properties from a file.
     *
     * @return
     */
    public static boolean foundProperitesDuringLoad() {
        // Between initializeLoad and the end of the next loadFile this reports false.
        if (LOOKING_FOR_RENDER_STYLES_PROPERTIES_DURING_DOWNLOAD) {
            return false;
        }
        return RENDER_STYLES_PROPERTIES_EXISTANCE;
    }

    public static void loadFile(RenderStylePropertiesHost host, File file, InputStream inputStream) {
        Properties prop = new Properties();

        try {
            InputStream fis = null;
            // A file takes precedence over the stream; if both are null nothing is read, yet the
            // finally block still ends the lookup and the found flag stays false.
            if (file != null) {
                fis = new FileInputStream(file);
            } else if (inputStream != null) {
                fis = inputStream;
            }

            if (fis != null) {
                // Try-with-resources also closes a stream supplied by the caller.
                try (InputStream in = fis) {
                    prop.load(in);

                    readValuesAndApply(prop, host);
                    // Reached only when loading and applying both return normally; an unknown
                    // shading name makes valueOf throw IllegalArgumentException, which is not
                    // caught here, so the found flag stays false while the finally block still
                    // runs.
                    RENDER_STYLES_PROPERTIES_EXISTANCE = true;
                } catch (IOException e) {
                    System.err.println("Can't load render style properties.");
                }
            }
        } catch (FileNotFoundException e) {
            System.err.println("Can't find render style properties file.");
        } finally {
            LOOKING_FOR_RENDER_STYLES_PROPERTIES_DURING_DOWNLOAD = false;
        }
    }

    private static void readValuesAndApply(Properties prop, RenderStylePropertiesHost host) {
        String value = prop.getProperty(PROP_SHADING_CHOICE);
        // The host's default applies when the file has no shading key.
        RenderStyleShadingEnum shadingEnum = host.getDefaultShadingStyle();
        if (value != null) {
            shadingEnum = RenderStyleShadingEnum.valueOf(value);
        }
            
        value = prop.getProperty(PROP_SHADING_VERTEX_AO_CALC);
        if (value != null) {
            // parseBoolean yields true only for "true" in any case; any other text clears the
            // flag.
            host.setHasBeenSolved(Boolean.parseBoolean(value), RenderStyleShadingEnum.VERTEX_AO_SHADED);
        }

        value = prop.getProperty(PROP_SHADING_TEXTURE_AO_CALC);
        if (value != null) {
            host.setHasBeenSolved(Boolean.parseBoolean(value), RenderStyleShadingEnum.TEXTURE_AO_SHADED);
        }

        // Set the render style after the solved flags.
        host.setCurrentShadingRenderSyle(shadingEnum);
        
        // Extra keys are read after the core values and before the UI refresh, so the refresh sees
        // them.
        host.loadExtraProperties(prop);
        
        // This function will cause different UI items to be updated as necessary.
        host.updateUIItemsAccordingToRenderStyleOptions();   
    }
 

    public static File saveFile(RenderStylePropertiesHost host, String folderName) {
        // Always the same fixed name inside the given folder, so each save overwrites the previous
        // file there.
        File file = new File(folderName, DEFAULT_RENDERSTYLES_PROPERTIES_FILENAME);
        Properties prop = new Properties();
        // Stored as the host's style text, which loading passes to valueOf, so it must match an
        // enum constant name.
        prop.put(PROP_SHADING_CHOICE, "" + host.getCurrentShadingRenderStyle());
        prop.put(PROP_SHADING_VERTEX_AO_CALC, "" + host.hasBeenSolved(RenderStyleShadingEnum.VERTEX_AO_SHADED));
        prop.put(PROP_SHADING_TEXTURE_AO_CALC, "" + host.hasBeenSolved(RenderStyleShadingEnum.TEXTURE_AO_SHADED));
        
        host.saveExtraProperties(prop);
        
        try {
            FileOutputStream fos = new FileOutputStream(file);
            if (fos != null) {
                try (FileOutputStream out = fos) {
                    // Properties.store still writes a timestamp comment line even with the empty
                    // comment.
                    prop.store(out, "");
                } catch (IOException e) {
                    System.err.println("Can't save render style information.");
                    // A null return tells the caller the save failed.
                    file = null;
                }
            }
            else {
                file = null;
            }
        } catch (FileNotFoundException e) {
            System.err.println("Can't write to render style properties file.");
            file = null;
        }

        return file;
    }
}
