/*
 * Tests the shared client's camera: timed goTo flights to bookmarks, the play lock, step and
 * 3D-navigator movement, the published view, framing of a bounding box and frustum culling. Every
 * test starts idle at home, at x 0 looking along +y from z 100, and restore puts back the fov and
 * depth-of-field settings that flights change.
 */
package net.dalmedex.icescenegraph.cameras;

import static net.dalmedex.icescenegraph.SceneFixture.*;
import static org.junit.Assert.*;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;

import net.dalmedex.example.ExampleClient;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation.PathType;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class CameraTest {
	static ExampleClient c;
	static Camera cam;

	@BeforeClass
	public static void setUpClient() {
		c = client();
		cam = c.camera;
	}

	@Before
	public void setUp() throws Exception {
		idle();
		home();
	}

	@After
	public void restore() {
		c.fov = 60;
		c.dofEffect.setIsEnabled(false);
		c.dofEffect.setFocalDistance(200);
	}

	void fly(float time, PathType path, BookmarkScene... b) {
		// The destination sits at index 2 of the points array, which is why callers pad a single
		// bookmark with nulls.
		cam.goTo(time, 0, b, cam.getCameraUpVector(), false, false, true, path, 0, null);
	}

	void assertPose(float[] pos, float[] tar) {
		assertArrayEquals(pos, cam.getPosition(), 1e-3f);
		assertArrayEquals(tar, cam.getTarget(), 1e-3f);
	}

	@Test
	public void goToFliesToBookmarkWithUpFovAndDof() throws Exception {
		// The unit vector (0, 1, 2) / √5.
		float[] up = { 0, 0.4472136f, 0.8944272f };
		BookmarkScene b = new BookmarkScene("b", new float[] { 50, 0, 120 }, new float[] { 50, 40, 100 }, up, 40, null);
		b.getDOFSettings().setDofEnabled(true);
		b.getDOFSettings().setFocusPlaneDepth(300);
		fly(0.3f, PathType.LINEAR_PLUS, null, null, b, null);
		// goTo returns at once; the flight runs on and idle() waits for its end.
		assertTrue(Camera.getIsGoingTo());
		idle();
		assertPose(b.getOrigin(), b.getTarget());
		assertArrayEquals(up, cam.getUpVector(), 1e-3f);
		assertEquals(40, c.fov, 1e-3);
		assertTrue(c.dofEffect.isEnabled());
		assertEquals(300, c.dofEffect.getFocalDistance(), 1e-3);
		BookmarkScene[] pts = { bm(-100), bm(-50), bm(20), bm(80) };
		fly(0.2f, PathType.SPLINE, pts); // a spline ends on point 2
		idle();
		assertPose(pts[2].getOrigin(), pts[2].getTarget());
	}

	@Test
	public void goToRules() throws Exception {
		Camera.playLockAcquire(); // a play holds the camera: other goTo calls are ignored
		fly(0.1f, PathType.LINEAR, null, null, bm(50), null);
		Camera.playLockFree();
		// The ignored flight left the camera at home.
		assertEquals(0, x(), 0);
		long t0 = System.currentTimeMillis();
		fly(3, PathType.LINEAR, null, null, bm(500), null);
		fly(0.1f, PathType.LINEAR, null, null, bm(70), null); // stops the first flight
		idle();
		assertEquals(70, x(), 1e-3);
		// The 3 s flight was cut short: well under 2 s passed before the camera reached x 70.
		assertTrue(System.currentTimeMillis() - t0 < 2000);
	}

	@Test
	public void navigate() {
		cam.moveForward(5);
		cam.moveLeft(2);
		cam.moveRight(1);
		cam.moveBackward(1);
		cam.moveUp(3);
		// Forward 5 gives y 5, left 2 and right 1 leave x -1, back 1 gives y 4, up 3 gives z 103;
		// the target keeps its 10 offset along y.
		assertPose(new float[] { -1, 4, 103 }, new float[] { -1, 14, 103 });
		cam.moveDown(1000); // stops at the client's lowest z, 1
		assertEquals(1, cam.getPosition()[2], 1e-3);
		home();
		cam.rotateLeft(90);
		// Turning left 90° swings the target from +y to -x, 10 away.
		assertArrayEquals(new float[] { -10, 0, 100 }, cam.getTarget(), 1e-3f);
		cam.rotateRight(90);
		cam.lookUp(30);
		// Pitching up 30° puts the target 10 cos 30° = 8.66 ahead and 10 sin 30° = 5 above.
		assertArrayEquals(new float[] { 0, 8.660254f, 105 }, cam.getTarget(), 1e-3f);
		cam.lookUp(80); // past the pitch limit: ignored
		cam.lookDown(30);
		assertPose(bm(0).getOrigin(), bm(0).getTarget());
		cam.setDeltas(0, 1, 0, 0, 0, 1, 90);
		cam.rotateConnexionNavigator(); // yaw 90 degrees
		assertArrayEquals(new float[] { -10, 0, 100 }, cam.getTarget(), 1e-3f);
		cam.translateConnexionNavigator(); // push (0,1,0) turned with the heading
		// The push moves the camera 2 along its new heading, -x.
		assertEquals(-2, x(), 1e-3);
		cam.setDeltas(0, 0, 0, 0, 0, 0, 0);
		cam.translateConnexionNavigator(); // no push: momentum less 5 % friction
		// The momentum of 2, less 5 %, adds 1.9: -2 - 1.9 = -3.9.
		assertEquals(-3.9f, x(), 1e-3);
		for (int i = 0; i < 200; i++) cam.translateConnexionNavigator(); // momentum dies out
		float x0 = x();
		cam.setDeltas(Float.NaN, 0, 0, 0, 0, 0, 0);
		cam.translateConnexionNavigator(); // a NaN push is no push
		cam.setDeltas(0, 1, 0, 0, 0, 0, 0);
		cam.translateConnexionNavigator();
		// With the momentum gone and the NaN push ignored, one push moves exactly 2 again.
		assertEquals(x0 - 2, x(), 1e-3);
	}

	@Test
	public void publishedViewAndFraming() {
		float[] pos = { 1, 2, 3 };
		cam.setupCamera(pos, new float[] { 1, 12, 3 }, UP, 45);
		// Changing the array afterwards does not change the published view restored below.
		pos[0] = 99;
		cam.moveLeft(5);
		cam.resetToPublishedView();
		assertPose(new float[] { 1, 2, 3 }, new float[] { 1, 12, 3 });
		assertEquals(45, c.fov, 1e-3);
		c.fov = 90; // width 880 + 120 margin fits 500 before the box
		Point3f[] box = { new Point3f(-440, -50, 0), new Point3f(440, 50, 10) };
		cam.reset(new Point3f(0, 0, 5), box, 5000);
		// The box front is at y -50; 500 more before it gives y -550.
		assertPose(new float[] { 0, -550, 5 }, new float[] { 0, 0, 5 });
		cam.reset(new Point3f(0, 0, 5), box, 600); // within half the far clip
		// Half the far clip is 300, so y = -50 - 300 = -350.
		assertEquals(-350, cam.getPosition()[1], 1e-3);
		cam.reset(new Point3f(7, 8, 9)); // looks down y from the new centre
		assertPose(new float[] { 7, 8, 9 }, new float[] { 7, -992, 9 });
	}

	@Test
	public void frustumCulling() {
		Matrix4f m = new Matrix4f();
		m.setIdentity();
		m.m00 = 2; // left and right planes at x = -0.5 and 0.5
		cam.updateFrustumPlanes(m);
		// With extents of 0.15 the point at x -0.6 reaches past the left plane at -0.5 and is
		// kept; with 0.05 it does not.
		assertTrue(cam.isInView(new float[] { -0.6f, 0, 0, 0.15f, 0.15f }, null));
		assertFalse(cam.isInView(new float[] { -0.6f, 0, 0, 0.05f, 0.05f }, null));
		// z 2 lies outside the identity matrix's depth range even with a centred x and y.
		assertFalse(cam.isInView(new float[] { 0, 0, 2, 0.5f, 0.5f }, null));
	}
}
