/*
 * Runs DOFEffectLite on RecordingGL inside the shared example client and reads the blur program's
 * uniform values back from the log. The instance initializer makes a fresh recorder, loads the
 * blur shader and installs an enabled effect in the client. The @After step resets the settings
 * the tests touch and puts the saved effect back.
 */
package net.dalmedex.render.effects.dof;

import static net.dalmedex.render.effects.dof.DOFEffectLite.DOFAnimateType.KEEP_ON_NO_ANIMATION;
import static org.junit.Assert.*;

import net.dalmedex.TestClient;
import net.dalmedex.example.ExampleClient;
import net.dalmedex.render.FBO;
import net.dalmedex.render.RecordingGL;
import net.dalmedex.render.shaders.ShaderProgram;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DOFEffectLiteTest {
	static ExampleClient c;
	DOFEffectLite saved = c.dofEffect;
	RecordingGL r = new RecordingGL();
	DOFEffectLite dof;
	{
		// The blur program must exist before the effect is created and drawn.
		ShaderProgram.initProgram(r.gl, true, ShaderProgram.ShaderProgramEnum.POST_PROCESS_DOF_LITE_BLUR,
				"resources/shaders/dof_lite_blur.frag", "resources/shaders/dof_lite_blur.vert");
		dof = c.dofEffect = new DOFEffectLite(true, 1);
		dof.setIsEnabled(true);
	}

	@BeforeClass
	public static void setUpClient() {
		c = TestClient.get();
	}

	@After
	public void restore() {
		dof.setIsEnabled(false);
		dof.setFocalDistance(200);
		dof.setShallowDeepFactor(0.25f);
		c.dofEffect = saved;
	}

	/** The last value given to the blur program's uniform in slot; for uvScale its y. */
	float uniform(int slot) {
		// Slot 2 is set with glUniform3f and the others with glUniform1f. The location is looked
		// up by slot, with null as the name.
		String[] v = r.last("glUniform" + (slot == 2 ? "3f " : "1f ") + dof.blurProg.getUniformLocation(r.gl, slot, null) + " ").split(" ");
		// A three-value entry holds x y z, so index 1 is y; a single value sits at index 0.
		return Float.parseFloat(v[v.length == 3 ? 1 : 0]);
	}

	@Test
	public void drawEffectBlursWithItsSettings() {
		assertTrue(dof.isUsuable());
		// Focal distance 600 with factor 0 should give minFocus 360 and maxFocus 666, as checked
		// below.
		dof.setFocalDistance(600);
		dof.setShallowDeepFactor(0);
		dof.drawEffect(r.gl, 640, 480, 0);
		assertEquals(3, r.find("glBegin").size()); // two blur passes, then the result
		assertEquals(1f / 480, uniform(2), 1e-7); // second pass runs along y
		assertEquals(360, uniform(3), 1e-3); // minFocus
		assertEquals(666, uniform(4), 1e-3); // maxFocus
		assertEquals(-1, uniform(13), 0); // no animation
		assertEquals(0, FBO.getCurrentBoundFrameBuffer()); // the screen is bound again
		// Drawing at a new size resizes the effect's framebuffer, and the viewport follows.
		dof.drawEffect(r.gl, 320, 240, 0);
		assertEquals("0 0 320 240", r.last("glViewport")); // its FBO follows the size
	}

	@Test
	public void animateOnOffAndByPercent() {
		dof.recordTurnOnTime(System.nanoTime());
		// Draws alternate the arguments 0.3 and 2, and the effect is turned off before the third
		// draw. Percents 0.2 and 0.8 come from the 0.3 draws; -1 follows the finished turn-on and
		// 0 follows the finished turn-off.
		float[] expected = { 0.2f, -1, 0.8f, 0 };
		for (int i = 0; i < 4; i++) {
			if (i == 2) dof.turnOff(System.nanoTime());
			dof.drawEffect(r.gl, 64, 64, i % 2 == 0 ? 0.3f : 2f);
			assertEquals(expected[i], uniform(13), 0.01);
			if (i == 1) assertEquals(KEEP_ON_NO_ANIMATION, dof.getAnimate());
		}
		assertFalse(dof.isEnabled()); // the client shut it off
		// A set percent overrides the timing and is passed through unchanged; -1 returns the
		// effect to no animation.
		dof.setAnimateEffectPercent(0.5f);
		dof.drawEffect(r.gl, 64, 64, 0);
		assertEquals(0.5, uniform(13), 0);
		dof.setAnimateEffectPercent(-1);
		assertEquals(KEEP_ON_NO_ANIMATION, dof.getAnimate());
	}

	@Test
	public void drawIntoABoundFramebufferAndGuide() {
		FBO target = new FBO(r.gl, 256, 128, false);
		target.bind(r.gl);
		dof.drawEffect(r.gl, 640, 480, 0); // the bound framebuffer's size wins
		// With the target bound, the effect works at 256 x 128, blits three times at that size and
		// leaves the target bound.
		assertEquals(3, r.find("glBlitFramebufferEXT 0 0 256 128 0 0 256 128 ").size());
		assertEquals(target.getFrameBuffer(), FBO.getCurrentBoundFrameBuffer());
		target.unbind(r.gl);

		// The camera sits at (0,0,100) and looks along +y toward (0,10,100), with z up.
		c.camera.reset(new float[] { 0, 0, 100 }, new float[] { 0, 10, 100 }, new float[] { 0, 0, 1 }, 60);
		dof.drawGuide(r.gl, c.camera, 0);
		assertNull(r.last("glVertex3f")); // hidden
		dof.setGuideVisibility(true);
		dof.setFocalDistance(300);
		dof.drawGuide(r.gl, c.camera, 0);
		float[] mid = new float[3];
		// Averages the four guide corners, each adding a quarter.
		for (String v : r.find("glVertex3f")) for (int i = 0; i < 3; i++) mid[i] += Float.parseFloat(v.split(" ")[i]) / 4;
		assertArrayEquals(new float[] { 0, 300, 100 }, mid, 1e-3f); // centred on the focus plane
	}
}
