/*
 * Shows the bookmarks dialog over a three-bookmark animation from SceneFixture and checks its play
 * options and the enabled state of the play, pause and stop buttons as a play runs. The After
 * method removes the animation, disposes the dialog and clears its static instance, so the next
 * showDialog builds a fresh one.
 */
package net.dalmedex.ui.cameras.bookmarks;

import static javax.swing.SwingUtilities.invokeAndWait;
import static net.dalmedex.icescenegraph.SceneFixture.*;
import static org.junit.Assert.*;

import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class BookmarksDialogTest {
	Animation anim;
	BookmarksDialog d;

	@BeforeClass
	public static void setUpClient() {
		client();
	}

	@After
	public void tearDown() throws Exception {
		cleanUp(anim);
		if (d != null) invokeAndWait(d::dispose);
		BookmarksDialog.bookmarksDialog = null;
	}

	/**
	 * Checks the enabled flags of the three buttons, in the order play, pause, stop.
	 */
	void assertButtons(boolean play, boolean pause, boolean stop) {
		assertEquals(play, d.buttonPlay.isEnabled());
		assertEquals(pause, d.buttonPause.isEnabled());
		assertEquals(stop, d.buttonStop.isEnabled());
	}

	@Test
	public void optionsBookmarksPlayPauseStop() throws Exception {
		anim = anim(3, 0.5f, 0);
		BookmarksDialog.PLAY_OPTIONS_REPEAT = true;
		invokeAndWait(() -> d = BookmarksDialog.showDialog());
		// A 10 px base plus 148 per cell, 128 px of cell and 20 of spacing: 10 + 3 * 148 = 454.
		assertEquals(10 + 3 * (128 + 20), d.scrollPanelAnim.getPreferredSize().width); // three bookmark cells
		invokeAndWait(d.checkBoxRepeat::doClick); // shown ticked: the click clears it
		// Reverse is off before, so one click turns it on.
		invokeAndWait(d.checkBoxReverse::doClick);
		assertFalse(BookmarksDialog.PLAY_OPTIONS_REPEAT);
		assertTrue(BookmarksDialog.PLAY_OPTIONS_REVERSE);
		assertButtons(true, false, false);
		invokeAndWait(d.buttonPlay::doClick);
		assertButtons(false, true, true);
		// Polls until the condition holds, so the play thread has begun before the bookmark index
		// is read.
		until(() -> x() > 1);
		assertEquals(2, BookmarkScene.currentbookmarkindex); // reverse: the last one first
		// Pause keeps stop enabled and lets play resume.
		invokeAndWait(d.buttonPause::doClick);
		assertTrue(Camera.isPaused());
		assertButtons(true, false, true);
		// Stop leaves only play enabled.
		invokeAndWait(d.buttonStop::doClick);
		assertButtons(true, false, false);
		idle();
		assertTrue(x() < 300);
	}
}
