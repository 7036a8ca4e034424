/*
 * Declares the services a host application supplies to the scene-graph, camera, bookmark,
 * background and renderer code. These cover canvas size, camera and animation access, screenshots,
 * background and grid colours, depth of field, music, UI refresh, file choosing, popup menus and
 * VR navigation. Ice3dBaseClass implements the video recorder and background music methods itself.
 * It leaves the rest to a concrete subclass, whose instance is stored in Ice3d.ice3dClient and
 * called from there.
 */
package net.dalmedex.icescenegraph;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.media.opengl.glu.GLU;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.ScreenshotHandler;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.images.GLTexture;
import net.dalmedex.render.effects.dof.DOFEffectLite;
import net.dalmedex.render.effects.dof.DOFEffectSettings;
import net.dalmedex.ui.backgrounds.BackgroundsDialog;

/*
 * Ice3dClientInterface contains the methods the client provides to the classes of the net.dalmedex package.
 */
public interface Ice3dClientInterface {
	/*
	 * Settings managers
	 */
	public boolean isVideoRecorderModeActive(); 
	/**
	 * The base implementation also asks an available HUD to update its dimensions.
	 */
	public void setVideoRecorderModeActive(boolean activate); 

	public int get3dCanvasWidth(); 
	public int get3dCanvasHeight();

	/*
	 * Business Logic
	 */
	public void primeRenderingLoopBeforeAnimating() ;
	
	public boolean isMouseDown();
	public void hideAnnotation();
	public void showAnnotation(GLTexture annotation);
	public float getCameraFieldOfViewHorzAngle(int width, int height);
	public void setCameraFieldOfViewHorzAngle(float fovVal, int width, int height);
	public void requestUpdateViewFrustumPlanes();
	public ArrayList<Animation> getAnimations();
	public Animation getCurrentAnimation();
	public GLU getGLU();
	public int getCurrentAnimationIndex();
	public void setCurrentAnimationIndex(int newIndex);
	public void setCurrentAnimation(Animation anim);
	public ArrayList<BookmarkScene> getCurrentAnimationBookmarks();

	public Camera getCamera();
	
    public boolean isIceVisionViewer ();		
    public boolean isIceVisionPublisher();
    public boolean isIceRenderPublisher();	
	
	public Image getBookmarksDialogIcon();
	public Image getBackgroundsDialogIcon();
	
	/**
	 * Stopping playback calls this before any flag is reset.
	 */
	public void redirectFocusTo3dCanvas();
	
	public void scheduleScreenshotForThumbnail(BookmarkScene bookmarkScene, ScreenshotHandler callback);
	/**
	 * Polled every 200 ms by waitUntilScreenshotFinished, which loops until this returns false.
	 */
	public boolean capturingScreenshot();
	
	public JFrame getBackgroundsDialogParent();
	/**
	 * When the flag is true, the image is returned only if it was already loaded.
	 */
	public BufferedImage getOrLoadUserChoiceBackgroundImage(final File imageFile, boolean doNotLoadIfNotAlreadyLoaded);
	
	/**
	 * Fills the given point in place rather than returning a new one.
	 */
	public void getCameraMinXYZValues(Point3f minXYZ);
	
	/*
	 * Methods relating to background music
	 */
	public void playBackgroundMusic();
	/**
	 * The base class sends pause and stop to the SceneAudioPlayer singleton.
	 */
	public void pauseBackgroundMusic();
	public void stopBackgroundMusic();
	
	/*
	 * Methods relating to UI
	 */
	public void updateUIStatesForPlayBookmarks();
	/**
	 * Called last by the pause and stop actions, after music and camera state have changed.
	 */
	public void updateUIStatesForPauseOfPlayBookmarks();
	public void updateUIStatesForStopOfPlayBookmarks();
	
	public Vector3f getWorldUpVectorNormalized();
	public Vector3f getWorldUpVector();
	public float getCameraPitchAngleLimit();
	
	/*
	 * Methods relating to renderer
	 */
    public void setAnimatingNeedRefreshState(boolean state);
 	public boolean hasProposalFeatures();
	public void bookmarksListChanged();
	
	public ArrayList<JMenuItem> getBookmarkPopupMenuItems();
	public ArrayList<JMenuItem> getPathPopupMenuItems();
	
	/* Methods relating to render background */
	public void rendererUpdateBackgroundGradientTexture();
	public void rendererUpdateBackgroundUserChoiceTexture();
	public void rendererUpdateBackgroundAccordingToOptions();
	/**
	 * Receives the colour chosen by the brightness test in the base class.
	 */
	public void setGridColor(Color3f color3f);
	/**
	 * Both getters fill the caller's Color3f. The dim colour is used when background brightness is
	 * above 0.7, and the bright colour otherwise.
	 */
	public void getDefaultGridBrightColor(Color3f color3f);
	public void getDefaultGridDimColor(Color3f color3f);
	
	//from BackgroundsDialog
	public void persistedItemStateChanged();
	/**
	 * Returned with 0–255 channels, which the base class divides by 255 before the HSV test.
	 */
	public Color getBackgroundHemisphereColor();
	
	public Color getDefaultBackgroundColor();
	public Color getDefaultBackgroundGradient1Color();
	public Color getDefaultBackgroundGradient2Color();
	public BackgroundsDialog.BackgroundMappingType getDefaultBackgroundShapeType();
	public BackgroundsDialog.BackgroundPaintType getDefaultBackgroundPaintType();

	public boolean backgroundFlipPreviewImage(); 
	public boolean backgroundUserImageLoaded();

	/*
	 * Methods relating to renderer (depth of field)
	 */
	public void rendererShutOffDepthOfField();
	public float getViewNearClipDistance();
	public float getViewFarClipDistance();
	public float getViewNearFarClipRangeDistance();
	public DOFEffectLite rendererGetDOFEffect();
	public DOFEffectSettings rendererGetGeneralDOFEffectSettings();
	
	/**
	 * Takes the index of a texture to release.
	 */
	public void rendererFreeTextureId(int texIndex);
	
	public JFileChooser getFileChooser();
	
	public void showCameraControls(boolean syncPan, BookmarkScene targetScene);
	/**
	 * Reports whether branding is shown in the HUD.
	 */
	public boolean showBrandingInHud();
	
	/*
	 * Methods relating to VR 
	 */
	public void vrGoTo(BookmarkScene targetScene);
	
}
