/*
 * Checks that opening a preview stops the scene music already playing, that the preview stops
 * itself at the end of the short tone and can be played again, and that purge returns it to
 * UNINITIALIZED.
 */
package net.dalmedex.audio;

import static org.junit.Assert.*;

import java.io.File;

import net.dalmedex.TestClient;

import org.junit.*;

public class PreviewAudioPlayerTest {

	@BeforeClass
	public static void setUpClass() {
		TestClient.get();
	}

	@Test
	public void previewStopsSceneMusicPlaysToEndAndReplays() throws Exception {
		File tone = new File(getClass().getResource("tone.mp3").toURI());
		SceneAudioPlayer scene = SceneAudioPlayer.getInstance();
		scene.setBgmFile(tone);
		scene.openBGM();
		scene.playBGM();
		PreviewAudioPlayer pr = new PreviewAudioPlayer();
		try {
			pr.openMP3(tone.getPath());
			assertEquals(PlayerState.STOPPED, scene.getBgmPlayerState());
			pr.play();
			// Waits up to 100 × 50 ms, about 5 s, for the tone to play out.
			for (int i = 0; i < 100 && pr.getPlayerState().isPlaying(); i++)
				Thread.sleep(50);
			assertEquals("stopped at end", PlayerState.STOPPED, pr.getPlayerState());
			pr.play();
			assertEquals(PlayerState.PLAYING, pr.getPlayerState());
		} finally {
			pr.purge();
			MusicDialog.clearBackgroundMusic();
		}
		assertEquals(PlayerState.UNINITIALIZED, pr.getPlayerState());
	}
}
