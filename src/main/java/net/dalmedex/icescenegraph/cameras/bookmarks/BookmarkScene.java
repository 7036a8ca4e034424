/*
 * Holds one camera bookmark: eye position, look-at point, up vector, horizontal field of view,
 * per-bookmark wait and fly-to timing, annotation text and a thumbnail. Thumbnails arrive
 * asynchronously: a ScreenshotHandler is queued together with its bookmark in two parallel static
 * lists guarded by lockHandlers. One background thread polls the head of that queue every 10 ms,
 * scales the finished image and removes the pair. Annotation text becomes a GL texture only when
 * updateAnnotationTexture runs with a GL context, after setAnnotation has marked it stale.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.media.opengl.GL;

import net.dalmedex.math.MathUtilities;
import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.ScreenshotHandler;
import net.dalmedex.images.GLTexture;
import net.dalmedex.render.effects.dof.DOFEffectSettings;
import net.dalmedex.ui.UiHelper;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;
import net.dalmedex.ui.gl.IvHud;

public class BookmarkScene implements AnimTimeInterface
{

	/**
	 * Longest side of a thumbnail in pixels; saveScaledImage derives the other side from the
	 * aspect ratio.
	 */
	public static final int TARGET_DIMENSION = 128;

	public static final float DEFAULT_FLY_TO_TIME = 5.0f;
	public static final float DEFAULT_WAIT_TIME = 2.0f;
	public static final boolean DEFAULT_USE_FLY_TO_TIME	= false;
	public static final boolean DEFAULT_USE_WAIT_TIME	= false;
	public static final float DEFAULT_FOV_HORZ_ANGLE = 70.0f;
	public static final String DEFAULT_ANNOTATION = "";
	
	private String name = "";
	private float[] origin;
	private float[] target;
	private float[] upv;
	private float fov_horz_angle = DEFAULT_FOV_HORZ_ANGLE;
	private boolean useLocalWaitTime  = DEFAULT_USE_WAIT_TIME;
	private float localWaitTime = DEFAULT_WAIT_TIME; //seconds
	private boolean useLocalFlyToTime  = DEFAULT_USE_FLY_TO_TIME;
	private float localFlyToTime = DEFAULT_FLY_TO_TIME; //seconds
	private BufferedImage screenShotThumbnail;
	private String annotation = "";
	private boolean saveInProposal = false;
	private String filename = "screenshots/notgenerated.gif";
	
	private final DOFEffectSettings dofSettings = new DOFEffectSettings(); 

	public void setFilename(String f)
	{
		this.filename = f;
	}
	
	public String getFilename()
	{
		return filename;
	}
	
	public int getScreenshotWidth()
	{
		return 394;
	}
	
	public int getScreenshotHeight()
	{
		return 167;
	}
	
	public static int annoTextImageW = 1024;
	public static int annoTextImageH = 128;
	private GLTexture annotationTexture;
	/**
	 * needsUpdate is set by requestUpdate and cleared by finishedUpdate; annoTextureUpdated stays
	 * false from setAnnotation until updateAnnotationTexture next runs.
	 */
	private boolean needsUpdate = false;
	private boolean annoTextureUpdated = true;
	/**
	 * Shared by every bookmark: any setAnnotation sets it, and beganAnnoRefresh clears it.
	 */
	private static boolean doAnnoRefresh = true;
	
	public static boolean shouldDoAnnoRefresh() {
		return doAnnoRefresh;
	}
	
	public static void beganAnnoRefresh() {
		doAnnoRefresh = false;
	}
	
	public BookmarkScene()
	{
	}
	
	public static int currentbookmarkindex;
	
	public BookmarkScene(String name, float[] origin, float[] target, float[] upv, float fov, ScreenshotHandler sshandler)
	{
		this.name = name;
		// The arrays are cloned so later changes to the caller's arrays don't move the bookmark.
		this.origin = origin.clone();
		this.target = target.clone();
		this.upv = upv.clone();
		this.fov_horz_angle = fov;
		// A null handler queues nothing; otherwise the thumbnail is filled in later by the polling
		// thread.
		saveBookmarkThumbnailFromHandler(sshandler);
	}
	
	private static Object lockHandlers = new Object();
	/**
	 * Parallel lists where index i of one pairs with index i of the other, so every add and remove
	 * touches both under lockHandlers.
	 */
	private static ArrayList<ScreenshotHandler> handlers = new ArrayList<ScreenshotHandler>();
	private static ArrayList<BookmarkScene> bookmarks = new ArrayList<BookmarkScene>();
	
	public static void addHandler(ScreenshotHandler ssHandler, BookmarkScene bookmark)
	{
		synchronized (lockHandlers) {
			handlers.add(ssHandler);
			bookmarks.add(bookmark);
		}
	}
	
	/**
	 * Matches by identity, not equals, and returns the first pending handler for the bookmark or
	 * null.
	 */
	public static ScreenshotHandler getHandler(BookmarkScene bookmark)
	{
		synchronized (lockHandlers) {
			for (int i=0; i<bookmarks.size(); i++)  {
				if (bookmarks.get(i) == bookmark) {
					return handlers.get(i);
				}
			}
		}
		return null;
	}
	
	/**
	 * Removes only the first pair queued for this bookmark.
	 */
	public static void removeHandler(BookmarkScene bookmark) {
		synchronized (lockHandlers) {
			for (int i=0;i<bookmarks.size(); i++) {
				if (bookmarks.get(i) == bookmark) {
					handlers.remove(i);
					bookmarks.remove(i);
					break;
				}
			}
		}
	}
	
	public static void clearScreenshotHandlers()
	{
		synchronized (lockHandlers) {
			handlers.clear();
			bookmarks.clear();
		}
	}
	
	/**
	 * Null means no polling thread is running, and saveBookmarkThumbnailFromHandler then starts
	 * one.
	 */
	private static volatile ScreenshotHandlerThread screenshotHandlerThread = null;
	
	private static class ScreenshotHandlerThread extends Thread
	{
		/**
		 * Counts consecutive polls that found an empty queue; past 10000 polls of 10 ms sleep
		 * (about 100 seconds) the thread exits.
		 */
		private int emptyCount = 0;
		
		public ScreenshotHandlerThread()
		{
			super("Screenshot Handler Thread");
		}

		@Override
		public void run()
		{
			try {
				while (true) {
					synchronized (lockHandlers) {
						if (!handlers.isEmpty()) {
							emptyCount = 0;
							ScreenshotHandler currentHandler = handlers.get(0);
							BookmarkScene currentBookmark = BookmarkScene.bookmarks.get(0);
							// Only the head is checked, so pairs finish first-in first-out and a
							// done handler behind an unfinished one waits; saveScaledImage runs
							// while the lock is held.
							if (currentHandler.isDone()) {
								currentBookmark.saveScaledImage(currentHandler);
								handlers.remove(0);
								BookmarkScene.bookmarks.remove(0);
							}
						} else if (++emptyCount > 10000) {
							// Cleared under the lock, so a handler queued after this starts a new thread.
							screenshotHandlerThread = null;
						}
					}
					// Only this thread writes emptyCount, so reading it outside the lock is
					// consistent.
					if (emptyCount>10000) {
						return;
					} else {
						try {
							// An interrupt is ignored and polling continues.
							sleep(10);
						} catch (InterruptedException e) {
						}
					}
				}
			} finally {
				// Also reached if saveScaledImage throws; the identity check keeps a newer thread,
				// started after this one cleared the field, from being forgotten.
				if (screenshotHandlerThread == this) screenshotHandlerThread = null;
			}
		}
	}
	
	
	public void refreshScreenshotThumbnail()
	{
		// Cleared first so getThumbnail hands out a blank placeholder until the new screenshot is
		// scaled.
		screenShotThumbnail = null;
		ScreenshotHandler ss = new ScreenshotHandler();
		saveBookmarkThumbnailFromHandler(ss);
		
		Ice3d.ice3dClient.scheduleScreenshotForThumbnail(this, ss);
	}
		
	private void saveBookmarkThumbnailFromHandler(ScreenshotHandler sshandler) 
	{		
		if (sshandler != null) {
			// The thread check shares the lock the exiting thread uses to null the field, so
			// either the running thread sees this handler or a new thread starts; addHandler
			// re-enters the same lock.
			synchronized(lockHandlers) {
				addHandler(sshandler, this);
				if (screenshotHandlerThread == null) {
					screenshotHandlerThread = new ScreenshotHandlerThread();
					screenshotHandlerThread.start();
				}
			}
		}
	}
	
	/**
	 * Neither filename nor annotation texture is copied, and no screenshot is queued, so the copy
	 * keeps the default filename and its thumbnail only changes if replaced.
	 */
	public BookmarkScene(BookmarkScene src)
	{
		this.name = src.name;
		this.origin = src.origin.clone();
		this.target = src.target.clone();
		this.upv = src.upv.clone();
		this.fov_horz_angle = src.fov_horz_angle;
		useLocalWaitTime = src.useLocalWaitTime;
		localWaitTime = src.localWaitTime;
		useLocalFlyToTime = src.useLocalFlyToTime;
		localFlyToTime = src.localFlyToTime;
		screenShotThumbnail = src.screenShotThumbnail;	//the thumbnail image is shared, not copied
		annotation = src.annotation;
		saveInProposal = src.saveInProposal;
		
		this.dofSettings.copy(src.getDOFSettings());
	}
	
	public DOFEffectSettings getDOFSettings() {
		return this.dofSettings;
	}
	
	public void requestUpdate() {
		needsUpdate = true;
	}
	
	public boolean needsUpdate() {
		return needsUpdate;
	}
	
	public void finishedUpdate() {
		needsUpdate = false;
	}
	
	public boolean isAnnoTextureUpdated() {
		return annoTextureUpdated;
	}
	
	public void saveScaledImage(ScreenshotHandler sshandler)
	{
		BufferedImage screenShot = sshandler.getImage();
		
		int w = screenShot.getWidth();
		int h = screenShot.getHeight();
		// Example: 1920x1080 gives aspect 1.777, so 128 wide and (int)72.0 = 72 high; 600x800
		// gives aspect 0.75, so 128 high and 96 wide.
		float aspect = (float)w/h;
		int targetW, targetH;
		if (aspect >= 1.0f) {
			targetW = TARGET_DIMENSION;
			targetH = (int) (targetW / aspect);
		} else {
			targetH = TARGET_DIMENSION;
			targetW = (int) (targetH * aspect);
		}
		// The scaled Image is drawn into a TYPE_INT_RGB buffer so the thumbnail is a
		// BufferedImage; any alpha is dropped.
		Image image = screenShot.getScaledInstance(targetW, targetH, java.awt.Image.SCALE_SMOOTH);
		screenShotThumbnail = new BufferedImage(targetW, targetH, BufferedImage.TYPE_INT_RGB);
		screenShotThumbnail.getGraphics().drawImage(image, 0, 0, null);
		//refresh the bookmarks dialog so the new thumbnail shows
		BookmarksDialog.refreshBookmarksDialog();
	}
	
	
	public GLTexture getAnnotationTexture() 
	{
		return annotationTexture;
	}
	
	public void setThumbnail(BufferedImage thumbnail)
	{
		screenShotThumbnail = thumbnail;
	}
	
	public void setName(String newName)
	{
		if (newName != null) name = newName;
	}
    
	public String getName()
	{
		return name;
	}
	
	Color annoColor = new Color(255,255,204);
	
	public void setAnnotation(String newAnnotation)
	{
		boolean changed = false;
		// Changed when exactly one side is null, or both are set and differ.
		if ((newAnnotation == null && annotation != null) || (newAnnotation != null && annotation==null) || (newAnnotation != null && annotation != null && !newAnnotation.equals(annotation))){
			changed = true;
		}
		// A null argument keeps the old text but still marks the texture stale and triggers the
		// shared refresh.
		if (newAnnotation != null) annotation = newAnnotation;
		annoTextureUpdated = false;
		doAnnoRefresh = true;
		if (changed) {
			Ice3d.ice3dClient.persistedItemStateChanged();
		}
	}
	
	public void updateAnnotationTexture(GL gl) {
		int len = annotation.length();
		// Nothing to do for empty text without a texture; empty text frees an existing texture,
		// and non-empty text is rendered into a 1024x128 image that fills a new or reused texture.
		if (!((len == 0) & (annotationTexture==null))) 	{
			if (len == 0 && annotationTexture != null) {
				annotationTexture.freeResources(gl);
				annotationTexture = null;
			} else if (len > 0) {
				int fontsize = getFontsize(len);
				BufferedImage annotationTextureImage = UiHelper.text2Image(annoTextImageW, annoTextImageH,
						annotation, fontsize,
						annoColor, true);
					boolean newTexture = false;
					if (annotationTexture == null) {
						annotationTexture = new GLTexture(annotationTextureImage,false);
						newTexture = true;
					} else {
						annotationTexture.setImage(annotationTextureImage);
					}
					annotationTexture.updateTextureWithImage(gl);
					// The HUD is told only about a newly created texture object for the bookmark
					// currently shown; a reused texture is updated in place.
					if (newTexture && Camera.getCurrentBookmarkSpy() == this) {
						IvHud.getAvailableInstance().showThisAnnotationTexture(annotationTexture);
					}
			}
		}
		// Set even when no texture work was needed, so the bookmark no longer counts as stale.
		annoTextureUpdated = true;
	}
	
	// longer annotations get a smaller font
	private int getFontsize(int length) {
		// Bounds are exclusive: 100 characters keep 34, 150 give 30, 250 give 24, 300 give 23.
		int fontsize = 34;
		if (length > 280) {
			fontsize = 23;
		} else if (length > 220) {
			fontsize = 24;
		} else if (length > 180) {
			fontsize = 25;
		} else if (length > 100) {
			fontsize = 30;
		}
		return fontsize;
	}
	
	public String getAnnotation()
	{
		return annotation;
	}

	public void setOrigin(float[] orig)
	{
		origin = orig.clone();
	}
	
	public void setTarget(float[] tar)
	{
		target = tar.clone();
	}
	
	public void setUpv(float[] upv)
	{
		this.upv = upv.clone();
	}
	
	public void setFov(float fov)
	{
		fov_horz_angle = fov;
	}
	
	/**
	 * Returns the internal array, so a caller writing into it moves the bookmark.
	 */
	public float[] getOrigin()
	{
		return origin;
	}
	
	public float[] getTarget()
	{
		return target;
	}
	
	public float[] getUp()
	{
		return upv;
	}
	
	public float getFov()
	{
		return fov_horz_angle;
	}
	
	@Override
	public void setWaitTime(float w) {
		// Negative wait times are clamped to zero.
		if(w<0f) w = 0f;
		localWaitTime = w;
		return;
	}
	
	@Override
	public float getWaitTime() {
		return localWaitTime;
	}
	
	@Override
	public void setUseWaitTime(boolean use) {
		useLocalWaitTime = use;
	}
	
	@Override
	public boolean getUseWaitTime() {
		return useLocalWaitTime;
	}
	
	public void setSaveInProposal(boolean save) {
		saveInProposal = save;
	}
	
	public boolean getSaveInProposal() {
		return saveInProposal;
	}

	@Override
	public void setFlyToTime(float f) {
		// Example: 0.05 becomes 0.1, 0 stays 0 and -1 becomes 0.
		if(f<0.1f && f>0) {
			f= 0.1f;
		}
		else if(f<0f) {
			f=0f;
		}
		localFlyToTime = f;
		return;
	}
	
	@Override
	public float getFlyToTime() {
		return localFlyToTime;
	}
	
	@Override
	public void setUseFlyToTime(boolean use) {
		useLocalFlyToTime = use;
	}
	
	@Override
	public boolean getUseFlyToTime() {
		return useLocalFlyToTime;
	}
	
	public BufferedImage getThumbnail() {
		// The blank 128x128 image is stored, so later calls return the same object until a
		// thumbnail replaces it.
		if (screenShotThumbnail == null) {
			screenShotThumbnail = new BufferedImage(TARGET_DIMENSION,TARGET_DIMENSION,BufferedImage.TYPE_INT_RGB);
		}
		return screenShotThumbnail;
	}
	
	public void freeMemory() {
		// The id is set to -1 before being handed to the renderer to free, so a second call, such
		// as from finalize, does nothing.
		if (annotationTexture !=null && annotationTexture.getTextureId()[0] != -1) {
			int texId = annotationTexture.getTextureId()[0];
			annotationTexture.getTextureId()[0] = -1;
			Ice3d.ice3dClient.rendererFreeTextureId(texId);
		} 
	}
	
	@Override
	public void finalize() {
		freeMemory();
	}
	/**
	 * Name, vectors and field of view are compared within 0.001; wait and fly-to values count only
	 * when their flags are on, and annotation, depth-of-field settings, saveInProposal and
	 * filename are ignored.
	 */
	public boolean isIdenticalTo(BookmarkScene otherBookmark) {
		if (!name.equals(otherBookmark.name)) return false;
		if (!MathUtilities.isSamePoint(origin, otherBookmark.origin, 0.001f)) return false;
		if (!MathUtilities.isSamePoint(target, otherBookmark.target, 0.001f)) return false;
		if (!MathUtilities.isSamePoint(upv, otherBookmark.upv, 0.001f)) return false;
		if (!MathUtilities.isSameFloat(fov_horz_angle, otherBookmark.fov_horz_angle, 0.001f)) return false;
		if (useLocalWaitTime != otherBookmark.useLocalWaitTime) return false;
		if (useLocalWaitTime && !MathUtilities.isSameFloat(localWaitTime, otherBookmark.localWaitTime, 0.001f)) return false;
		if (useLocalFlyToTime != otherBookmark.useLocalFlyToTime) return false;
		if (useLocalFlyToTime && !MathUtilities.isSameFloat(localFlyToTime, otherBookmark.localFlyToTime, 0.001f)) return false;
		// the screenshot thumbnail is not compared
		return true;
	}
}
