/*
 * Implements the shared part of the client interface: controls for playing bookmark animations,
 * grid colour selection from the background settings, video recorder mode and background music.
 * The play, stop, pause and skip actions call through the static Ice3d.ice3dClient slot rather
 * than this instance, so that slot must be set before any action runs. Play, stop and pause each
 * end by asking the client to refresh its UI state. Stop resets the static Camera and Animation
 * flags, then finishes on a separate thread under Animation.playLock. The grid colour is chosen by
 * converting background colours to HSV and comparing their brightness with a threshold.
 */
package net.dalmedex.icescenegraph;

import java.awt.Color;

import javax.vecmath.Color3f;

import net.dalmedex.audio.SceneAudioPlayer;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.icescenegraph.cameras.bookmarks.RestrictedPlayPermissions;
import net.dalmedex.ui.backgrounds.BackgroundsDialog;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;
import net.dalmedex.ui.gl.IvHud;
import net.dalmedex.ui.gl.manager.TrackBarController;

public abstract class Ice3dBaseClass implements Ice3dClientInterface{

	//delegate for animation/bookmarks play
	// Make these methods final so sub-classes do not override them.
	public final synchronized void actionPlayBookmarks(final Animation anim){
		// Plays from no particular starting scene, so from is null.
		actionPlayBookmarks(anim, null);
	}
	public final synchronized void actionPlayBookmarks(final Animation anim, final BookmarkScene from) {
		// Defaults to audio on with no restrictions, so background music starts.
		actionPlayBookmarks(anim, from, true, null);
	}
	/**
	 * Waits for any camera correction to finish before deciding. When the camera is paused, this
	 * calls Camera.pausePressed instead of starting a new play.
	 */
	public final synchronized void actionPlayBookmarks(final Animation anim, final BookmarkScene from, boolean withAudio, final RestrictedPlayPermissions restrictedPermissions){
		Camera.waitIfCorrecting();
		
		// A non-null restrictedPermissions suppresses music even when withAudio is true.
		if(restrictedPermissions == null && withAudio)
			Ice3d.ice3dClient.playBackgroundMusic();
		if(!Camera.isPaused())
		{
			Animation.playBookmarks(anim,from,restrictedPermissions);
		}
		else{
			Camera.pausePressed();				
		}
		// Runs in both branches, so the UI is refreshed whether playback started or the pause
		// state changed.
		Ice3d.ice3dClient.updateUIStatesForPlayBookmarks();
	}

	//delegate for stop
	// Make these methods final so sub-classes do not override them.
	public final synchronized void actionStopPlayBookmarks(){
		Ice3d.ice3dClient.stopBackgroundMusic();
		stopCore();
		Ice3d.ice3dClient.updateUIStatesForStopOfPlayBookmarks();
	}

	/**
	 * Static, so it shares no instance state; only the static flags and the client slot are
	 * touched.
	 */
	private static final void stopCore(){
		Ice3d.ice3dClient.redirectFocusTo3dCanvas();

		Camera.inSkipState = false;
		Animation.tplaying=false;
		// Setting tstopped makes both skip actions return at once until playback starts again.
		Animation.tstopped=true;
		Ice3d.ice3dClient.primeRenderingLoopBeforeAnimating();

		if(BookmarksDialog.bookmarksDialog!=null)
			BookmarksDialog.bookmarksDialog.stopGUIStateOfAllButtons();

		// Make sure the play stops.
		Animation.stopPlaying();
		Ice3d.ice3dClient.setAnimatingNeedRefreshState(false);

		//stop all threads and variables

		new Thread("Stop Play of Scenes"){
			public void run(){
				synchronized(Animation.playLock){
					Animation.continuePlaying=false;
					Camera.stopState();
					if(BookmarksDialog.bookmarksDialog != null){
					    BookmarksDialog.bookmarksDialog.scrollPanelAnim.repaint();						
					}
				}
			}
		}.start();				
	}
	
	// Make these methods final so sub-classes do not override them.
	public final synchronized void actionPausePlayBookmarks(){
		Ice3d.ice3dClient.pauseBackgroundMusic();
		Camera.pausePressed();

		Ice3d.ice3dClient.updateUIStatesForPauseOfPlayBookmarks();
	}

	// Make these methods final so sub-classes do not override them.
	public final synchronized void actionBackSkipDuringPlay(){
		// Skips are ignored once playback is stopped.
		if(Animation.tstopped) return;
		TrackBarController.SKIPHAPPENED = true;
		// Skip direction is relative to play direction. With currentDirection 1 a back skip sets
		// toBackSkip true; with any other value it sets it false. The forward skip mirrors this.
		if(Animation.currentDirection == 1) Camera.toBackSkip = true;
		else Camera.toBackSkip = false;
		Camera.inSkipState = true;	
	}

	// Make these methods final so sub-classes do not override them.
	public final synchronized void actionForwardSkipDuringPlay(){
		if(Animation.tstopped) return;
		TrackBarController.SKIPHAPPENED = true;
		if(Animation.currentDirection == 1) Camera.toBackSkip = false;
		else Camera.toBackSkip = true;
		Camera.inSkipState = true;	
	}

	/**
	 * Picks the background colours that decide the grid colour. Gradient or other paint types with
	 * hemispherical mapping use the client's hemisphere colour. Each channel is scaled from 0–255
	 * to 0–1, so 204 becomes 0.8.
	 */
	public static void checkColorForGrid(){
		switch(BackgroundsDialog.BACKGROUND_PAINT_TYPE) {

		case GRADIENT:
		{
			if(BackgroundsDialog.BACKGROUND_MAPPING_TYPE == BackgroundsDialog.BackgroundMappingType.HEMISPHERICAL){
				Color bgndHemisphereColor = Ice3d.ice3dClient.getBackgroundHemisphereColor();
				checkColorForGrid(
						new Color3f(bgndHemisphereColor.getRed()/255.0f, 
								bgndHemisphereColor.getGreen()/255.0f, 
								bgndHemisphereColor.getBlue()/255.0f),
								null);
			}
			else checkColorForGrid(BackgroundsDialog.GRADIENT_COLOR_1, BackgroundsDialog.GRADIENT_COLOR_2);
			break;
		}
		case SOLID_COLOR:
		{
			// If SOLID_COLOR is null, the private overload falls back to the bright grid colour.
			checkColorForGrid(BackgroundsDialog.SOLID_COLOR, null);
			break;
		}
		default:
		{
			if(BackgroundsDialog.BACKGROUND_MAPPING_TYPE == BackgroundsDialog.BackgroundMappingType.HEMISPHERICAL){
				Color bgndHemisphereColor = Ice3d.ice3dClient.getBackgroundHemisphereColor();
				checkColorForGrid(
						new Color3f(bgndHemisphereColor.getRed()/255.0f, 
								bgndHemisphereColor.getGreen()/255.0f, 
								bgndHemisphereColor.getBlue()/255.0f),
								null);
			}
			else checkColorForGrid(new Color3f(BackgroundsDialog.DEFAULT_SOLID_COLOR), null);
		}
		}
	}

	/**
	 * Writes hue in degrees, saturation and value into hsv. For example, rgb (0.2, 0.4, 0.8) gives
	 * max 0.8, min 0.2 and delta 0.6. That yields v 0.8 and s 0.75. Blue is the max, so h = (4 +
	 * (0.2 − 0.4)/0.6) × 60 = 220.
	 */
	private static void rgbToHSV(Color3f rgb, float[] hsv)
	{
		float min, max, delta;
		float r = rgb.x, g = rgb.y, b = rgb.z;
		min = Math.min(r, Math.min(g, b));
		max = Math.max(r, Math.max(g,  b));

		hsv[2] = max; // v
		delta = max - min;
		if( max != 0 )
			hsv[1] = delta / max; // s
		else {
			// r = g = b = 0 // s = 0, v is undefined
			hsv[1] = 0;
			hsv[0] = 0;
			return;
		}
		// Ties go to red first, then green.
		if( r == max )
			hsv[0] = ( g - b ) / delta;         // between yellow & magenta
		else if( g == max )
			hsv[0] = 2f + ( b - r ) / delta;    // between cyan & yellow
		else
			hsv[0] = 4f + ( r - g ) / delta;    // between magenta & cyan
		hsv[0] *= 60f;                          // degrees
		// Wraps negative hues. For example, rgb (1, 0, 0.5) gives −30, which becomes 330.
		if( hsv[0] < 0f )
			hsv[0] += 360f;
	}

	/**
	 * Only the brightness (value) is compared. With two colours the dimmer one decides. For
	 * example, values 0.9 and 0.6 give 0.6, which is not above 0.7, so the bright grid colour is
	 * used.
	 */
	private static void checkColorForGrid(Color3f color1, Color3f color2){
		Color3f testGridColor = new Color3f();
		if(color1 == null){
			// The client fills testGridColor in place; the same object is then passed to
			// setGridColor.
			Ice3d.ice3dClient.getDefaultGridBrightColor(testGridColor);
			Ice3d.ice3dClient.setGridColor(testGridColor);
			return;
		}
		float[] hsv = new float[3];
		rgbToHSV(color1, hsv);
		float max = hsv[2];
		float[] hsv2 = new float[3];
		if(color2 != null){
			rgbToHSV(color2, hsv2);
			max = Math.min(max, hsv2[2]);
		}

		//Check Brightness against a threshold of 70% and use bright or dimmer versions of chrome
		if(max > .7f){
			Ice3d.ice3dClient.getDefaultGridDimColor(testGridColor);
			Ice3d.ice3dClient.setGridColor(testGridColor);
		}
		else{
			Ice3d.ice3dClient.getDefaultGridBrightColor(testGridColor);
			Ice3d.ice3dClient.setGridColor(testGridColor);
		}
	}

	/**
	 * Static, so every instance reports the same mode.
	 */
	private static boolean VIDEO_RECORDER_MODE = false;
	

	@Override
	public boolean isVideoRecorderModeActive(){
		return VIDEO_RECORDER_MODE;	
	}
	/**
	 * Sets the video recorder mode and updates the HUD dimensions.
	 * @param activate
	 */
	@Override
	public void setVideoRecorderModeActive(boolean activate){
		VIDEO_RECORDER_MODE = activate;
		// The HUD is resized only when an instance is available.
		if (IvHud.getAvailableInstance()!=null) IvHud.getAvailableInstance().updateDimensions();
	}
	
	/*======== GL QUERIES ========*/
	public static int GL_MAX_TEXTURE_SIZE = 4096;
	public static int NUM_MULTISAMPLES = 8;
	
	/**
	 * The music methods are not final, so subclasses may replace the SceneAudioPlayer calls.
	 */
	public void playBackgroundMusic(){
		SceneAudioPlayer.getInstance().playBGM();
	}
	
	public void pauseBackgroundMusic(){
		SceneAudioPlayer.getInstance().pauseBGM();
	}
	
	public void stopBackgroundMusic(){
		SceneAudioPlayer.getInstance().stopBGM();	
	}
	
	public abstract void updateFOV(float fov);
	public abstract float getFov();
	public abstract void updateFOVwithDefault();
	/**
	 * Polls the client every 200 ms; interrupts are swallowed and polling continues. It returns
	 * only when capturingScreenshot reports false.
	 */
	public void waitUntilScreenshotFinished(){
		while(Ice3d.ice3dClient.capturingScreenshot()){ 
			try { Thread.sleep(200); } catch (InterruptedException ex) {}
		}		
	}
}
