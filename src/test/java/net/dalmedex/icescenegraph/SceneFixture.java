package net.dalmedex.icescenegraph;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import net.dalmedex.TestClient;
import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.render.effects.dof.DOFEffectLite;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;

/** Shared set-up of the camera and bookmark tests. */
public class SceneFixture {
	public static final float[] UP = { 0, 0, 1 };

	public static ExampleClient client() {
		ExampleClient c = TestClient.get();
		if (c.dofEffect == null) c.dofEffect = new DOFEffectLite(false, 1);
		return c;
	}

	/** Looks along +y from (x, 0, 100). */
	public static BookmarkScene bm(float x) {
		return new BookmarkScene("B" + x, new float[] { x, 0, 100 }, new float[] { x, 10, 100 }, UP, 50, null);
	}

	public static void home() {
		client().camera.reset(bm(0).getOrigin(), bm(0).getTarget(), UP, 60);
	}

	/** Current animation of n bookmarks at x = 100, 200, ...; the camera goes home to x = 0. */
	public static Animation anim(int n, float fly, float wait) {
		Animation a = new Animation();
		for (int i = 1; i <= n; i++) a.getBookmarks().add(bm(100 * i));
		a.setFlyToTime(fly);
		a.setWaitTime(wait);
		client().animations.add(a);
		client().setCurrentAnimation(a);
		BookmarkScene.currentbookmarkindex = -1;
		home();
		return a;
	}

	/** Ends any play and leaves the options and the client's animations as found. */
	public static void cleanUp(Animation a) throws InterruptedException {
		if (Animation.isPlayingBookmarks()) client().actionStopPlayBookmarks();
		idle();
		BookmarksDialog.PLAY_OPTIONS_REVERSE = BookmarksDialog.PLAY_OPTIONS_REPEAT = BookmarksDialog.PLAY_OPTIONS_PING_PONG = false;
		client().setVideoRecorderModeActive(false);
		client().animations.remove(a);
		client().currentAnimationIndex = 0;
	}

	public static void until(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(1);
		}
	}

	/** Waits for any play, flight and after-play correction to end. */
	public static void idle() throws InterruptedException {
		until(() -> !Animation.isPlayingBookmarks() && !Camera.isCorrecting() && !Camera.getIsGoingTo());
	}

	public static float x() {
		return client().camera.getPosition()[0];
	}
}
