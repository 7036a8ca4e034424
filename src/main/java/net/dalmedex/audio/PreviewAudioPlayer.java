/*
 * Plays one MP3 for previewing, apart from the scene music, through a javazoom BasicPlayer whose
 * state it mirrors in playerState. openMP3 stops the scene music, purges the current player and
 * opens the file, which leaves the state STOPPED. play, pause, unPause and stop then drive the
 * player, and the end-of-media event sets the state back to STOPPED. purge stops and replaces the
 * player, so a file must be opened again before the preview can play.
 */
package net.dalmedex.audio;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import javax.swing.JOptionPane;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import org.apache.log4j.Logger;

public class PreviewAudioPlayer implements BasicPlayerListener {

	    /** Log4j logger */
	    private static final Logger logger = Logger.getLogger(PreviewAudioPlayer.class);

	    /** Message output stream. Default: System.out */
	    private PrintStream out = null;
	    private BasicPlayer player;
	    private BasicController control;
	    /**
	     * It is static, so every instance and the static checkFile share the last file that any
	     * instance tried to open; it is set even when opening fails.
	     */
	    private static File previewFile;
	    private PlayerState playerState = PlayerState.UNINITIALIZED;


	    

        public PlayerState getPlayerState() {
            return playerState;
        }

	    /**
	     * The constructor.
	     */
	    public PreviewAudioPlayer() {
	        out = System.out;
	    	reset();
	    }
	    /**
	     * Replaces the player with a fresh one that has no listener; openMP3 attaches the
	     * listener, so events arrive only after a file is opened.
	     */
	    public void reset(){
		      player = new BasicPlayer();
		      control = player;
		      playerState = PlayerState.UNINITIALIZED;
 		}
	    /**
	     * Open MP3 music to stream.
	     *
	     * @param filename
	     */
	    public void openMP3(String filename) {
	    	// Without this, the preview and the scene music would play at the same time.
	    	SceneAudioPlayer.getInstance().stopBGM();
	    	purge();
	        // Attached to the fresh player that purge just created, so the listener is registered
	        // once per player.
	        player.addBasicPlayerListener(this);
	        previewFile = new File(filename);
	        try {
	            control.open(previewFile);
	            // If open throws, the state stays UNINITIALIZED, so the dialog's Preview button
	            // then only calls stop.
	            playerState = PlayerState.STOPPED;
	        } catch(IllegalArgumentException iae) {
	            String msg = "Could not open the music file.  You are possibly missing an audio " +
	                		"output device on your computer, or have some other sound device problem. " +
	                		previewFile.getAbsolutePath();
	             logger.error(msg);
	             logger.error(iae.getMessage(), iae);
	        } catch (BasicPlayerException e) {
	            logger.error(e.getMessage(), e);
	            JOptionPane.showMessageDialog(null,"<html>ICE cannot read this MP3 file. Please contact customer support for assistance or select a different MP3 file.</html>","File Format Error",JOptionPane.ERROR_MESSAGE);
	        }
	    }

	    /**
	     * Check the preview mp3 file
	     *
	     * @return true If the preview mp3 is available.
	     */
	    public static boolean checkFile() {
	        return (previewFile != null && previewFile.exists());
	    }

	    /**
	     * Play method
	     */
	    public void play() {
	        if (checkFile()) {
	            try {
	            	// Starts from STOPPED or resumes from PAUSED; in any other state neither call
	            	// runs, but the state still becomes PLAYING.
	            	if(playerState.isStopped())
	            		control.play();
	            	else if(playerState.isPaused())
	            		control.resume();
	            	playerState = PlayerState.PLAYING;
	            } catch (BasicPlayerException e) {
	                logger.error(e.getMessage(), e);
	            }
	        } else {
	            out.println("Preview file not available.");
	        }
	    }

	    /**
	     * Pause method
	     */
	    public void pause() {
            try {
            	control.pause();
            	playerState = PlayerState.PAUSED;
            } catch (BasicPlayerException e) {
                logger.error(e.getMessage(), e);
            }
	    }        

	    /**
	     * Resume method
	     */
	    public void unPause() {
            try {
            	control.resume();
            	playerState = PlayerState.PLAYING;
            } catch (BasicPlayerException e) {
                logger.error(e.getMessage(), e);
            }
	    }        
	    /**
	     * Stop method
	     */
	    public void stop() {
            try {
            	control.stop();
            	// Set only when stop succeeds; a failure is logged and the old state is kept.
            	playerState = PlayerState.STOPPED;
            } catch (BasicPlayerException e) {
                logger.error(e.getMessage(), e);
            }
	    }        
        public void purge() {
        	// stop runs on the old player before reset replaces it, so its playback ends before
        	// the reference is dropped.
        	stop();
        	reset();
        }
	    
	    public void opened(Object stream, Map properties) {
	    }

	    public void progress(int bytesread, long microseconds, byte[] pcmdata, Map properties) {
	    }

	    public void stateUpdated(BasicPlayerEvent event) {
	        display("stateUpdated : " + event.toString());
	        // End of media returns the state to STOPPED, so the next play() takes the
	        // control.play() branch.
	        if(event.getCode()==BasicPlayerEvent.EOM){
	        	playerState = PlayerState.STOPPED;
	        	
	        }
	    }

	    public void setController(BasicController controller) {
	        display("setController : " + controller);
	    }

	    /**
	     * Display a message to the message output stream.
	     *
	     * @param msg
	     */
	    public void display(String msg) {
	        if (out != null) {
	            out.println(msg);
	        }
	    }
	
}
