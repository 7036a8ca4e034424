/*
 * Answers the library's client callbacks for the example from public fields and fixed values, so a
 * caller sets the camera, animations, effect, HUD and frame directly and sees them used. The
 * current animation is picked by currentAnimationIndex, and getCurrentAnimation, the bookmark list
 * and the bookmarks dialog all follow it. HUD and depth-of-field calls are passed on only when
 * those fields are set. Thumbnail requests run on a thread of their own that marks its work in
 * capturing.
 */
package net.dalmedex.example;

import java.awt.Color;
import java.awt.Graphics2D;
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

import net.dalmedex.icescenegraph.Ice3dBaseClass;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.ScreenshotHandler;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.images.GLTexture;
import net.dalmedex.render.effects.dof.DOFEffectLite;
import net.dalmedex.render.effects.dof.DOFEffectSettings;
import net.dalmedex.ui.backgrounds.BackgroundsDialog;
import net.dalmedex.ui.gl.IvHud;

/**
 * The viewer's part, played by the example: answers the library's client calls from its own
 * fields. Calls that the example has no use for do nothing. The tests use this same client.
 */
public class ExampleClient extends Ice3dBaseClass {

	/**
	 * Canvas size reported to the library; the thumbnail image and, in the example, the HUD take
	 * the same size.
	 */
	public int canvasWidth = 800;
	public int canvasHeight = 600;
	/**
	 * The one field of view that every FOV getter and setter below reads or writes, whatever
	 * canvas size is passed.
	 */
	public float fov = 60f;
	public static final float DEFAULT_FOV = 60f;
	public Camera camera;
	public ArrayList<Animation> animations = new ArrayList<Animation>();
	/**
	 * Index into animations; it is not checked, so it must lie inside the list whenever the list
	 * is not empty.
	 */
	public int currentAnimationIndex = 0;
	public DOFEffectLite dofEffect;
	public DOFEffectSettings generalDOFSettings = new DOFEffectSettings();
	public IvHud hud;
	/**
	 * setGridColor copies into this instance, so the field never holds the caller's object.
	 */
	public Color3f gridColor = new Color3f();
	/**
	 * Last annotation given to showAnnotation, null after hideAnnotation; it is kept even when
	 * there is no HUD.
	 */
	public GLTexture annotationShown;
	public JFileChooser fileChooser;
	public JFrame frame;
	/// Thumbnails are rendered in a thread of their own; true while one is being made.
	public volatile boolean capturing = false;
	/**
	 * A single GLU handed to every getGLU caller.
	 */
	private final GLU glu = new GLU();

	public int get3dCanvasWidth() { return canvasWidth; }
	public int get3dCanvasHeight() { return canvasHeight; }
	public Camera getCamera() { return camera; }
	public ArrayList<Animation> getAnimations() { return animations; }
	/**
	 * An empty list gives null; otherwise the stored index picks the entry.
	 */
	public Animation getCurrentAnimation() { return animations.isEmpty() ? null : animations.get(currentAnimationIndex); }
	public int getCurrentAnimationIndex() { return currentAnimationIndex; }
	public void setCurrentAnimationIndex(int newIndex) { currentAnimationIndex = newIndex; }
	/**
	 * Takes the index of the first entry equal to anim.
	 */
	public void setCurrentAnimation(Animation anim) { currentAnimationIndex = animations.indexOf(anim); }
	public ArrayList<BookmarkScene> getCurrentAnimationBookmarks() {
		Animation anim = getCurrentAnimation();
		// Null when there is no current animation.
		return anim == null ? null : anim.getBookmarks();
	}
	public GLU getGLU() { return glu; }

	/**
	 * Z is up in both forms, matching the (0, 0, 1) up vectors that the example gives.
	 */
	public Vector3f getWorldUpVectorNormalized() { return new Vector3f(0, 0, 1); }
	public Vector3f getWorldUpVector() { return new Vector3f(0, 0, 1); }
	public float getCameraPitchAngleLimit() { return 89f; }
	/**
	 * Fills the caller's point in place rather than returning a new one.
	 */
	public void getCameraMinXYZValues(Point3f minXYZ) { minXYZ.set(-10000f, -10000f, 1f); }

	/**
	 * Width and height are ignored: the stored value is returned for any canvas size.
	 */
	public float getCameraFieldOfViewHorzAngle(int width, int height) { return fov; }
	public void setCameraFieldOfViewHorzAngle(float fovVal, int width, int height) { fov = fovVal; }
	public void updateFOV(float newFov) { fov = newFov; }
	public float getFov() { return fov; }
	/**
	 * Back to 60.
	 */
	public void updateFOVwithDefault() { fov = DEFAULT_FOV; }

	public DOFEffectLite rendererGetDOFEffect() { return dofEffect; }
	public DOFEffectSettings rendererGetGeneralDOFEffectSettings() { return generalDOFSettings; }
	/**
	 * With no effect set there is nothing to switch off.
	 */
	public void rendererShutOffDepthOfField() { if (dofEffect != null) dofEffect.setIsEnabled(false); }
	public float getViewNearClipDistance() { return 1f; }
	public float getViewFarClipDistance() { return 5000f; }
	/**
	 * Derived from the two distances: 5000 - 1 = 4999.
	 */
	public float getViewNearFarClipRangeDistance() { return getViewFarClipDistance() - getViewNearClipDistance(); }

	public Color getBackgroundHemisphereColor() { return new Color(40, 60, 120); }
	public Color getDefaultBackgroundColor() { return new Color(200, 200, 200); }
	public Color getDefaultBackgroundGradient1Color() { return Color.white; }
	public Color getDefaultBackgroundGradient2Color() { return new Color(60, 60, 80); }
	public BackgroundsDialog.BackgroundMappingType getDefaultBackgroundShapeType() { return BackgroundsDialog.BackgroundMappingType.WINDOW; }
	public BackgroundsDialog.BackgroundPaintType getDefaultBackgroundPaintType() { return BackgroundsDialog.BackgroundPaintType.SOLID_COLOR; }
	/**
	 * Copies the components, so later changes to the caller's color do not reach the grid.
	 */
	public void setGridColor(Color3f color3f) { gridColor.set(color3f); }
	/**
	 * Fills the caller's color in place; the dim color below works the same way.
	 */
	public void getDefaultGridBrightColor(Color3f color3f) { color3f.set(0.9f, 0.9f, 0.9f); }
	public void getDefaultGridDimColor(Color3f color3f) { color3f.set(0.3f, 0.3f, 0.3f); }

	public JFileChooser getFileChooser() {
		// Created on the first call and reused, so the chooser keeps its current directory between
		// uses.
		if (fileChooser == null) fileChooser = new JFileChooser();
		return fileChooser;
	}
	/**
	 * May be null, and the dialogs are then created without an owner frame.
	 */
	public JFrame getBackgroundsDialogParent() { return frame; }
	/**
	 * A new blank, fully transparent 16 by 16 image on each call.
	 */
	public Image getBookmarksDialogIcon() { return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); }
	public Image getBackgroundsDialogIcon() { return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB); }
	public BufferedImage getOrLoadUserChoiceBackgroundImage(File imageFile, boolean doNotLoadIfNotAlreadyLoaded) {
		try {
			// Reads the file again at every call, whatever doNotLoadIfNotAlreadyLoaded says;
			// ImageIO gives null for a format it cannot read.
			return javax.imageio.ImageIO.read(imageFile);
		} catch (Exception e) {
			// Any exception, such as a missing file, also gives null.
			return null;
		}
	}

	/**
	 * Renders the bookmark's view as a flat picture of its position in a thread of its own and
	 * hands it to the callback, as the viewer does with its next frame.
	 */
	public void scheduleScreenshotForThumbnail(final BookmarkScene bookmarkScene, final ScreenshotHandler callback) {
		// Set before the thread starts, so capturingScreenshot is already true when this method
		// returns.
		capturing = true;
		new Thread("Thumbnail") {
			public void run() {
				BufferedImage shot = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = shot.createGraphics();
				float[] o = bookmarkScene.getOrigin();
				// Each origin component is cut to an int, made non-negative and wrapped into
				// 0..255: origin (0, -300, 120) gives (0, 44, 120), and (300, 0, 120) gives (44,
				// 0, 120).
				g.setColor(new Color(Math.abs((int)o[0]) % 256, Math.abs((int)o[1]) % 256, Math.abs((int)o[2]) % 256));
				g.fillRect(0, 0, canvasWidth, canvasHeight);
				g.dispose();
				// The callback runs on the thumbnail thread, not on the caller's.
				callback.screenshot(shot);
				// Cleared only after the callback has returned.
				capturing = false;
			}
		}.start();
	}
	public boolean capturingScreenshot() { return capturing; }

	public void showAnnotation(GLTexture annotation) {
		// Stored first, so the field is set even without a HUD.
		annotationShown = annotation;
		if (hud != null) hud.showThisAnnotationTexture(annotation);
	}
	public void hideAnnotation() {
		annotationShown = null;
		if (hud != null) hud.hideAnnotation();
	}

	/**
	 * Each play state maps to the matching HUD button-state constant; with no HUD the call does
	 * nothing.
	 */
	public void updateUIStatesForPlayBookmarks() { if (hud != null) hud.updateButtonStates(IvHud.PLAY); }
	public void updateUIStatesForPauseOfPlayBookmarks() { if (hud != null) hud.updateButtonStates(IvHud.PAUSE_PLAY); }
	public void updateUIStatesForStopOfPlayBookmarks() { if (hud != null) hud.updateButtonStates(IvHud.STOP_PLAY); }

	/**
	 * The callbacks from here on return fixed values or do nothing.
	 */
	public void primeRenderingLoopBeforeAnimating() {}
	public boolean isMouseDown() { return false; }
	public void requestUpdateViewFrustumPlanes() {}
	public boolean isIceVisionViewer() { return true; }
	public boolean isIceVisionPublisher() { return false; }
	public boolean isIceRenderPublisher() { return false; }
	public void redirectFocusTo3dCanvas() {}
	public void setAnimatingNeedRefreshState(boolean state) {}
	public boolean hasProposalFeatures() { return false; }
	public void bookmarksListChanged() {}
	/**
	 * A new empty list on each call, so the caller may add to it.
	 */
	public ArrayList<JMenuItem> getBookmarkPopupMenuItems() { return new ArrayList<JMenuItem>(); }
	public ArrayList<JMenuItem> getPathPopupMenuItems() { return new ArrayList<JMenuItem>(); }
	public void rendererUpdateBackgroundGradientTexture() {}
	public void rendererUpdateBackgroundUserChoiceTexture() {}
	public void rendererUpdateBackgroundAccordingToOptions() {}
	public void persistedItemStateChanged() {}
	public boolean backgroundFlipPreviewImage() { return false; }
	public boolean backgroundUserImageLoaded() { return false; }
	public void rendererFreeTextureId(int texIndex) {}
	public void showCameraControls(boolean syncPan, BookmarkScene targetScene) {}
	public boolean showBrandingInHud() { return false; }
	public void vrGoTo(BookmarkScene targetScene) {}
}
