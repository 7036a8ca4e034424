/*
 * Plays animations built by SceneFixture.anim on the shared client and checks the order of
 * bookmarks visited under the reverse, ping-pong and repeat options, restricted plays, pause,
 * resume, skip and stop, video-recorder frame stepping, and copying and comparing bookmarks and
 * animations. Each test keeps its animation in anim so that tearDown's cleanUp can stop any play,
 * reset the play options and remove it from the client.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

import static net.dalmedex.icescenegraph.SceneFixture.*;
import static net.dalmedex.ui.cameras.bookmarks.BookmarksDialog.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.cameras.Camera;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationTest {
	static ExampleClient c;
	Animation anim;

	@BeforeClass
	public static void setUpClient() {
		c = client();
	}

	@After
	public void tearDown() throws Exception {
		cleanUp(anim);
	}

	/** Bookmark indexes in the order visited, from home, until the play ends or is stopped at max seen. */
	static List<Integer> visits(Runnable start, int max) throws Exception {
		// Each change of currentbookmarkindex is recorded once, skipping -1 and repeats of the
		// last index; the max cap is what ends repeating plays.
		List<Integer> seen = new ArrayList<Integer>();
		BookmarkScene.currentbookmarkindex = -1;
		home();
		start.run();
		until(() -> {
			int i = BookmarkScene.currentbookmarkindex;
			if (i >= 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != i)) seen.add(i);
			return !Animation.isPlayingBookmarks() || seen.size() >= max;
		});
		// A play cut off at the cap is stopped here so the next play starts idle.
		if (Animation.isPlayingBookmarks()) c.actionStopPlayBookmarks();
		idle();
		return seen;
	}

	List<Integer> play() throws Exception {
		return visits(() -> c.actionPlayBookmarks(anim), 6);
	}

	@Test
	public void playVisitsBookmarksInOrder() throws Exception {
		anim = anim(3, 0.1f, 0);
		assertEquals(Arrays.asList(0, 1, 2), play());
		// The play ends at the third bookmark, x 300, with that bookmark's fov of 50.
		assertArrayEquals(bm(300).getOrigin(), c.camera.getPosition(), 1e-3f);
		assertEquals(50, c.fov, 1e-3);
	}

	@Test
	public void playOptionsAndRestrictedPlays() throws Exception {
		anim = anim(3, 0.1f, 0);
		PLAY_OPTIONS_REVERSE = true;
		assertEquals(Arrays.asList(2, 1, 0), play());
		// In reverse the play ends at the first bookmark, x 100.
		assertEquals(100, x(), 1e-3);
		PLAY_OPTIONS_REVERSE = false;
		PLAY_OPTIONS_PING_PONG = true;
		// Ping-pong turns at the last bookmark without visiting it twice.
		assertEquals(Arrays.asList(0, 1, 2, 1, 0), play());
		PLAY_OPTIONS_PING_PONG = false;
		PLAY_OPTIONS_REPEAT = true;
		// Repeat loops without end; the cap of 6 stops it after two rounds.
		assertEquals(Arrays.asList(0, 1, 2, 0, 1, 2), play());
		PLAY_OPTIONS_REPEAT = false;
		anim.setFlyToTime(5); // a restricted play flies at its own time
		long t0 = System.currentTimeMillis();
		// Starting at bookmark 1 visits only 1 and 2.
		assertEquals(Arrays.asList(1, 2), visits(() -> c.actionPlayBookmarks(anim, anim.getBookmarks().get(1), false,
				new RestrictedPlayPermissions(0.1f)), 5));
		// Under 2 s shows the 0.1 s permission time was used, not the animation's 5 s.
		assertTrue(System.currentTimeMillis() - t0 < 2000);
	}

	@Test
	public void pauseResumeSkipAndStop() throws Exception {
		anim = anim(3, 0.5f, 0.6f);
		c.actionPlayBookmarks(anim);
		// Waits for the flight to leave home before pausing.
		until(() -> x() > 5);
		c.actionPausePlayBookmarks();
		until(() -> !Camera.getIsGoingTo());
		float paused = x();
		Thread.sleep(100);
		// While paused the camera does not move.
		assertEquals(paused, x(), 0);
		c.actionPlayBookmarks(anim); // play while paused resumes
		until(() -> x() > paused + 1);
		c.actionPausePlayBookmarks();
		until(() -> !Camera.getIsGoingTo());
		Thread.sleep(50);
		assertTrue(x() < 100);
		c.actionForwardSkipDuringPlay();
		// A forward skip lands straight on the next bookmark, x 200, index 1.
		until(() -> !Camera.inSkipState && x() == 200 && BookmarkScene.currentbookmarkindex == 1);
		c.actionForwardSkipDuringPlay();
		until(() -> !Camera.inSkipState && x() == 300 && BookmarkScene.currentbookmarkindex == 2);
		c.actionBackSkipDuringPlay(); // under 1 s into the flight: two back
		until(() -> !Camera.inSkipState && x() == 100 && BookmarkScene.currentbookmarkindex == 0);
		c.actionPausePlayBookmarks(); // resumes: waits 0.6 s, flies on
		until(() -> x() > 101);
		c.actionStopPlayBookmarks();
		idle();
		float stopped = x();
		Thread.sleep(100);
		assertEquals(stopped, x(), 0);
		assertTrue(stopped < 200);
		// Stopping frees the play lock held by the play.
		assertFalse(Camera.playLocked());

		cleanUp(anim);
		anim = anim(1, 1, 0);
		c.actionPlayBookmarks(anim);
		until(() -> x() > 5);
		c.actionBackSkipDuringPlay(); // under 1 s into the only move: two back wrap to itself
		until(() -> !Camera.inSkipState && x() == 100 && BookmarkScene.currentbookmarkindex == 0);
	}

	@Test
	public void videoRecorderModeAdvancesOneFramePerScreenshot() throws Exception {
		anim = anim(1, 0.5f, 0);
		c.setVideoRecorderModeActive(true);
		c.actionPlayBookmarks(anim);
		Thread.sleep(100);
		// In recorder mode the camera moves only as screenshots are taken.
		assertEquals(0, x(), 0); // no frame, no time
		int frames = 0;
		// The loop stands in for the screenshot taker: each time the flag is clear it marks a shot
		// taken and counts a frame, up to 99.
		for (; Animation.isPlayingBookmarks() && frames < 99; Thread.sleep(1)) {
			if (!Camera.isScreenShotAcquired()) {
				Camera.setScreenShotAcquired(true);
				frames++;
			}
		}
		// A shot still marked when the play ends was never consumed, so it is not counted.
		if (Camera.isScreenShotAcquired()) frames--;
		Camera.setScreenShotAcquired(false);
		assertEquals(15, frames); // 0.5 s at 29.976 frames a second
		assertEquals(100, x(), 1e-3);
	}

	@Test
	public void copyCompareAndTimings() {
		anim = new Animation();
		BookmarkScene b = bm(1);
		anim.copyAndAddBookmark(b);
		BookmarkScene copy = anim.getBookmarks().get(0);
		// The animation holds its own copy: changing it leaves b alone and makes the two differ.
		copy.getOrigin()[0] = 2;
		assertFalse(copy.isIdenticalTo(b));
		copy.getOrigin()[0] = 1;
		copy.setWaitTime(1);
		assertTrue(copy.isIdenticalTo(b)); // unused wait times are not compared
		copy.setUseWaitTime(true);
		assertFalse(copy.isIdenticalTo(b));
		Animation other = new Animation();
		other.copyAndAddBookmark(copy);
		other.setName("other");
		assertTrue(anim.isIdenticalTo(other)); // names are not compared
		other.setFlyToTime(0.05f);
		// A fly time under 0.1 is raised to 0.1.
		assertEquals(0.1f, other.getFlyToTime(), 0);
		assertFalse(anim.isIdenticalTo(other));
	}
}
