package net.dalmedex.audio;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class MP3FileFilter extends FileFilter {
    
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
        
        return f.getName().matches(".*\\.[mM][pP]3$");
    }

    /**
     * Tell the file chooser the description of the file.
     * 
     * @return 
     */
    @Override
    public String getDescription() {
        return "*.mp3";
    }
    
}
