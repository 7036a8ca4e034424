package net.dalmedex.ui.depthoffield;

import static org.junit.Assert.*;

import javax.media.opengl.glu.GLU;
import javax.swing.*;

import net.dalmedex.TestClient;
import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.render.effects.dof.DOFEffectLite;
import net.dalmedex.render.effects.dof.DOFEffectSettings;
import net.dalmedex.render.shaders.ShaderProgram;
import net.dalmedex.stubs.gl.StandInGLContext;

import org.junit.*;

public class DepthOfFieldDialogTest {
	static ExampleClient client, publisher;
	DepthOfFieldDialog d;

	@BeforeClass
	public static void setUpClass() {
		client = TestClient.get();
		// The shader program needs a current GL context; the context is released once the program
		// is set up.
		StandInGLContext gl = StandInGLContext.makeCurrentOnThisThread();
		ShaderProgram.initProgram(GLU.getCurrentGL(), true, ShaderProgram.ShaderProgramEnum.POST_PROCESS_DOF_LITE_BLUR,
				"resources/shaders/dof_lite_blur.frag", "resources/shaders/dof_lite_blur.vert");
		gl.release();
		// the dialog opens in the publisher only; the example client is a viewer
		publisher = new ExampleClient() {
			public boolean isIceVisionPublisher() { return true; }
		};
		// The same camera and settings objects as the test client, so a change made through either
		// client is seen by both.
		publisher.camera = client.camera;
		publisher.generalDOFSettings = client.generalDOFSettings;
	}

	@After
	public void tearDown() throws Exception {
		DepthOfFieldDialog.restoreDefaults();
		if (d != null)
			SwingUtilities.invokeAndWait(d::dispose);
		DepthOfFieldDialog.dofDialog = null;
		Ice3d.ice3dClient = client;
	}

	/**
	 * Reads a named field of the dialog through the TestClient helper.
	 */
	Object f(String name) {
		return TestClient.field(d, name);
	}

	@Test
	public void opensForUsableEffectAndEditsBookmarkThenGeneralSettings() throws Exception {
		BookmarkScene b = new BookmarkScene();
		b.setName("Door");
		// Only the effect built with true is accepted below; the one built with false is rejected
		// as unusable.
		client.dofEffect = new DOFEffectLite(true, 1);
		assertNull(DepthOfFieldDialog.getInstance(b)); // not a publisher
		Ice3d.ice3dClient = publisher;
		publisher.dofEffect = new DOFEffectLite(false, 1);
		assertNull(DepthOfFieldDialog.getInstance(b)); // effect unusable
		// The usable effect moves to the publisher and the test client loses it, so the dialog
		// must take the effect from the current client.
		publisher.dofEffect = client.dofEffect;
		client.dofEffect = null;
		SwingUtilities.invokeAndWait(() -> d = DepthOfFieldDialog.getInstance(b));
		assertTrue(d.isVisible());
		assertEquals("Depth of Field Door", d.getTitle());
		// Slider value 300 is expected to become a focus depth of 300 and 40 a factor of 0.4; the
		// clicks tick the enabled box and the guide box.
		SwingUtilities.invokeAndWait(() -> {
			((JSlider) f("focalDistanceSlider")).setValue(300);
			((JSlider) f("shallowDeepSlider")).setValue(40);
			((JCheckBox) f("isEnabledCheckBox")).doClick();
			((JCheckBox) f("showGuideCheckBox")).doClick();
		});
		// The values land in the bookmark's own settings and are pushed to the live effect.
		DOFEffectSettings s = b.getDOFSettings();
		assertEquals(300f, s.getFocusPlaneDepth(), 0f);
		assertEquals(0.4f, s.getShallowDeepFactor(), 1e-6f);
		assertTrue(s.isDofEnabled());
		assertTrue(publisher.dofEffect.isGuideVisible());
		assertEquals(300f, publisher.dofEffect.getFocalDistance(), 0f);

		// getInstance with null is expected to reuse the open dialog, since d is read again
		// without being reassigned, and to switch it to the general settings. A factor of 0.357
		// shows as slider 35, so the fraction is dropped, and showing it must not write 0.35 back
		// into the settings.
		publisher.generalDOFSettings.setShallowDeepFactor(0.357f);
		SwingUtilities.invokeAndWait(() -> DepthOfFieldDialog.getInstance(null));
		assertEquals("Depth of Field General Settings", d.getTitle());
		assertEquals(35, ((JSlider) f("shallowDeepSlider")).getValue());
		assertEquals(0.357f, publisher.generalDOFSettings.getShallowDeepFactor(), 0f);
		// The box now shows the general enabled flag, not the bookmark's ticked one.
		assertFalse(((JCheckBox) f("isEnabledCheckBox")).isSelected());
	}
}
