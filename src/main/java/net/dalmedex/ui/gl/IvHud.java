/*
 * Draws and drives the overlay on the 3D view: a playback bar (back, play/pause, forward, stop,
 * track bar, mute), depth-of-field and field-of-view controls, a branding logo and a bookmark
 * annotation. Widgets are built lazily on the first draw call on the GL thread. They are laid out
 * through chained DimensionBounds and kept sized by a StretchableManager, and dragging is routed
 * through a DraggableManager and the static handleDragging. Button and slider actions forward to
 * the client held in Ice3d.ice3dClient and, when a bookmark is current, flag its state as changed.
 * Static fields hold the last constructed instance, the cached hud size and the drag state, so
 * every instance shares them, and queued GL actions run at the end of each draw.
 */
package net.dalmedex.ui.gl;

import com.sun.opengl.util.GLUT;
import com.sun.opengl.util.texture.Texture;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.media.opengl.GL;

import net.dalmedex.audio.MutableAudio;
import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.icescenegraph.cameras.video.VidConstants;
import net.dalmedex.images.GLTexture;
import net.dalmedex.ui.UiHelper;
import net.dalmedex.ui.gl.event.GLUIAction;
import net.dalmedex.ui.gl.manager.DimensionBounds;
import net.dalmedex.ui.gl.manager.DraggableManager;
import net.dalmedex.ui.gl.manager.StretchableManager;
import net.dalmedex.ui.gl.manager.TrackBarController;
import net.dalmedex.utils.TextureLoadUtils;

import org.apache.log4j.Logger;

/**
 * Implements IvHudRefreshListener itself; its hudRefreshState recomputes the animating state from
 * the children and forwards it to an optional outer listener.
 */
public class IvHud extends UIFloatingHud implements IvHudRefreshListener {

    private static Logger logger = Logger.getLogger(IvHud.class);

    /**
     * Current size, given by the constructor or by resize; it is passed to the StretchableManager
     * at the end of init.
     */
    private int width;
    private int height;
    /**
     * Size at construction; the StretchableManager is created with it in init, while later sizes
     * arrive through resize.
     */
    private int origWidth;
    private int origHeight;
    
    /**
     * Cache flag for getWidth: while true, the next call asks the client for the width and then
     * clears the flag. Only updateDimensions sets it back, so the value stays fixed until a
     * resize.
     */
    private static boolean calcWidthThisFrame = true;
    private static int storedWidth = 1008; // starting value, if none retrieved
    
    /**
     * Same caching for getHeight, reset together with the width flag by updateDimensions.
     */
    private static boolean calcHeightThisFrame = true;
    private static int storedHeight = 622; // starting value, if none retrieved
    
    public UIView mediaBar;
    public UIView logo;
    /**
     * Holds the bounds of the playback-bar pieces, not the views, so drawDVDControls can have
     * calculateStretchWidth spread them across the bar each frame.
     */
    public UICollection dvdCollection = new UICollection();

    public UIButton playbtn, pausebtn, stopbtn, fwdbtn, backbtn;

    public UIView trackbarbkg;
    public UIView trackbar;

    public UIView doffocusplanebkg;
    public UISlider dofFocusPlaneSlider;

    public UIView dofdepthbkg;
    public UISlider dofShallowDeepSlider;
    
    public UIButton doftogglebtn;

    public UIView fovbkg;
    public UIHemiSlider fovhemislider;
    public UIButton fovdefaultbtn;
    public UITextBox fovangletext;
    public UITextBox currentBookmarktext;

    public TrackBarController tbc;
    
    public UIButton mutebtn;
    private GLTexture muted, unmuted;

    /**
     * Views whose opacity animation is switched off when the hud is hidden, and whose animating
     * state hudRefreshState polls.
     */
    private ArrayList<UIView> animatingChildren = new ArrayList<UIView>();

    private StretchableManager stretchman;
    private DraggableManager dragman;

    /**
     * visible turns true in show and back to false only once the fade-out started by hide has
     * brought the media bar opacity to 0.05 or less.
     */
    boolean visible = false;
    boolean fadeOut = false;

    private MutableAudio player = null;

    private boolean initialized = false;

    public UITextBox annotationText;
    private boolean showAnnotation = false;
    public boolean annotationAtTop = true;
    /**
     * Y positions applied to the annotation box in drawAnnotation before its 1/800 by 1/600
     * scaling; the bottom value is -(480-40) = -440, which is 40 units closer to the centre than
     * -480.
     */
    private float annoTopY = 480;
    private float annoBottomYwithBar = -(480-40);
    
    GLTexture dof_on;
    GLTexture dof_off;

    private IvHudRefreshListener refreshListener;
    /**
     * Set to the most recently constructed instance; the static refreshDOFUI methods act on it.
     */
    private static IvHud availableInstance = null;
    
    public static IvHud getAvailableInstance(){
        return availableInstance;
    }

    /**
     * A hud bar to control playback of the bookmark animations, or any
     * animation set to the launcher camera.
     *
     * @param width
     * @param height
     * @param refreshListener
     */
    public IvHud(int width, int height, MutableAudio soundplayer, IvHudRefreshListener refreshListener) {

        // A null player is allowed; the mute button then does nothing when clicked.
        this.player = soundplayer;

        origWidth = width;
        origHeight = height;

        this.width = width;
        this.height = height;

        this.refreshListener = refreshListener;
        // Each new instance replaces the previous one as the instance returned by
        // getAvailableInstance.
        availableInstance = this;
    }

    public IvHud(int width, int height, MutableAudio soundplayer) {
        this(width, height, soundplayer, null);
    }

    /**
     * Needs renderContext, so must be run in GL Thread.
     */
    private void init() {

        // init is called from every draw, so this flag makes every call after the first return at
        // once; the widgets exist only after the first draw.
        if (this.initialized == true) {
            return;
        }
        this.initialized = true;

        // Created with the original size; the current size, which resize may have changed before
        // init, is applied by the resize call at the end of init.
        this.stretchman = new StretchableManager(this.origWidth, this.origHeight);
        this.dragman = new DraggableManager();

        BufferedImage play = UiHelper.loadImage("resources/images/mediabar/play.png");
        BufferedImage playclk = UiHelper.loadImage("resources/images/mediabar/play_p.png");
        BufferedImage stop = UiHelper.loadImage("resources/images/mediabar/stop.png");
        BufferedImage stopclk = UiHelper.loadImage("resources/images/mediabar/stop_p.png");
        BufferedImage pause = UiHelper.loadImage("resources/images/mediabar/paused.png");
        BufferedImage pauseclk = UiHelper.loadImage("resources/images/mediabar/paused_p.png");
        BufferedImage mediaBarBkg = UiHelper.loadImage("resources/images/mediabar/bkg.png");
        BufferedImage back = UiHelper.loadImage("resources/images/mediabar/backwd.png");
        BufferedImage back_p = UiHelper.loadImage("resources/images/mediabar/backwd_p.png");
        BufferedImage fwd = UiHelper.loadImage("resources/images/mediabar/fwd.png");
        BufferedImage fwd_p = UiHelper.loadImage("resources/images/mediabar/fwd_p.png");
        BufferedImage guage = UiHelper.loadImage("resources/images/mediabar/guage.png");
        BufferedImage guage_bkg = UiHelper.loadImage("resources/images/mediabar/guage_bkg.png");
        BufferedImage logoTexture = UiHelper.loadImage("resources/images/icevision_logo_408x150.png", true);
        BufferedImage mutedImage = UiHelper.loadImage("resources/images/mediabar/muted.png");
        // Both mute textures are kept as fields so the mute action can swap between them after
        // init.
        this.muted = new GLTexture(mutedImage);
        BufferedImage unmutedImage = UiHelper.loadImage("resources/images/mediabar/unmuted.png");
        this.unmuted = new GLTexture(unmutedImage);
        BufferedImage dof_focus_bkg = UiHelper.loadImage("resources/images/doffov/dof_focus_bkg.png", true);
        BufferedImage dof_focus_pointer = UiHelper.loadImage("resources/images/doffov/dof_focus_pointer.png", true);
        BufferedImage dof_depth_bkg = UiHelper.loadImage("resources/images/doffov/dof_depth_bkg.png", true);
        BufferedImage dof_depth_pointer = UiHelper.loadImage("resources/images/doffov/dof_depth_pointer.png", true);
        BufferedImage fovhemiTexture = UiHelper.loadImage("resources/images/icevision_logo.png", true);
        BufferedImage fovdefaulttex = UiHelper.loadImage("resources/images/doffov/fov_default_btn.png", true);
        BufferedImage fovdefaulttex_clicked = UiHelper.loadImage("resources/images/doffov/fov_default_btn_p.png", true);
        BufferedImage fovbkgtex = UiHelper.loadImage("resources/images/doffov/fov_bkg.png", true);
        
        BufferedImage dof_on_image = UiHelper.loadImage("resources/images/doffov/dof_on.png", true);
        // dof_on and dof_off are the textures swapped in by the toggle action and by
        // updateUIAccordingToOptions; the button itself starts from the on image.
        dof_on = new GLTexture(dof_on_image, false);

        BufferedImage dof_off_image = UiHelper.loadImage("resources/images/doffov/dof_off.png", true);
        dof_off = new GLTexture(dof_off_image, false);

        // dvd controls
        {
            DimensionBounds bounds;
            // The back button has no left sibling, so it starts the chain. Each following bounds
            // names the previous widget's bounds as its left sibling, so the widgets must be
            // created in this order.
            bounds = setupBounds(0f, true, 0.03f, 0f, false, 0.0f, true, 1f, null, null, 30f, true, 0.05f, 0f, false, 0f);
            backbtn = new UIButton(bounds, 0, back, back_p, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(backbtn);

            bounds = setupBounds(0f, true, 0.01f, 0f, false, 0.0f, true, 1f, null, backbtn.getBounds(), 30f, true, 0.05f, 0f, false, 0f);
            playbtn = new UIButton(bounds, 0, play, playclk, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(playbtn);

            // Pause reuses the play button's bounds object, so both occupy the same slot. Pause is
            // hidden at the end of init, and the updateTo...State methods swap the two.
            pausebtn = new UIButton(bounds, 0, pause, pauseclk, this, true);
            animatingChildren.add(pausebtn);

            bounds = setupBounds(0f, true, 0.01f, 0f, false, 0.0f, true, 1f, null, playbtn.getBounds(), 30f, true, 0.05f, 0f, false, 0f);
            fwdbtn = new UIButton(bounds, 0, fwd, fwd_p, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(fwdbtn);

            bounds = setupBounds(0f, true, 0.01f, 0f, false, 0.0f, true, 1f, null, fwdbtn.getBounds(), 30f, true, 0.05f, 0f, false, 0f);
            stopbtn = new UIButton(bounds, 0, stop, stopclk, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(stopbtn);

            // The filled part of the track bar; its bounds are flagged for manual width and,
            // unlike the background's, are not added to dvdCollection. The TrackBarController
            // built at the end of init receives this view and the background's bounds.
            bounds = setupBounds(0f, true, 0.03f, 13f, true, 0.02f, false, 1f, null, stopbtn.getBounds(), 6f, true, 0.01f, 1f, false, 0f);
            bounds.setManualWidth(true);
            trackbar = new UIView(bounds, 0, guage, this, true);
            animatingChildren.add(trackbar);

            bounds = setupBounds(0f, true, 0.03f, 13f, true, 0.02f, false, 1f, null, stopbtn.getBounds(), 6f, true, 0.01f, 100f, false, 0f);
            trackbarbkg = new UIView(bounds, 0, guage_bkg, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(trackbarbkg);

            bounds = setupBounds(0f, true, 0.03f, 0f, false, 0.0f, true, 1f, null, trackbarbkg.getBounds(), 30f, true, 0.05f, 0f, false, 0f);
            // Starts with the unmuted image whatever the player's current state; the textures are
            // swapped only when the button is clicked.
            mutebtn = new UIButton(bounds, 0, unmutedImage, unmutedImage, this, true);
            dvdCollection.addChild(bounds);
            animatingChildren.add(mutebtn);

            // Spacer after the mute button; it has no view of its own.
            bounds = setupBounds(0f, false, 0f, 0f, false, 0.0f, true, 1f, null, mutebtn.getBounds(), 30f, true, 0.05f, 0f, false, 0f);
            dvdCollection.addChild(bounds);

            // The bar background has neither parent nor sibling and takes a width percentage of 1;
            // its bounds are not in dvdCollection.
            bounds = setupBounds(0f, false, 0f, 0f, false, 0.0f, false, 1f, null, null, 30f, true, 0.05f, 0f, true, 1f);
            mediaBar = new UIView(bounds, 0, mediaBarBkg, this, true);
            animatingChildren.add(mediaBar);
        }

        // branding
        {
            // Positioned from the right edge through setXFromRight; drawBranding draws it only
            // while video recorder mode and branding are both on.
            DimensionBounds bounds = setupBounds(0f, false, 115f, 32f, true, 0.055f, true, 2.666666667f, null, null, 41.2f, false, 0.0f, 0f, false, 0.0f);
            bounds.setXFromRight(true);
            logo = new UIView(bounds, 0.5f, logoTexture, this, true);
        }

        // dof controls
        {
            DimensionBounds bounds;
            bounds = setupBounds(10f, true, 0.01f, 90f, true, 0.13f, true, 41f / 512f, null, null, 512f, true, 0.80f, 41f, true, 0.06f);
            doffocusplanebkg = new UIView(bounds, 1, dof_focus_bkg, this, false);
            doffocusplanebkg.setStartMiddle(false);

            // The focus slider's bounds are parented to its background's bounds; the other DOF/FOV
            // widgets below that pass a parent are placed the same way.
            bounds = setupBounds(14f, true, 0.3415f, 0f, true, 0.0391f, true, 1f, doffocusplanebkg.getBounds(), null, 13f, true, 0.025390625f, 13f, false, 0f);
            dofFocusPlaneSlider = new UISlider(bounds, 1, dof_focus_pointer, dof_focus_pointer, this, false);
            // Vertical slider whose value runs from 0 to 1200; the drag action sends this value to
            // the DOF effect as the focal distance.
            dofFocusPlaneSlider.setupSlider(UISliderType.VERTICAL, 0.037109375f, 0.943f, 0f, 1200f);

            bounds = setupBounds(10f, true, 0.01f, 40f, true, 0.06f, true, 6.425f, null, null, 40f, true, 0.06f, 257f, false, 0f);
            dofdepthbkg = new UIView(bounds, 1, dof_depth_bkg, this, false);
            dofdepthbkg.setStartMiddle(false);

            bounds = setupBounds(24f, true, 0.09338521f, 6f, true, 0.15f, true, 1.4666667f, dofdepthbkg.getBounds(), null, 240f / 16f, true, 0.375f, 352f / 16f, false, 0f);
            doftogglebtn = new UIButton(bounds, 1, dof_on_image, dof_on_image, this, false);

            bounds = setupBounds(70f, true, 0.27237353f, 14f, true, 0.35f, true, 1f, dofdepthbkg.getBounds(), null, 208f / 16f, true, 0.325f, 208f / 16f, false, 0f);
            dofShallowDeepSlider = new UISlider(bounds, 1, dof_depth_pointer, dof_depth_pointer, this, false);
            // Horizontal slider over 0 to 1, used for the shallow/deep factor.
            dofShallowDeepSlider.setupSlider(UISliderType.HORIZONTAL, 0.27237353f, 0.96498054f, 0f, 1f);

            // fov controls
            bounds = setupBounds(10f, false, 10f, 40f, true, 0.06f, true, 4.2f, null, dofdepthbkg.getBounds(), 40f, true, 0.06f, 168f, false, 0f);
            fovbkg = new UIView(bounds, 1, fovbkgtex, this, false);
            fovbkg.setStartMiddle(false);

            bounds = setupBounds(14f, true, 25f/420f, 5f, true, 0.125f, true, 4f/1.8f, fovbkg.getBounds(), null, 18f, true, 0.45f, 40f, false, 0f);
            fovdefaultbtn = new UIButton(bounds, 1, fovdefaulttex, fovdefaulttex_clicked, this, false);
            
            bounds = setupBounds(74f, true, 0.44047618f, 4f, true, 0.1f, true, 1f, fovbkg.getBounds(), null, 50f, true, 1.5f, 50f, false, 0f);
            // The hemi slider starts at 60, matching the "60" text below, until
            // updateFovUIControls reads the client's FOV.
            fovhemislider = new UIHemiSlider(bounds, 1, fovhemiTexture, 60f, this, true);

            bounds = setupBounds(114f, true, 38f / 56f, -1f, true, -0.025f, true, 50f / 20f, fovbkg.getBounds(), null, 20f, true, 0.5f, 50f/1f, false, 0f);
            fovangletext = new UITextBox(bounds, 1, "60", Color.WHITE, false);
            fovangletext.setStartmiddle(false);
            fovangletext.setTextImageDimensions(64, 32);
            
            // Called here, after both the hemi slider and the angle text exist, so both pick up
            // the client's current FOV.
            updateFovUIControls();

            bounds = setupBounds(-15f, false, -15f, 20f, true, 0.022f, true, 2.5f, null, fovbkg.getBounds(), 60f, true, 0.096463025f, 150f, false, 0f);
            currentBookmarktext = new UITextBox(bounds, 1, "", Color.WHITE, true);
            currentBookmarktext.setStartmiddle(false);
            currentBookmarktext.setTextImageDimensions(128, 64);
        }

        this.animatingChildren.add(mediaBar);

        mediaBar.setStartMiddle(false);
        
        trackbar.setStartMiddle(false);
        trackbarbkg.setStartMiddle(false);

        // Starts in the stopped state: play shown, pause hidden.
        pausebtn.setHidden(true);

        // Built with fixed coordinates rather than DimensionBounds and not given to the
        // StretchableManager; drawAnnotation sets its Y each time it draws.
        this.annotationText = new UITextBox(0, 480, 1433.6f, 179.2f, 1, "Hello EVERYONE.", Color.white, true);
        annotationText.setUseMipMap(false);
        annotationText.setTextImageDimensions(BookmarkScene.annoTextImageW, BookmarkScene.annoTextImageH); // see public static int annoTextImageW, annoTextImageH... for best results
        annotationText.setStartMiddle(true);

        // Play passes the current animation to the client; the other buttons act on whatever
        // playback is in progress.
        this.playbtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.actionPlayBookmarks(getCurrentAnimation());
            }
        };
        this.pausebtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.actionPausePlayBookmarks();
            }
        };
        this.stopbtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.actionStopPlayBookmarks();
            }
        };
        this.fwdbtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.actionForwardSkipDuringPlay();
            }
        };
        this.backbtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.actionBackSkipDuringPlay();
            }
        };
        // Copied into a final local so the anonymous action can read it.
        final MutableAudio finalPlayer = this.player;
        mutebtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                // The branch picks the texture that shows the new state: a muted player is unmuted
                // and shown as unmuted, any other player is muted and shown as muted.
                if (finalPlayer != null && finalPlayer.isMute()) {
                    mutebtn.setExistingTexture(unmuted);
                    mutebtn.setExistingTexPressed(unmuted);
                    finalPlayer.unMute();
                } else if (finalPlayer != null) {
                    mutebtn.setExistingTexture(muted);
                    mutebtn.setExistingTexPressed(muted);
                    if (finalPlayer != null) {
                        finalPlayer.mute();
                    }
                }
            }
        };

        // Dragging writes the slider value straight into the renderer's DOF effect. As in each
        // action below, the change is marked for persistence only when a current bookmark exists.
        this.dofFocusPlaneSlider.draggedAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.rendererGetDOFEffect().setFocalDistance(dofFocusPlaneSlider.getValue());
                if (Camera.getCurrentBookmarkSpy() != null) {
                    Ice3d.ice3dClient.persistedItemStateChanged();
                }
            }
        };
        this.dofShallowDeepSlider.draggedAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.rendererGetDOFEffect().setShallowDeepFactor(dofShallowDeepSlider.getValue());
                
                if (Camera.getCurrentBookmarkSpy() != null) {
                    Ice3d.ice3dClient.persistedItemStateChanged();
                }
            }
        };
        this.fovhemislider.draggedAction = new GLUIAction() {
            @Override
            public void doAction() {
                Ice3d.ice3dClient.updateFOV(fovhemislider.getAngle());
                // Rounds to the nearest whole degree for display: 59.6 + 0.5 = 60.1 truncates to
                // 60, and 59.4 + 0.5 = 59.9 truncates to 59.
                fovangletext.setMessage(String.valueOf((int)(fovhemislider.getAngle() + 0.5f)));
                
                if (Camera.getCurrentBookmarkSpy() != null) {
                    Ice3d.ice3dClient.persistedItemStateChanged();
                }
            }
        };
        this.fovdefaultbtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                // Resets the client's FOV first, then reads it back into the hemi slider and the
                // text so the controls match.
                Ice3d.ice3dClient.updateFOVwithDefault();
                
                IvHud.this.updateFovUIControls();
                
                if (Camera.getCurrentBookmarkSpy() != null) {
                    Ice3d.ice3dClient.persistedItemStateChanged();
                }
            }
        };
        this.doftogglebtn.clickReleaseAction = new GLUIAction() {
            @Override
            public void doAction() {
                
                // Reads the current state and writes its negation, so each click flips it; the
                // texture shown is chosen from the new state.
                boolean enabled = Ice3d.ice3dClient.rendererGetDOFEffect().isEnabled();
                Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(!enabled);
                
                logger.info("DOF activate button toggled : new state : " + !enabled);
                
                if (!enabled) {
                    doftogglebtn.setExistingTexture(dof_on);
                } else {
                    doftogglebtn.setExistingTexture(dof_off);
                }
                
                if (Camera.getCurrentBookmarkSpy() != null) {
                    Ice3d.ice3dClient.persistedItemStateChanged();
                }
            }
        };
        
        // Only these interactive widgets are passed to add; the text boxes and background views
        // are drawn directly but never added.
        add(playbtn);
        add(pausebtn);
        add(stopbtn);
        add(backbtn);
        add(fwdbtn);
        add(mutebtn);
        add(dofFocusPlaneSlider);
        add(dofShallowDeepSlider);
        add(fovhemislider);
        add(fovdefaultbtn);
        add(doftogglebtn);

        // The StretchableManager rescales these views on resize; the DOF/FOV backgrounds, the
        // angle text, the logo and the annotation are not in this list.
        this.stretchman.add(playbtn);
        this.stretchman.add(pausebtn);
        this.stretchman.add(stopbtn);
        this.stretchman.add(mediaBar);
        this.stretchman.add(backbtn);
        this.stretchman.add(fwdbtn);
        this.stretchman.add(trackbar);
        this.stretchman.add(trackbarbkg);
        this.stretchman.add(mutebtn);
        this.stretchman.add(dofFocusPlaneSlider);
        this.stretchman.add(dofShallowDeepSlider);
        this.stretchman.add(doftogglebtn);
        this.stretchman.add(fovhemislider);
        this.stretchman.add(fovdefaultbtn);
        this.stretchman.add(currentBookmarktext);
        
        // Only the three sliders take part in drag handling through dragman, which checkHover
        // feeds with mouse movement.
        this.dragman.add(dofFocusPlaneSlider);
        this.dragman.add(fovhemislider);
        this.dragman.add(dofShallowDeepSlider);
        
        // Drives the track bar from the bookmarks that draw passes to process each frame.
        this.tbc = new TrackBarController(trackbar, 1, 700f, trackbarbkg.getBounds());
        
        // The camera controls stay disabled until showDOFUI enables them.
        this.disableCameraClickables();

        // Applies the size current at this point, which differs from the original size if resize
        // ran before the first draw.
        this.stretchman.resize(this.width, this.height);
    }

    /**
     * Builds a DimensionBounds from position, aspect, parent and left-sibling links, and height
     * and width rules. x, y and lockAspect go to the constructor, and every other argument goes to
     * its own setter.
     */
    private DimensionBounds setupBounds(float minX, boolean useXPercent, float x, float minY, boolean useYPercent, float y, boolean lockAspect, float aspectRatio,
            DimensionBounds parent, DimensionBounds leftSibling, float minHeightPixels, boolean useHeightPercent, float heightPercent, float minWidthPixels,
            boolean useWidthPercent, float widthPercent) {
        DimensionBounds bounds;
        bounds = new DimensionBounds(x, y, lockAspect);
        bounds.setParent(parent);
        bounds.setLeftSibling(leftSibling);

        bounds.setHeights(minHeightPixels, useHeightPercent, heightPercent);
        bounds.setWidths(minWidthPixels, useWidthPercent, widthPercent);

        bounds.setAspect(aspectRatio);

        bounds.setUseXPercent(useXPercent);
        bounds.setUseYPercent(useYPercent);
        bounds.setMinY(minY);
        bounds.setMinX(minX);
        return bounds;
    }

    /**
     * The null checks let this run before or during init, when either control may not exist yet;
     * the same rounding as the drag action turns the FOV into whole degrees.
     */
    public void updateFovUIControls(){
        if(fovhemislider != null) {
            fovhemislider.setAngle(Ice3d.ice3dClient.getFov());
        }
        
        if(fovangletext != null) {
            fovangletext.setMessage(String.valueOf((int)(Ice3d.ice3dClient.getFov() + 0.5f)));
        }
    }
    
    /**
     * annotationText is created in init, so this needs the first draw to have happened;
     * drawAnnotation keeps showing the texture until hideAnnotation is called.
     */
    public void showThisAnnotationTexture(GLTexture annoTex) {
        this.annotationText.setExistingTexture(annoTex);
        this.showAnnotation = true;
    }

    public void hideAnnotation() {
        this.showAnnotation = false;
    }

    public boolean isShowingAnnotation() {
        return this.showAnnotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        visible = true;
        fadeOut = false;
    }

    /**
     * Only starts the fade; visible stays true until drawDVDControls sees the media bar opacity at
     * 0.05 or below.
     */
    public void hide() {
        fadeOut = true;
    }

    public void setAnnotationAtTop() {
        this.annotationAtTop = true;
    }

    public void setAnnotationAtBottom() {
        this.annotationAtTop = false;
    }

    public boolean isAnnotationAtTop() {
        return this.annotationAtTop;
    }

    private Texture loadTexture(String path, Boolean useMipMap) {
        return TextureLoadUtils.loadTexture(path, useMipMap);
    }

    /**
     * Applies the same target opacity and step to every playback-bar view; the DOF/FOV controls
     * and the logo are not faded.
     */
    public void animateOpacityTo(float destopacity, float by) {
        playbtn.animateOpacityTo(destopacity, by);
        pausebtn.animateOpacityTo(destopacity, by);
        stopbtn.animateOpacityTo(destopacity, by);
        backbtn.animateOpacityTo(destopacity, by);
        mutebtn.animateOpacityTo(destopacity, by);
        fwdbtn.animateOpacityTo(destopacity, by);
        
        trackbar.animateOpacityTo(destopacity, by);
        trackbarbkg.animateOpacityTo(destopacity, by);
        mediaBar.animateOpacityTo(destopacity, by);
    }

    public void updateBookMarkAnnotationTextures(GL gl) {
        // Runs only when the client has animations and BookmarkScene reports that a refresh is
        // due. beganAnnoRefresh is called before the loop, and then only bookmarks whose
        // annotation texture is not yet updated are rebuilt with the given GL.
        if (Ice3d.ice3dClient.getAnimations() != null && BookmarkScene.shouldDoAnnoRefresh()) {
            BookmarkScene.beganAnnoRefresh();
            for (Animation animation : Ice3d.ice3dClient.getAnimations()) {
                for (BookmarkScene bk : animation.getBookmarks()) {
                    if (!bk.isAnnoTextureUpdated()) {
                        bk.updateAnnotationTexture(gl);
                    }
                }
            }
        }
    }

    /**
     * Returns whether anything was drawn; it returns false whenever the annotation is hidden.
     */
    public boolean drawAnnotation(GL gl) {
        if (this.showAnnotation) {
            if (this.annotationAtTop) {
                this.annotationText.setY(annoTopY);
            } else {
                this.annotationText.setY(annoBottomYwithBar);
            }
            setGLOrtho(gl, -1, -1); 
            
            gl.glDisable(GL.GL_LIGHTING);
            gl.glEnable(GL.GL_BLEND);
            gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);

            gl.glEnable(GL.GL_TEXTURE_2D);
            gl.glPushMatrix();
            
            // Scales the box's coordinates by 1/800 horizontally and 1/600 vertically, so a Y of
            // 480 becomes 0.8 and the bottom position -440 becomes about -0.733.
            gl.glScalef(1.0f / 800f, 1.0f / 600f, 1f);
            gl.glTranslatef(0, 0, 1f);
            this.annotationText.draw(gl, null);
            
            gl.glPopMatrix();
            gl.glDisable(GL.GL_TEXTURE_2D);

            // Restores the modulate texture mode after drawing and then turns blending off,
            // leaving texturing and blending disabled for the next drawer.
            gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);

            gl.glDisable(GL.GL_BLEND);

            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns the cached width. When the cache flag is set, it takes the HD width in video
     * recorder mode or the canvas width otherwise, stores it and clears the flag. For example,
     * after a resize to a 1280-wide canvas, the next call stores 1280 and later calls return it
     * without asking the client.
     */
    public static int getWidth(){
        
        if(IvHud.calcWidthThisFrame){
            int width;
            if(Ice3d.ice3dClient.isVideoRecorderModeActive()) {
                width = VidConstants.HDWidth;
            } else { 
                width = Ice3d.ice3dClient.get3dCanvasWidth();
            }
            IvHud.calcWidthThisFrame = false;
            IvHud.storedWidth = width;
        }
        return IvHud.storedWidth;
    }

    /**
     * Same caching as getWidth, using the HD height in video recorder mode and the canvas height
     * otherwise.
     */
    public static int getHeight(){
        if(IvHud.calcHeightThisFrame){
            int height;
            if(Ice3d.ice3dClient.isVideoRecorderModeActive()){
                height = VidConstants.HDHeight;
            } else {
                height = Ice3d.ice3dClient.get3dCanvasHeight();
            }
            IvHud.calcHeightThisFrame = false;
            IvHud.storedHeight = height;
        }
        return IvHud.storedHeight;
    }
    
    /**
     * Draw the hud.
     *
     * @param gl
     * @param glut
     */
    public void draw(GL gl, GLUT glut, boolean isVisibleAtThisTime) {
        // Builds the widgets on the first call, which is why draw must run on the GL thread.
        init();


        // Runs every frame even when nothing is drawn, so the current animation must not be null
        // here.
        tbc.process(this.getCurrentAnimation().getBookmarks());
        
        // The hud is skipped only when it is not to be shown now, no video is being recorded,
        // nothing is being dragged and the DOF/FOV panel is closed; any one of these keeps it
        // drawing.
        if( isVisibleAtThisTime == false && !Ice3d.ice3dClient.isVideoRecorderModeActive() && !dragging && !showdofui){
            // Stops the children's opacity animations and may notify the refresh listener.
            this.turnOffAnimatingChildren();
        } else {
            // Sets up 2D drawing at the cached hud size before any widget draws.
            this.set2DMode(gl, getWidth(), getHeight());          
            drawDVDControls( gl, isVisibleAtThisTime);
            
            drawCameraControls(gl);
            
            drawBranding(gl);

            gl.glDisable(GL.GL_BLEND);
        }
        // run the queued GL actions on this thread
        while (!GLInvokeQueue.isEmpty()) {
            // Drains the queue, which any thread may fill, running each action with this frame's
            // GL and GLUT; this happens whether or not the hud was drawn.
            GLInvokeQueue.poll().run(gl, glut);
        }
    }

    private void drawDVDControls( GL gl, boolean isVisibleAtThisTime) {
        // Only publisher or viewer mode has a playback bar; in any other mode nothing here is
        // faded or drawn.
        if (Ice3d.ice3dClient.isIceVisionPublisher() || Ice3d.ice3dClient.isIceVisionViewer()) {

            // Each frame moves the bar's opacity a step toward 0.9 (step 0.05) when shown, or
            // toward 0 (step 0.02) when fading out; the fade continues even on frames when the bar
            // is not drawn.
            if (fadeOut == false) {
                this.animateOpacityTo(0.9f, 0.05f);
            } else {
                this.animateOpacityTo(0.0f, 0.02f);
                if (mediaBar.getOpacity() <= 0.05f) {
                    visible = false;
                }
            }
            
            if (isVisibleAtThisTime == true && !Ice3d.ice3dClient.isVideoRecorderModeActive()) {
            
                // Lays out the collected bounds across the bar before the widgets draw.
                dvdCollection.calculateStretchWidth();
                backbtn.draw(gl, null);
                playbtn.draw(gl, null);
                pausebtn.draw(gl, null);
                fwdbtn.draw(gl, null);
                stopbtn.draw(gl, null);
                trackbar.draw(gl, null);
                trackbarbkg.draw(gl, null);
                mutebtn.draw(gl, null);
                mediaBar.draw(gl, null);
            }
        }
    }

    private void drawCameraControls(GL gl) {
        // Drawn only while showDOFUI is in effect and no video is being recorded.
        if (showdofui && !Ice3d.ice3dClient.isVideoRecorderModeActive()) {
            dofShallowDeepSlider.draw(gl, null);
            dofFocusPlaneSlider.draw(gl, null);
            fovhemislider.draw(gl, null);
            fovdefaultbtn.draw(gl, null);
            fovangletext.draw(gl, null);
            doftogglebtn.draw(gl, null);
            currentBookmarktext.draw(gl, null);
            dofdepthbkg.draw(gl, null);
            doffocusplanebkg.draw(gl, null);
            fovbkg.draw(gl, null);
        }
    }

    private void drawBranding(GL gl) {
        // Alpha testing is turned off every frame, even when the logo is not drawn.
        gl.glDisable(GL.GL_ALPHA_TEST);
        if (Ice3d.ice3dClient.isVideoRecorderModeActive() && Ice3d.ice3dClient.showBrandingInHud()) {
            logo.draw(gl, null);
        }
    }

    /**
     * Actions queued here from any thread are run by draw on the GL thread; the queue is static,
     * so every instance shares it.
     */
    public static ConcurrentLinkedQueue<IGLInvokeAction> GLInvokeQueue = new ConcurrentLinkedQueue<IGLInvokeAction>();
    /**
     * State codes accepted by updateButtonStates; any other value leaves the buttons unchanged.
     */
    public static final int STOP_PLAY = 0;
    public static final int PAUSE_PLAY = 1;
    public static final int PLAY = 2;

    private void turnOffAnimatingChildren() {
        // Notifies the listener only if at least one child actually had an animation to turn off,
        // so repeated hidden frames do not keep signalling.
        boolean changed = false;
        for (UIView control : this.animatingChildren) {
            if (control.turnOffAnimation()) {
                changed = true;
            }
        }

        if (changed == true) {
            this.hudRefreshState(false);
        }
    }

    private Animation getCurrentAnimation() {
        return Ice3d.ice3dClient.getCurrentAnimation();
    }

    public void updateButtonStates(int state) {
        switch (state) {
            case IvHud.STOP_PLAY:
                updateToStopPlayState();
                break;
            case IvHud.PAUSE_PLAY:
                updateToPausePlayState();
                break;
            case IvHud.PLAY:
                updateToPlayState();
                break;
        }
    }

    /**
     * Stopped: play shown and enabled, pause hidden and disabled. Unlike the pause state, this
     * also clears hover on both; the null checks allow calls before init.
     */
    private void updateToStopPlayState() {
        if (this.playbtn != null) {
            this.playbtn.setHovered(false);
            this.playbtn.setHidden(false);
            this.playbtn.setEnabled(true);
        }
        if (this.pausebtn != null) {
            this.pausebtn.setHovered(false);
            this.pausebtn.setHidden(true);
            this.pausebtn.setEnabled(false);
        }
    }

    /**
     * Paused shows the same buttons as stopped but keeps their hover state.
     */
    private void updateToPausePlayState() {
        if (this.playbtn != null) {
            this.playbtn.setHidden(false);
            this.playbtn.setEnabled(true);
        }
        if (this.pausebtn != null) {
            this.pausebtn.setHidden(true);
            this.pausebtn.setEnabled(false);
        }
    }

    /**
     * Playing: pause takes the place of play in the shared slot.
     */
    private void updateToPlayState() {
        if (this.playbtn != null) {
            this.playbtn.setHidden(true);
            this.playbtn.setEnabled(false);
        }
        if (this.pausebtn != null) {
            this.pausebtn.setHidden(false);
            this.pausebtn.setEnabled(true);
        }
    }

    /**
     * Before init the StretchableManager does not exist, so the size is only stored and is applied
     * at the end of init. updateDimensions then makes getWidth and getHeight fetch the new size.
     */
    public void resize(int width, int height) {
        this.width = width;
        this.height = height;

        if (this.stretchman != null) {
            this.stretchman.resize(width, height);
        }

        this.updateDimensions();
    }

    @Override
    public void hudRefreshState(boolean animating) {
        
        if (this.refreshListener != null) {
            boolean isAnimating = false;
            for (UIView child : animatingChildren) {
                isAnimating = child.isAnimating();
                if (isAnimating) {
                    break;
                }
            }

            this.refreshListener.hudRefreshState(isAnimating);
        }
    }

    /**
     * Last mouse position, shared by checkHover and handleDragging; handleDragging stores it in
     * its own transformed coordinates.
     */
    public static float mouseprevx = 0f;
    public static float mouseprevy = 0f;

    @Override
    public boolean checkHover(float mx, float my, int winw, int winh) {
        boolean result = false;
        if (super.checkHover(mx, my, winw, winh)) {

            // Movement is forwarded to dragman only when both x and y differ from the stored
            // position; otherwise neither dragman nor the stored position is updated.
            if (mouseprevx != mx && mouseprevy != my) {
                this.dragman.mouseMoved(mx - mouseprevx, my - mouseprevy, mx, my);
                mouseprevx = mx;
                mouseprevy = my;
            }

            // Returns true whenever the superclass reports a hover, whether or not movement was
            // forwarded.
            result = true;

        }
        
        return result;
    }

    /**
     * Shared drag state, set by setCurrentlyDraggedUI and cleared by releaseCurrentlyDraggedUI;
     * while it is true, draw keeps drawing the hud.
     */
    public static boolean dragging = false;
    
    /**
     * Set only when dragging starts from a non-dragging state, so that handleDragging seeds the
     * previous position and the first delta is zero.
     */
    private static boolean draggingJustChanged = false;

    protected static IDraggable currentlyDraggedUI = null;
    
    public static void setCurrentlyDraggedUI(IDraggable currentlyDraggedUI) { 
        IvHud.currentlyDraggedUI = currentlyDraggedUI;
        if (!IvHud.dragging) {
            IvHud.draggingJustChanged = true;
        }
        IvHud.dragging = true;
    }

    public static void releaseCurrentlyDraggedUI() { 
        IvHud.dragging = false;
        IvHud.currentlyDraggedUI = null;
    }

    /**
     * Reference size that the mouse position is mapped onto for draggables without bounds.
     */
    public static float staticw = 1008;
    public static float statich = 622;
    
    /**
     * Moves the dragged control and returns true only while a drag is in progress with a target
     * set; otherwise it returns false and does nothing.
     */
    public static boolean handleDragging(float mx, float my, float winw, float winh) { 
        if (IvHud.dragging && IvHud.currentlyDraggedUI != null) {

            if (IvHud.currentlyDraggedUI.getBounds() == null) {
                /*
                 * No bounds: scale the mouse position to a 1008x622 reference
                 * size and move the origin to the centre, with Y pointing up.
                 */

                mx = (mx / winw) * staticw;
                // For example, with a 2016x1244 window and the mouse at (1512, 311), this gives x
                // = 756 and y = 155.5; x then becomes 252, and since y is in the upper half it
                // becomes 311 - 155.5 = 155.5.
                my = (my / winh) * statich;

                mx -= staticw / 2f; //left is minus, right is positive
                
                // upper half: positive y
                if (my < statich / 2f) {
                    my = (statich / 2f) - my;

                } // lower half: negative y
                else if (my > statich / 2f) {
                    my = (my - statich / 2f);
                    my *= -1;

                } // right in the middle of screen...
                else {
                    my = 0;
                }

            } else { // otherwise the draggable does have bounds so use those...
                // For example, in a 600-high window a mouse y of 100 from the top becomes 500.
                my = winh - my; // flip the Y axis so 0,0 is at the bottom left, as in 2D OpenGL
            }

            // On the first move of a drag, the previous position is set to the current one, so the
            // first delta passed on is zero instead of a jump from an older position.
            if (IvHud.draggingJustChanged) {
                IvHud.mouseprevx = mx;
                IvHud.mouseprevy = my;
                IvHud.draggingJustChanged = false;
            }

            // The delta is taken in the same coordinate space as the position just computed, and
            // the new position is stored for the next call.
            IvHud.currentlyDraggedUI.processMouseMove(mx - IvHud.mouseprevx, my - IvHud.mouseprevy, mx, my);
            IvHud.mouseprevx = mx;
            IvHud.mouseprevy = my;
            
            return true;
        }
        return false;
        
    }
    
    /**
     * Copies the DOF effect's enabled flag, focal distance and shallow/deep factor, and the
     * client's FOV, into the controls; the null checks allow calls before init.
     */
    private void updateUIAccordingToOptions(){
        
        boolean enabled = Ice3d.ice3dClient.rendererGetDOFEffect().isEnabled();
        
        if(enabled){
            if(doftogglebtn != null){
                doftogglebtn.setExistingTexture(dof_on);
            }
        } else {
            if(doftogglebtn != null){
                doftogglebtn.setExistingTexture(dof_off);
            }
        }
        if(dofFocusPlaneSlider != null){
            dofFocusPlaneSlider.setValue(Ice3d.ice3dClient.rendererGetDOFEffect().getFocalDistance());
        }
        if(dofShallowDeepSlider != null){
            dofShallowDeepSlider.setValue( Ice3d.ice3dClient.rendererGetDOFEffect().getShallowDeepFactor());
        }
        
        this.updateFovUIControls();
    }
    
    /**
     * True while the DOF/FOV panel is open; showDOFUI sets it, hideDOFUI clears it, and while it
     * is true draw keeps drawing the hud.
     */
    private boolean showdofui = false;
    
    public boolean isShowdofui(){
        return showdofui;
    }
    
    /**
     * Settings come from the given bookmark, else the current bookmark, else the renderer's
     * general settings. They are loaded into the DOF effect before the controls are synced, so the
     * controls show the chosen settings.
     */
    public void showDOFUI( BookmarkScene bookmark){
        
        if(bookmark == null){
            bookmark = Camera.getCurrentBookmarkSpy();
        }
        
        if(bookmark == null){
            Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings( Ice3d.ice3dClient.rendererGetGeneralDOFEffectSettings());
            if(currentBookmarktext != null){
                currentBookmarktext.setMessage("General Settings");
            }
        } else {
            Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings( bookmark.getDOFSettings() );
            if(currentBookmarktext != null){
                currentBookmarktext.setMessage("Scene: " + bookmark.getName());
            }
        }
        
        updateUIAccordingToOptions();
        
        // Enables the controls and then sets the flag, so the panel is both drawn and interactive.
        enableCameraClickables();
        
        showdofui = true;
    }
    
    public void enableCameraClickables(){
        if(this.dofFocusPlaneSlider != null){
            this.dofFocusPlaneSlider.setEnabled(true);
        }
        if(this.dofShallowDeepSlider != null){
            this.dofShallowDeepSlider.setEnabled(true);
        }
        if(this.doftogglebtn != null){
            this.doftogglebtn.setEnabled(true);
        }
        if(this.fovdefaultbtn != null){
            this.fovdefaultbtn.setEnabled(true);
        }
        if(this.fovhemislider != null){
            this.fovhemislider.setEnabled(true);
        }
    }    
    
    public void disableCameraClickables(){
        // Only the focus slider is null-checked; the other four controls are created in the same
        // init block after it, so they exist whenever it does.
        if(this.dofFocusPlaneSlider != null){
            this.dofFocusPlaneSlider.setEnabled(false);
            this.dofShallowDeepSlider.setEnabled(false);
            this.doftogglebtn.setEnabled(false);
            
            this.fovdefaultbtn.setEnabled(false);
            this.fovhemislider.setEnabled(false);
        }
    }
    
    /**
     * Disables the controls and clears the flag; settings already applied to the DOF effect are
     * left as they are.
     */
    public void hideDOFUI(){
        
        this.disableCameraClickables();
        
        showdofui = false;
        
    }
    
    public static void refreshDOFUI(){
        refreshDOFUI(null);
    }
    
    /**
     * Makes the next getWidth()/getHeight() calls recalculate the hud size.
     */
    public void updateDimensions(){
        // Called by resize; the flags are static, so this invalidates the cached size for every
        // caller of getWidth and getHeight.
        IvHud.calcWidthThisFrame = true;
        IvHud.calcHeightThisFrame = true;
    }
    
    /**
     * Acts only when an instance exists and its panel is already open, reloading the panel for the
     * given bookmark, where null means the current one; a closed panel stays closed.
     */
    public static void refreshDOFUI(BookmarkScene bookmark){
        if( getAvailableInstance() != null && getAvailableInstance().isShowdofui()){
            getAvailableInstance().showDOFUI( bookmark);
        }
    }
}
