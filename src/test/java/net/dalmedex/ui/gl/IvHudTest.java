package net.dalmedex.ui.gl;

import static net.dalmedex.icescenegraph.SceneFixture.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.media.opengl.GL;
import javax.media.opengl.glu.GLU;

import com.sun.opengl.util.GLUT;

import net.dalmedex.audio.SceneAudioPlayer;
import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.render.effects.dof.DOFEffectSettings;
import net.dalmedex.stubs.gl.StandInGLContext;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;
import net.dalmedex.ui.gl.manager.UIHorizontalLoadingBoxManager;

import org.jagatoo.opengl.enums.TextureMode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xith3d.render.OpenGLStatesCache;

public class IvHudTest {
	static ExampleClient c;
	static GL gl;
	static GLUT glut = new GLUT();
	static IvHud hud;
	static Animation anim;
	/**
	 * A copy of the client's general settings taken at setup and copied back after each test.
	 */
	static DOFEffectSettings general = new DOFEffectSettings();

	@BeforeClass
	public static void setUp() {
		c = client();
		StandInGLContext.makeCurrentOnThisThread();
		gl = GLU.getCurrentGL();
		// Three bookmarks; the track bar test counts 0.5 s of flight and 0.3 s of wait per
		// bookmark.
		anim = anim(3, 0.5f, 0.3f);
		general.copy(c.generalDOFSettings);
		c.hud = hud = new IvHud(800, 600, SceneAudioPlayer.getInstance());
		hud.draw(gl, glut, true);
	}

	@After
	public void tearDown() throws Exception {
		// Stops a play left running so its thread cannot move the camera during the next test.
		if (Animation.isPlayingBookmarks()) c.actionStopPlayBookmarks();
		idle();
		hud.hideDOFUI();
		IvHud.releaseCurrentlyDraggedUI();
		c.fov = 60;
		c.canvasWidth = 800;
		hud.resize(800, 600);
		c.generalDOFSettings.copy(general);
	}

	@AfterClass
	public static void tearDownClass() {
		c.hud = null;
		c.animations.remove(anim);
		c.currentAnimationIndex = 0;
	}

	/**
	 * Fades are checked by counting drawn frames, not by time.
	 */
	static void draw(int frames) {
		for (int i = 0; i < frames; i++) hud.draw(gl, glut, true);
	}

	/** Moves the mouse over the middle of b (window pixels, y down), presses, drags by dx, dy and lets go. */
	static void click(UIButton b, float dx, float dy) {
		// The button's y is counted up from the bottom, so its middle is flipped into window
		// pixels as 600 - y - h / 2; a 30 px high button at y 10 is hit at window y 575.
		float mx = b.getFactoredX() + b.getFactoredWidth() / 2, my = 600 - b.getFactoredY() - b.getFactoredHeight() / 2;
		// Hover must report a hit, or the press would land on nothing.
		assertTrue(hud.checkHover(mx, my, 800, 600));
		hud.checkPressed();
		// Drags first to the press point and then by dx, dy, so the control sees a move of exactly
		// that offset before the release.
		IvHud.handleDragging(mx, my, 800, 600);
		IvHud.handleDragging(mx + dx, my + dy, 800, 600);
		hud.checkReleased();
		IvHud.releaseCurrentlyDraggedUI();
	}

	@Test
	public void drawFadesInAndOutAndFollowsResize() {
		// Thirty frames of fade-in are expected to reach 0.9 opacity, within 0.051.
		hud.show();
		draw(30);
		assertEquals(0.9f, hud.mediaBar.getOpacity(), 0.051f);
		// After 60 hidden frames the HUD reports not visible and the play button is nearly
		// transparent; show makes it visible again at once.
		hud.hide();
		draw(60);
		assertFalse(hud.isVisible());
		assertTrue(hud.playbtn.getOpacity() <= 0.05f);
		hud.show();
		assertTrue(hud.isVisible());
		// The client width and the HUD size change together; after one frame the media bar spans
		// the full 1000 px.
		c.canvasWidth = 1000;
		hud.resize(1000, 600);
		draw(1);
		assertEquals(1000, hud.mediaBar.getFactoredWidth(), 0);
		// the track bar stretches over what six 30 px buttons and 12% of gaps leave
		assertEquals(0.88f * 1000 - 180, hud.trackbarbkg.getFactoredWidth(), 1e-3);
	}

	/** Waits for the camera to be set at bookmark i by a skip. */
	static void at(int i) throws Exception {
		// Besides the index, the fixture reading must equal 100 * (i + 1), 200 for bookmark 1, and
		// the skip state must be over.
		until(() -> BookmarkScene.currentbookmarkindex == i && x() == 100 * (i + 1) && !Camera.inSkipState);
	}

	@Test
	public void mediaButtonsPlayPauseSkipStopAndMute() throws Exception {
		// The middle of the window holds no HUD control, so hover reports no hit.
		assertFalse(hud.checkHover(400, 300, 800, 600));
		home();
		// Play starts the bookmarks and swaps the play button for pause.
		click(hud.playbtn, 0, 0);
		assertTrue(Animation.isPlayingBookmarks());
		assertTrue(hud.playbtn.isHidden());
		until(() -> x() > 5);
		// Pausing is checked only once the camera has left its go-to move.
		click(hud.pausebtn, 0, 0);
		until(() -> !Camera.getIsGoingTo());
		assertTrue(Camera.isPaused());
		assertFalse(hud.playbtn.isHidden());
		Thread.sleep(50); // the play thread reaches its pause loop
		// Each forward skip moves one bookmark on, to 1 and then to 2.
		click(hud.fwdbtn, 0, 0);
		at(1);
		click(hud.fwdbtn, 0, 0);
		at(2);
		click(hud.backbtn, 0, 0); // under 1 s of flight behind: two back
		at(0);
		// Stop brings back the play button and hides pause.
		click(hud.stopbtn, 0, 0);
		idle();
		assertTrue(hud.pausebtn.isHidden());
		assertFalse(hud.playbtn.isHidden());
		// Mute is toggled twice, so the player ends as it began.
		boolean muted = SceneAudioPlayer.getInstance().isMute();
		click(hud.mutebtn, 0, 0);
		assertEquals(!muted, SceneAudioPlayer.getInstance().isMute());
		click(hud.mutebtn, 0, 0);
		assertEquals(muted, SceneAudioPlayer.getInstance().isMute());
	}

	@Test
	public void dofPanelSlidersAndButtons() {
		// The focus depth and the off state are set before the panel opens, so the slider and the
		// toggle start from known values.
		c.generalDOFSettings.setFocusPlaneDepth(600);
		c.generalDOFSettings.setDofEnabled(false);
		// null opens the panel for the general settings.
		hud.showDOFUI(null);
		draw(1);
		assertEquals("General Settings", hud.currentBookmarktext.getMessage());
		assertEquals(600, hud.dofFocusPlaneSlider.getValue(), 1e-3);
		click(hud.dofFocusPlaneSlider, 0, -100); // 100 px up; the knob travels 0.943 * (512 - 13) - 19 px for 1200
		// A pixel is worth 1200 / (0.943 * 499 - 19) = 1200 / 451.6, about 2.66, so 100 px up
		// raises 600 to about 865.7.
		assertEquals(600 + 100 * 1200 / (0.943f * 499 - 19), c.dofEffect.getFocalDistance(), 0.1);
		// A drag far past the end stops at the 1200 maximum; the shallow-deep slider likewise
		// stops at 1.
		click(hud.dofFocusPlaneSlider, 0, -1000);
		assertEquals(1200, c.dofEffect.getFocalDistance(), 1e-3);
		click(hud.dofShallowDeepSlider, 1000, 0);
		assertEquals(1, c.dofEffect.getShallowDeepFactor(), 1e-3);
		// The field-of-view slider dragged down by 10 px goes from 60 to 70; the default button
		// puts both the client and the slider back at 60.
		click(hud.fovhemislider, 0, 10);
		assertEquals(70, c.fov, 1e-3);
		click(hud.fovdefaultbtn, 0, 0);
		assertEquals(60, c.fov, 1e-3);
		assertEquals(60, hud.fovhemislider.getAngle(), 1e-3);
		// The toggle turns on the effect that was set off above.
		click(hud.doftogglebtn, 0, 0);
		assertTrue(c.dofEffect.isEnabled());
		// A refresh with a bookmark shows its name and its own focus depth instead of the general
		// one.
		BookmarkScene b = anim.getBookmarks().get(1);
		b.getDOFSettings().setFocusPlaneDepth(300);
		IvHud.refreshDOFUI(b);
		assertEquals("Scene: " + b.getName(), hud.currentBookmarktext.getMessage());
		assertEquals(300, hud.dofFocusPlaneSlider.getValue(), 1e-3);
		// Once hidden, a refresh with null must not reopen the panel, and the toggle's bottom-left
		// pixel in window coordinates no longer takes hover.
		hud.hideDOFUI();
		IvHud.refreshDOFUI(null);
		assertFalse(hud.isShowdofui());
		UIButton t = hud.doftogglebtn;
		assertFalse(hud.checkHover(t.getFactoredX() + 1, 599 - t.getFactoredY(), 800, 600));
	}

	@Test
	public void trackBarShowsProgressOfThePlay() throws Exception {
		// The play is caught at bookmark 1 in mid flight, between 20% and 80% of the distance,
		// before one frame draws the bar.
		home();
		c.actionPlayBookmarks(anim);
		until(() -> BookmarkScene.currentbookmarkindex == 1 && Camera.getIsGoingTo()
				&& Camera.percentDist > 0.2f && Camera.percentDist < 0.8f);
		draw(1);
		float p = Camera.percentDist;
		// the first bookmark waits the animation's 0.3 s as the play does, then flies to the
		// second; 0.3 + 2 * (0.5 + 0.3) = 1.9 s in all
		assertEquals((0.3f + p * 0.5f) / 1.9f, hud.trackbar.getFactoredWidth() / hud.trackbarbkg.getFactoredWidth(), 0.01);
		// Stopping empties the bar at the next frame.
		c.actionStopPlayBookmarks();
		draw(1);
		assertEquals(0, hud.trackbar.getFactoredWidth(), 0);
		idle();

		BookmarkScene last = anim.getBookmarks().get(2); // in reverse its own wait comes first
		// A 0.6 s wait on the last bookmark and reverse play give 0.6 + 2 * (0.5 + 0.3) = 2.2 s,
		// and at bookmark 1 the bar counts that wait plus the flown fraction of 0.5 s.
		last.setUseWaitTime(true);
		last.setWaitTime(0.6f);
		BookmarksDialog.PLAY_OPTIONS_REVERSE = true;
		// The finally block resets reverse and the wait flag even if the wait fails, so later
		// tests keep forward play with no extra wait.
		try {
			// Clears the index so the wait below cannot match a 1 left over from the first play.
			BookmarkScene.currentbookmarkindex = -1;
			home();
			c.actionPlayBookmarks(anim);
			until(() -> BookmarkScene.currentbookmarkindex == 1 && Camera.getIsGoingTo()
					&& Camera.percentDist > 0.2f && Camera.percentDist < 0.8f);
			draw(1);
			assertEquals((0.6f + Camera.percentDist * 0.5f) / 2.2f, hud.trackbar.getFactoredWidth() / hud.trackbarbkg.getFactoredWidth(), 0.01);
		} finally {
			BookmarksDialog.PLAY_OPTIONS_REVERSE = false;
			last.setUseWaitTime(false);
		}
		c.actionStopPlayBookmarks();
		idle();
		Animation none = anim(1, 0.1f, 0); // one bookmark and no wait: a play of no time
		// The bar drawn with the one-bookmark animation in place must be empty; it is removed
		// after and anim set current again.
		draw(1);
		assertEquals(0, hud.trackbar.getFactoredWidth(), 0);
		c.animations.remove(none);
		c.setCurrentAnimation(anim);
	}

	@Test
	public void sliderWithoutBoundsRunsFromItsMinimum() {
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		// Value 20, the minimum, puts the knob at y 10; the move to 55 puts it halfway, so the
		// value is 20 + 0.5 * (70 - 20) = 45.
		UISlider s = new UISlider(0, 0, 10, 10, 1, img, img);
		s.setupSlider(UISliderType.VERTICAL, 10, 110, 20, 70);
		s.setValue(20);
		assertEquals(10, s.getY(), 0);
		IvHud.setCurrentlyDraggedUI(s);
		s.processMouseMove(0, 0, 0, 55); // the knob's middle to 60, half way
		assertEquals(45, s.getValue(), 1e-3);
	}

	@Test
	public void loadingBoxMovesToItsSlot() {
		BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		UILoadingBox box = new UILoadingBox(0, 0, 400, 100, 0, img, img, img);
		UIHorizontalLoadingBoxManager m = new UIHorizontalLoadingBoxManager();
		// makeActive is repeated 40 times so the box ends at its slot: x -500, y 500 and opacity
		// about 0.8.
		for (int i = 0; i < 40; i++) m.makeActive(box, 1, true, "Loading", "1 s");
		assertEquals(-500, box.getX(), 0);
		assertEquals(500, box.getY(), 0);
		assertEquals(0.8f, box.getOpacity(), 0.02f);
		assertTrue(box.isShowspinner());
		box.draw(gl, glut);
		// Done moves the box to x -450 and keeps its message; the later makeInactive hides it
		// without taking the new text.
		m.makeDoneInactive(box, 2, true, "Done");
		assertTrue(box.isDone());
		assertEquals(-450, box.getX(), 0);
		m.makeInactive(box, 3, false, "Hidden");
		assertTrue(box.isHidden());
		assertEquals("Done", box.getMessage());
	}

	@Test
	public void glResetClearsTheRenderersStateCache() {
		OpenGLStatesCache cache = new OpenGLStatesCache();
		cache.currentTextureMode = new TextureMode[12]; // more slots than the GL's 8 texture units
		cache.currentTexCoordGen = new Object[12];
		java.util.Arrays.fill(cache.currentTexCoordGen, "gen");
		cache.currentServerTextureUnit = 3;
		cache.currentGLSLShaderProgram = 5;
		// All 12 slots start marked "gen"; after the reset only the first 8 are set to MODULATE
		// and cleared to null, the other 4 stay as they were, and the texture unit and the shader
		// program go back to 0.
		hud.initGlDraw(gl, cache);
		hud.clearShaders(gl, cache);
		for (int i = 0; i < 12; i++) {
			assertEquals(i < 8 ? TextureMode.MODULATE : null, cache.currentTextureMode[i]);
			assertEquals(i < 8 ? null : "gen", cache.currentTexCoordGen[i]);
		}
		assertEquals(0, cache.currentServerTextureUnit);
		assertEquals(0, cache.currentGLSLShaderProgram);
	}
}
