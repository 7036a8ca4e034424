/*
 * Holds the scene's background music, plus a separate effects player, as javazoom BasicPlayers
 * behind one lazily created instance. A BGM file is set first, then openBGM loads it into a fresh
 * player as STOPPED. playBGM, pauseBGM and stopBGM drive that player while bgmPlayerState mirrors
 * it, and the listener restarts the music at each end of media, so it loops. The mute flag is kept
 * apart from the player and applied as gain 0.0 or 0.85, both straight away and on every playBGM.
 */
package net.dalmedex.audio;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.jlgui.basicplayer.BasicController;
import javazoom.jlgui.basicplayer.BasicPlayer;
import javazoom.jlgui.basicplayer.BasicPlayerEvent;
import javazoom.jlgui.basicplayer.BasicPlayerException;
import javazoom.jlgui.basicplayer.BasicPlayerListener;

import net.dalmedex.utils.FileUtilities;

import org.apache.log4j.Logger;

public class SceneAudioPlayer implements MutableAudio {
	private static final Logger logger = Logger .getLogger(SceneAudioPlayer.class);
	
	
	private BasicPlayer bgmplayer;
	private BasicController bgmcontrol;
	
	private BasicPlayerListener bgmlistener=new BasicPlayerListener() {
	
		public void opened(Object stream, Map properties) {
		}
	
		public void progress(int bytesread, long microseconds, byte[] pcmdata,Map properties) {
		}
		
		public void  setController(BasicController controller) {
		}
	
	
		public void stateUpdated(BasicPlayerEvent event) {
		    // restart the music when it reaches the end. The player also reports the end after a
		    // stop or pause that came while its last buffer drained: that music stays stopped, and
		    // paused music starts from the beginning when it is played again.
		    if(event.getCode()==BasicPlayerEvent.EOM && bgmPlayerState.isPaused())
		        bgmPlayerState = PlayerState.STOPPED;
		    if(event.getCode()==BasicPlayerEvent.EOM && bgmPlayerState.isPlaying()){
		        System.out.println("Music Ended. Looping...");
		        stopBGM();
		        playBGM();
		    }
		}
	
	        };
	
	        /**
	         * The file to play; the dialog's Accept sets it and nullifyBGMFile clears it.
	         */
	        private File bgmFile;
	        
        public File getBgmFile() {
            return bgmFile;
        }

        public void setBgmFile(File bgmFile) {
            this.bgmFile = bgmFile;
        }
	
	private BasicPlayer sfxplayer;
	private BasicController sfxcontrol;
	private BasicPlayerListener sfxlistener=new BasicPlayerListener() {
		public void opened(Object stream, Map properties) {
		}
		public void progress(int bytesread, long microseconds, byte[] pcmdata,Map properties) {
		}
		public void  setController(BasicController controller) {
		}
		public void stateUpdated(BasicPlayerEvent event) {
		}
	};
	private File sfxFile;
	private PlayerState bgmPlayerState = PlayerState.UNINITIALIZED;
	private PlayerState sfxPlayerState = PlayerState.UNINITIALIZED;
        /**
         * Survives bgmReset, so a new player picks up the flag on the next playBGM.
         */
        private boolean muted = false;

        private static SceneAudioPlayer instance;
	
	
	
	
	public PlayerState getBgmPlayerState() {
		return bgmPlayerState;
	}
	
	public PlayerState getSfxPlayerState() {
		return sfxPlayerState;
	}
	
	/**
	 * Created on the first call and reused after that.
	 */
	public static SceneAudioPlayer getInstance(){
		if(instance==null) 
			instance= new SceneAudioPlayer();
		return instance;
	}
	
	/**
	 * The constructor.
	 */
	private SceneAudioPlayer() {
		bgmReset();
	}

	/**
	 * Replaces the player and reattaches the looping listener. The old player is not stopped here,
	 * so callers stop it first, as stopAndResetBGM does.
	 */
	public void bgmReset(){
		bgmplayer = null;
		bgmcontrol = null;
		bgmplayer = new BasicPlayer();
		bgmcontrol = bgmplayer;
		bgmplayer.addBasicPlayerListener(bgmlistener);
		bgmPlayerState = PlayerState.UNINITIALIZED;
	}
	public BasicPlayer getBgmplayer(){
		return bgmplayer;
	}
	public void sfxReset(){
		sfxplayer = new BasicPlayer();
		sfxcontrol = sfxplayer;
		sfxPlayerState = PlayerState.UNINITIALIZED;
	}
	
	/**
	 * Gain 0.0 silences the current player at once, and the flag keeps later playBGM calls silent.
	 */
	public void mute(){
	    muted=true;
	    if(bgmcontrol!=null){
                try {
                   bgmcontrol.setGain(0.0d);
                } catch (BasicPlayerException e) {
                    logger.error(e.getMessage(), e);                
                }          
            }
	}
	
	
	/**
	 * Returns the streams length in seconds, if the stream length can not be found
	 * it returns a value of -1 and logs an exception;
	  * @return length in seconds, -1 on failure
	  */
	public long getBGMDurationInSeconds(){
	    
	        AudioFileFormat baseFileFormat;
                try {
                    baseFileFormat = AudioSystem.getAudioFileFormat(bgmFile);
                    Map properties = baseFileFormat.properties();          
                    Long duration = (Long) properties.get("duration");
                    // The duration property is in microseconds: 215,000,000 becomes 215 seconds,
                    // and integer division drops the remainder. A missing property makes the
                    // unboxing throw; that is caught below and gives -1.
                    return  duration/1000000;
                } catch (UnsupportedAudioFileException e) {
                    logger.error(e.getMessage(), e);
                } catch(Exception e){
                    logger.error(e.getMessage(), e);
                }
               
                return -1;
                
	}
	
	public boolean isMute(){
	    return muted;
	}
	
	public void unMute(){
	    muted=false;
	    if(bgmcontrol!=null){
		    try {
                // 0.85 is the gain used for unmuted music, both here and in playBGM.
                bgmcontrol.setGain(0.85d);
            } catch (BasicPlayerException e) {
                logger.error(e.getMessage(), e);                
            }          
	    }
	}
	
	/**
	 * Open MP3 music to stream.
	 */
	public void openBGM() {
		// stop and reset the player in case it has had anything to do with
		// a file opened before.
		stopAndResetBGM();
		try {
		    if(checkBGMFile()){
		        System.out.println("Opening BGM file: "+bgmFile.getCanonicalPath() );
    			bgmcontrol.open(bgmFile);
    			// Loading leaves the music STOPPED, so playBGM must be called to hear it.
    			bgmPlayerState = PlayerState.STOPPED;
		    } else {
		        logger.warn("This BGM file is either null or doesn't exist");
		    }
		} catch (IllegalArgumentException iae) {
			String msg = "Could not open the music file.  You are possibly missing an audio "
					+ "output device on your computer, or have some other sound device problem. "
					+ bgmFile.getAbsolutePath();
			logger.error(msg);
			logger.error(iae.getMessage(), iae);
			stopAndResetBGM();
		} catch (BasicPlayerException e) {
			logger.error(e.getMessage(), e);
		} catch (IOException ioe) {
		    logger.error(ioe.getMessage(), ioe);
		}
	}
	

	public void openSFX(String filename) {
		// Each effect gets a fresh player with the no-op listener attached.
		sfxReset();
		sfxplayer.addBasicPlayerListener(sfxlistener);
		sfxFile = new File(filename);
		try {			
			sfxcontrol.open(sfxFile);
			sfxPlayerState = PlayerState.STOPPED;
		} catch (BasicPlayerException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Check the background music mp3 file
	 * 
	 * @return true If the background music mp3 is available.
	 */
	public boolean checkBGMFile() {
		return (bgmFile != null && bgmFile.exists());
	}
	
	public boolean checkSFXFile() {
		return (sfxFile != null && sfxFile.exists());
	}
	
	/**
	 * Play method
	 */
	public void playBGM() {
		if (checkBGMFile()) {
			try {
			    if(checkBGMFile()){
    				// From STOPPED this starts and from PAUSED it resumes, and on every call the
    				// gain then follows the mute flag.
    				if (bgmPlayerState.isStopped())
    					bgmcontrol.play();
    				else if (bgmPlayerState.isPaused())
    					bgmcontrol.resume();
    				if(isMute())
    				    bgmcontrol.setGain(0.0d);
    				else
    				    bgmcontrol.setGain(0.85d);
	    		
				bgmPlayerState = PlayerState.PLAYING;
			    }
			} catch (BasicPlayerException e) {
				logger.error(e.getMessage(), e);
			}
		} 
	}
	
	/**
	 * Pause method
	 */
	public void pauseBGM() {
		try {
			// Acts as a toggle: PLAYING pauses and PAUSED resumes, and other states are left
			// alone.
			if (bgmPlayerState.isPlaying()){
				// The state changes before the pause call, so an end-of-media event raised by the
				// pause finds PAUSED and is not looped.
				bgmPlayerState = PlayerState.PAUSED;
				bgmcontrol.pause();
			} else if (bgmPlayerState.isPaused()) {
				bgmcontrol.resume();
				bgmPlayerState = PlayerState.PLAYING;
			}
		} catch (BasicPlayerException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Stop method
	 */
	public void stopBGM() {
		try {
			if (bgmPlayerState.isPlaying() || bgmPlayerState.isPaused()) {
				// Same ordering as in pauseBGM: the listener sees STOPPED, so stopping does not
				// trigger a restart. Nothing happens unless the music is playing or paused.
				bgmPlayerState = PlayerState.STOPPED;
				bgmcontrol.stop();
			}
		} catch (BasicPlayerException e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	public void stopAndResetBGM() {
	    // An UNINITIALIZED player has nothing loaded and is kept; otherwise it is stopped and
	    // replaced, which returns the state to UNINITIALIZED.
	    if(bgmPlayerState.isInitialized()){
	        System.out.println("Clearing BGM player<<<");
	        stopBGM();
	        bgmReset();
	    }
	        
	}
        public void nullifyBGMFile(){
            bgmFile = null;
        }
	/**
	 * Copies the background music mp3 file to a unique temporary file.
	 * @return the path of the copy, or the path of the original file if copying failed.
	 */
	public String duplicateBGMFile() {
	    File f = null;
            try {
                f = FileUtilities.copyFileToUniqueTemp(this.bgmFile,"iceaudio","mp3");
            } catch (IOException e) {
                logger.warn("Audio Player could not duplicate BGM file. Using likely-temp source bgm file as is ",e);
            }
            // A failed copy leaves f null, and the caller gets the original file's path instead.
            if(f !=null)
            	return f.getAbsolutePath();
        return bgmFile.getAbsolutePath();
		
	}
}
