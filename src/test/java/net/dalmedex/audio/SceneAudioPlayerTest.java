/*
 * Exercises the singleton scene player: opening, playing, pausing and stopping the background
 * music, its restart at the end while muted, copying its file, and refusing files that do not
 * exist. Each test takes the singleton in setUp; tearDown unmutes it and clears the music so
 * neither mute nor file carries into the next test.
 */
package net.dalmedex.audio;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javazoom.jlgui.basicplayer.*;
import net.dalmedex.TestClient;

import org.junit.*;

public class SceneAudioPlayerTest {
	static File tone;
	SceneAudioPlayer p;

	@BeforeClass
	public static void setUpClass() throws Exception {
		TestClient.get();
		tone = new File(SceneAudioPlayerTest.class.getResource("tone.mp3").toURI());
	}

	@Before
	public void setUp() {
		p = SceneAudioPlayer.getInstance();
	}

	@After
	public void tearDown() {
		p.unMute();
		MusicDialog.clearBackgroundMusic();
	}

	@Test
	public void playsPausesStopsAndLoopsMutedAtEnd() throws Exception {
		p.setBgmFile(tone);
		p.openBGM();
		assertEquals(PlayerState.STOPPED, p.getBgmPlayerState());
		// The test tone lasts one second.
		assertEquals(1, p.getBGMDurationInSeconds());
		final BasicPlayer bp = p.getBgmplayer();
		// One-element arrays let the listener, called on the player's thread, write counts and
		// values back to the test.
		final int[] ends = {0};
		final float[] gainAtEnd = {0};
		bp.addBasicPlayerListener(new BasicPlayerListener() {
			public void opened(Object s, Map m) {}
			public void progress(int b, long us, byte[] d, Map m) {}
			public void setController(BasicController c) {}
			public void stateUpdated(BasicPlayerEvent e) {
				// runs after the player's own listener has restarted the music
				if (e.getCode() == BasicPlayerEvent.EOM && ends[0]++ == 0)
					gainAtEnd[0] = bp.getGainValue();
			}
		});
		p.mute();
		p.playBGM();
		assertEquals(PlayerState.PLAYING, p.getBgmPlayerState());
		p.pauseBGM();
		assertEquals(BasicPlayer.PAUSED, bp.getStatus());
		p.playBGM();
		assertEquals(BasicPlayer.PLAYING, bp.getStatus());
		// Waits up to 200 × 50 ms for two ends: the first, after which the music restarts, and a
		// second.
		for (int i = 0; i < 200 && ends[0] < 2; i++)
			Thread.sleep(50);
		assertTrue("restarted at end and played to its end again", ends[0] >= 2);
		assertEquals(PlayerState.PLAYING, p.getBgmPlayerState());
		// The gain read at the first end equals the minimum gain, so muting survives the restart.
		assertEquals("still muted", bp.getMinimumGain(), gainAtEnd[0], 0.01f);
		p.unMute();
		assertTrue(bp.getGainValue() > bp.getMinimumGain());
		// the short tone sits in the line's buffer, so this pause and stop come near its end: the
		// end the player reports after them must not restart it, and the paused music plays again
		Thread.sleep(300);
		p.pauseBGM();
		Thread.sleep(700);
		assertNotEquals(BasicPlayer.PLAYING, bp.getStatus());
		// Snapshot of the end count before resuming; the loop below waits for a later end, which
		// shows the paused music played on.
		int playedTo = ends[0];
		p.playBGM();
		for (int i = 0; i < 100 && ends[0] == playedTo; i++)
			Thread.sleep(50);
		assertTrue("played again after a pause at its end", ends[0] > playedTo);
		p.stopBGM();
		Thread.sleep(700);
		assertEquals(PlayerState.STOPPED, p.getBgmPlayerState());
		assertEquals(BasicPlayer.STOPPED, bp.getStatus());

		// The copy has a different path but the same bytes as the tone.
		String copy = p.duplicateBGMFile();
		assertNotEquals(tone.getAbsolutePath(), copy);
		assertArrayEquals(Files.readAllBytes(tone.toPath()), Files.readAllBytes(new File(copy).toPath()));
	}

	@Test
	public void missingFilesAreNotOpened() {
		File missing = new File(tone.getParentFile(), "missing.mp3");
		p.setBgmFile(missing);
		p.openBGM();
		p.playBGM();
		assertEquals(PlayerState.UNINITIALIZED, p.getBgmPlayerState());
		assertEquals(-1, p.getBGMDurationInSeconds());
		// With a missing file nothing is copied and the original absolute path comes back.
		assertEquals(missing.getAbsolutePath(), p.duplicateBGMFile());
		// With no file at all, opening leaves the player UNINITIALIZED.
		p.nullifyBGMFile();
		p.openBGM();
		assertEquals(PlayerState.UNINITIALIZED, p.getBgmPlayerState());
		// Sound effects follow the same rule: a missing path leaves the player UNINITIALIZED, an
		// existing one opens STOPPED.
		p.openSFX(missing.getPath());
		assertEquals(PlayerState.UNINITIALIZED, p.getSfxPlayerState());
		p.openSFX(tone.getPath());
		assertEquals(PlayerState.STOPPED, p.getSfxPlayerState());
	}
}
