package net.dalmedex.utils;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ImageFileFilter extends FileFilter {
    
    /**
     * Tell the file chooser whether or not to accept a particular file.
     * 
     * @param f
     * @return 
     */
    @Override
    public boolean accept(File f) {
        // Directories are always accepted so the chooser can navigate into them.
        if (f.isDirectory())
            return true;
        
        String name = f.getName();
        // Matches by extension only, case-insensitively, e.g. "A.JPEG" is accepted.
        if (name.matches(".*\\.[jJ][pP][gG]$") ||
            name.matches(".*\\.[pP][nN][gG]$") ||
            name.matches(".*\\.[jJ][pP][eE][gG]$")) {
            return true;
        }
        
        return false;
    }

    /**
     * Tell the file chooser the description of the file.
     * 
     * @return 
     */
    @Override
    public String getDescription() {
        return "*.jpg or *.png";
    }
    
}
