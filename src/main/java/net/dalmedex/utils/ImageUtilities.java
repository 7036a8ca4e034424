/*
 * Static helpers around BufferedImage: copyImage makes a row-by-row pixel copy, flipVertical swaps
 * rows in place, writeImage picks a JPEG or PNG encoder from the file's extension, and
 * writeOutAndCountBytes writes a texture image through writeImage and reports the size of the
 * resulting file. writeImage flips a copy rather than the caller's image. Errors are printed to
 * standard error and never thrown, so writeImage gives no result, and the byte count is the only
 * indirect sign of success.
 */
package net.dalmedex.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import net.dalmedex.i3d.model.I3dExportableTexture;

public class ImageUtilities {
    
    /**
     * Vertically flips the image.
     * 
     * @param image 
     */
    public static void flipVertical(BufferedImage image) {
        if (image != null) {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] rowPixels = new int[w];
            int[] flippedRowPixels = new int[w];

            // Runs to h/2 so each pair is swapped once; with h = 5, rows 0 and 4 and rows 1 and 3
            // swap and the middle row 2 stays put.
            for (int y = 0; y < h / 2; y++) {
                // Both rows are read into separate buffers before either is overwritten.
                image.getRGB(0, y, w, 1, rowPixels, 0, w);
                image.getRGB(0, h - y - 1, w, 1, flippedRowPixels, 0, w);
                image.setRGB(0, y, w, 1, flippedRowPixels, 0, w);
                image.setRGB(0, h - y - 1, w, 1, rowPixels, 0, w);
            }
        }
    }
    
    /**
     * Writes out the image to the given file.
     * 
     * @param file
     * @param bi
     * @param jpgQuality 
     * @param flip
     */
    public static void writeImage(File file, BufferedImage bi, float jpgQuality, boolean flip) {
        if (file != null && bi != null) {
            if (flip) {
                // The flip is done on a copy so the caller's image keeps its orientation.
                BufferedImage newImage = copyImage(bi);
                flipVertical(newImage);
                bi = newImage;
            }
            // Only a ".jpg" ending in any case matches; ".jpeg" reaches the final branch and
            // nothing is written.
            if (file.getName().matches(".*\\.[jJ][pP][gG]$")) {
                Iterator iter = ImageIO.getImageWritersByFormatName("jpg");
                ImageWriter writer = (ImageWriter) iter.next();
                ImageWriteParam iwp = writer.getDefaultWriteParam();
                iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // Quality is ImageWriteParam's 0 to 1 compression quality, applied only in
                // explicit mode as set above.
                iwp.setCompressionQuality(jpgQuality);
                if (bi.getColorModel().hasAlpha()) {
                    // The JPEG writer refuses alpha, so the pixels are drawn into an RGB image.
                    BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                    // The new RGB image starts with all-zero pixels, so transparent areas end up
                    // black after drawing.
                    rgb.getGraphics().drawImage(bi, 0, 0, null);
                    bi = rgb;
                }
                FileImageOutputStream output = null;
                try {
                    output = new FileImageOutputStream(file);
                    writer.setOutput(output);
                    IIOImage image = new IIOImage(bi, null, null);
                    writer.write(null, image, iwp);
                } catch (FileNotFoundException io) {
                    System.err.println("Could not open file to write: " + file.getAbsolutePath());
                } catch (IOException io) {
                    System.err.println("Problem writing to file: " + file.getAbsolutePath());
                } finally {
                    // Runs on every path, releasing the writer and closing the stream even after a
                    // failed write.
                    writer.dispose();
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException io) {
                            System.err.println("Problem writing to file: " + file.getAbsolutePath());
                        }
                    }
                }
            } else if (file.getAbsolutePath().matches(".*\\.[pP][nN][gG]$")) {
                try {
                    ImageIO.write(bi, "png", file);
                } catch (IOException ex) {
                    System.err.println("Problem writing to file: " + file.getAbsolutePath());
                }
            } else {
                // Any other extension only produces a message; no file is created.
                System.err.println("Did not write image file: " + file.getAbsolutePath());
            }
        }
    }
    
    
    /**
     * Copies an image to a different memory location.
     * 
     * @param source
     * @return 
     */
    public static BufferedImage copyImage(BufferedImage source) {
        BufferedImage rv = null;
        
        if (source != null) {
            int w = source.getWidth(); 
            int h = source.getHeight();
            
            // The copy keeps the source's image type, ARGB for a custom one, and pixels are copied
            // one row at a time as ARGB ints.
            rv = new BufferedImage(w, h, source.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : source.getType());
            
            int[] rowPixels = new int[w];
       
            for (int y = 0; y < h; y++) {
                source.getRGB(0, y, w, 1, rowPixels, 0, w);
                rv.setRGB(0, y, w, 1, rowPixels, 0, w);
            }
        }
        
        return rv;
    }
    
    /**
     * Write out the image file to the given file, or a temp file.
     *
     * @param newFileParam
     * @param texture
     * @param textureQuality
     * @return
     */
    public static long writeOutAndCountBytes(File newFileParam, I3dExportableTexture texture, float textureQuality) {
        long rv = 0;

        File newFile = null;
        if (newFileParam == null) {
            // With no target file, the texture is written to a temp file named after its source
            // file and deleted when the JVM exits.
            newFile = new File(FileUtilities.USER_TEMP_DIRECTORY_STRING, texture.getFile().getName());
            newFile.deleteOnExit();
        }
        else {
            newFile = newFileParam;
        }
        
        writeImage(newFile, texture.getTextureImage(), textureQuality, false);

        // File.length is 0 for a file that does not exist, so a write that never created the file
        // counts as 0 bytes.
        rv = newFile.length();

        return rv;
    }
}
