/*
 * Sets up a client, a camera and a three-bookmark animation, starts the play and runs a frame loop
 * on the main thread until the play ends. Each pass draws the depth-of-field effect while it is
 * enabled and the HUD, and prints the camera position, the bookmark index and the track bar's
 * seconds about twice a second.
 */
package net.dalmedex.example;

import java.io.File;

import javax.media.opengl.GL;
import javax.media.opengl.GLContext;

import com.sun.opengl.util.GLUT;

import net.dalmedex.audio.SceneAudioPlayer;
import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.render.effects.dof.DOFEffectLite;
import net.dalmedex.render.shaders.ShaderProgram;
import net.dalmedex.stubs.gl.StandInGLContext;
import net.dalmedex.ui.gl.IvHud;

/**
 * Plays the viewer's part: joins the camera, an animation of three bookmarks, the depth-of-field
 * effect and the HUD, plays the animation and draws each frame until the play ends.
 * Argument: an optional MP3 file to play as background music.
 */
public class ExampleMain {

	public static void main(String[] args) throws Exception {
		ExampleClient client = new ExampleClient();
		// Registered first, because library code such as the bookmarks dialog reaches the client
		// through this static field.
		Ice3d.ice3dClient = client;

		// The GL stand-in of stubs/ plays the renderer's part.
		StandInGLContext.makeCurrentOnThisThread();
		// The GL comes from the context current on this thread, so all drawing below must stay on
		// this thread.
		GL gl = GLContext.getCurrent().getGL();
		ShaderProgram.initProgram(gl, true, ShaderProgram.ShaderProgramEnum.POST_PROCESS_DOF_LITE_BLUR,
				"resources/shaders/dof_lite_blur.frag", "resources/shaders/dof_lite_blur.vert");

		client.camera = new Camera();
		client.camera.setupCamera(new float[] {0, -400, 150}, new float[] {0, 0, 0}, new float[] {0, 0, 1}, 60f);
		client.camera.resetToPublishedView();

		Animation animation = new Animation();
		animation.setFlyToTime(1.5f);
		animation.setWaitTime(0.5f);
		float[] up = {0, 0, 1};
		animation.getBookmarks().add(new BookmarkScene("Front", new float[] {0, -300, 120}, new float[] {0, 0, 0}, up, 60f, null));
		animation.getBookmarks().add(new BookmarkScene("Side", new float[] {300, 0, 120}, new float[] {0, 0, 0}, up, 50f, null));
		BookmarkScene top = new BookmarkScene("Top", new float[] {50, -50, 400}, new float[] {0, 0, 0}, up, 70f, null);
		// Only the last bookmark turns depth of field on, and the loop draws the effect only while
		// it reports enabled.
		top.getDOFSettings().setDofEnabled(true);
		animation.getBookmarks().add(top);
		client.animations.add(animation);

		client.dofEffect = new DOFEffectLite(true, 1);
		client.hud = new IvHud(client.canvasWidth, client.canvasHeight, SceneAudioPlayer.getInstance());
		GLUT glut = new GLUT();

		if (args.length > 0) {
			SceneAudioPlayer.getInstance().setBgmFile(new File(args[0]));
			SceneAudioPlayer.getInstance().openBGM();
		}

		client.actionPlayBookmarks(animation);
		long start = System.nanoTime();
		long nextPrint = 0;
		while (Animation.isPlayingBookmarks()) {
			// Elapsed nanoseconds times 1e-9: 1,500,000,000 ns gives 1.5 seconds.
			float seconds = (System.nanoTime() - start) * 0.000000001f;
			if (client.dofEffect.isEnabled())
				client.dofEffect.drawEffect(gl, client.canvasWidth, client.canvasHeight, seconds);
			client.hud.draw(gl, glut, true);
			// nextPrint starts at 0, so the first pass prints, and after that at most one line per
			// 500 ms.
			if (System.currentTimeMillis() >= nextPrint) {
				nextPrint = System.currentTimeMillis() + 500;
				float[] pos = client.camera.getPosition();
				System.out.printf("camera (%.1f, %.1f, %.1f)  bookmark %d  track bar %s%n",
						pos[0], pos[1], pos[2], BookmarkScene.currentbookmarkindex, client.hud.tbc.getCurrentSeconds());
			}
			// A pause of about 16 ms per pass keeps the loop near 60 passes a second.
			Thread.sleep(16);
		}
		client.stopBackgroundMusic();
		System.out.println("Play ended.");
		// Ends the JVM even while audio or other threads are still running.
		System.exit(0);
	}
}
