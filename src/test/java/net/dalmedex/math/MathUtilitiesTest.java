/*
 * Checks MathUtilities helpers with hand-worked numbers: point tolerance, bounding boxes, triangle
 * area and containment, power-of-two rounding, ray-box and ray-face hits, then Quat rotation and
 * Plane distance. The return codes of intersectBB and intersectFace are compared as plain
 * integers. FloatObj holders carry the hit distances out of those calls.
 */
package net.dalmedex.math;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;
import net.dalmedex.math.MathUtilities.FloatObj;
import net.dalmedex.render.baking.ao.AmbientOcclusionObject;
import net.dalmedex.render.baking.ao.BoxOnFloor;

public class MathUtilitiesTest {

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	@Test
	public void compareBoundsAndAreas() {
		// The points differ by exactly .5 on x, so a tolerance of .5 still counts them as the
		// same; 3.6 against 3 on z exceeds it.
		assertTrue(MathUtilities.isSamePoint(new Point3f(1, 2, 3), new Point3f(1.5f, 2, 3), .5f));
		assertFalse(MathUtilities.isSamePoint(new float[] { 1, 2, 3 }, new float[] { 1, 2, 3.6f }, .5f));
		// The flat array is read as the xyz triples (1,-2,3) and (-4,5,-6), giving the per-axis
		// min and max.
		Point3f[] bb = MathUtilities.calcAABBXYZ(new float[] { 1, -2, 3, -4, 5, -6 });
		assertEquals(new Point3f(-4, -2, -6), bb[0]);
		assertEquals(new Point3f(1, 5, 3), bb[1]);
		bb = MathUtilities.calcAABBXYZ(Arrays.asList(new Point3f(1, -2, 3), new Point3f(-4, 5, -6)));
		assertEquals(new Point3f(1, 5, 3), bb[1]);
		// The XY rectangle keeps the x and y bounds and sets z to 0.
		assertEquals(new Point3f(1, 5, 0), MathUtilities.calcAxisAlignedBoundingRectXY(Arrays.asList(new Point3f(1, -2, 3), new Point3f(-4, 5, -6)))[1]);
		// Legs of 3 along x and 4 along z give an area of 3 * 4 / 2 = 6.
		assertEquals(6, MathUtilities.getTriangleArea(new Point3f(0, 0, 1), new Point3f(3, 0, 1), new Point3f(0, 0, 5)), 1e-5);
		assertTrue(MathUtilities.pointInTriangle(new Point3f(1, 0, 2), new Point3f(0, 0, 1), new Point3f(3, 0, 1), new Point3f(0, 0, 5)));
		// (3,0,4) lies beyond the hypotenuse from (3,0,1) to (0,0,5), since 3/3 + 3/4 > 1.
		assertFalse(MathUtilities.pointInTriangle(new Point3f(3, 0, 4), new Point3f(0, 0, 1), new Point3f(3, 0, 1), new Point3f(0, 0, 5)));
		// Without the flag the nearer power wins, so 12 gives 16 and 11 gives 8. With it, an exact
		// 8 still goes up to 16, and 100 is capped at the 64 limit.
		assertEquals(16, MathUtilities.nearestPowerOfTwo(12, 256, false));
		assertEquals(8, MathUtilities.nearestPowerOfTwo(11, 256, false));
		assertEquals(16, MathUtilities.nearestPowerOfTwo(8, 256, true));
		assertEquals(64, MathUtilities.nearestPowerOfTwo(100, 64, true));
	}

	@Test
	public void rayBoxOutsideInsideAndMiss() {
		// The box runs from (0,0,0) to (2,2,2). inv holds 1/d per axis and is infinite where the
		// ray is parallel to that axis.
		float[] min = { 0, 0, 0 }, max = { 2, 2, 2 };
		FloatObj near = new FloatObj(), far = new FloatObj();
		Vector3f d = new Vector3f(-1, 0, 0), inv = new Vector3f(-1, 1 / 0f, 1 / 0f);
		// From x = 5 heading -x, the ray enters at x = 2 (distance 3) and leaves at x = 0
		// (distance 5).
		assertEquals(3, MathUtilities.intersectBB(d, inv, new Point3f(5, 1, 1), 10, min, max, near, far, false));
		assertEquals(3, near.f, 1e-6);
		assertEquals(5, far.f, 1e-6);
		// Starting inside, the same ray returns 2 with the last flag false and 3 with it true.
		// near is then -1, because the x = 2 face lies one unit behind the origin.
		assertEquals(2, MathUtilities.intersectBB(d, inv, new Point3f(1, 1, 1), 10, min, max, near, far, false));
		assertEquals(3, MathUtilities.intersectBB(d, inv, new Point3f(1, 1, 1), 10, min, max, near, far, true));
		assertEquals(-1, near.f, 1e-6);
		assertEquals(1, MathUtilities.intersectBB(d, inv, new Point3f(-1, 1, 1), 10, min, max, near, far, false)); // behind
		// y = 3 is outside 0..2 and dy is 0, so the y slab is never entered.
		assertEquals(1, MathUtilities.intersectBB(d, inv, new Point3f(5, 3, 1), 10, min, max, near, far, false)); // parallel, outside
		d = new Vector3f(-1, 1, 0);
		inv = new Vector3f(-1, 1, 1 / 0f);
		// From (5,0) moving (-1,1) in xy, y leaves the box at t = 2, before x enters it at t = 3.
		assertEquals(1, MathUtilities.intersectBB(d, inv, new Point3f(5, 0, 1), 10, min, max, near, far, false)); // passes above
	}

	@Test
	public void rayFaceHitsFrontFaceInsideTriangleWithinDistance() {
		// BoxOnFloor's first grid cell at (-4,-4) is split into faces 0 and 1.
		BoxOnFloor floor = BoxOnFloor.floor();
		new AmbientOcclusionObject(floor, false, null); // gives the floor its shading data
		FloatObj near = new FloatObj();
		Vector3f down = new Vector3f(0, 0, -1);
		// face 0 is (-4,-4),(-3.5,-4),(-3.5,-3.5); face 1 its other half
		assertEquals(0, MathUtilities.intersectFace(floor, 0, down, new Point3f(-3.6f, -3.9f, 2), 5, near, false));
		assertEquals(2, near.f, 1e-6);
		// The same point is outside face 1, so the result 1 means no hit.
		assertEquals(1, MathUtilities.intersectFace(floor, 1, down, new Point3f(-3.6f, -3.9f, 2), 5, near, false));
		// A maximum distance of 1.5 stops short of the plane 2 away.
		assertEquals(1, MathUtilities.intersectFace(floor, 0, down, new Point3f(-3.6f, -3.9f, 2), 1.5f, near, false));
		// Coming from below, the ray meets the face's back, which counts only when the last
		// argument is true.
		assertEquals(1, MathUtilities.intersectFace(floor, 0, new Vector3f(0, 0, 1), new Point3f(-3.6f, -3.9f, -2), 5, near, false));
		assertEquals(0, MathUtilities.intersectFace(floor, 0, new Vector3f(0, 0, 1), new Point3f(-3.6f, -3.9f, -2), 5, near, true));
	}

	@Test
	public void quatRotatesAboutAxisAndCentreAndPlaneMeasuresDistance() {
		// The axis (2,0,0) is not unit length, yet 90 degrees about x still takes (0,1,0) to
		// (0,0,1).
		Point3f p = new Quat(new Vector3f(2, 0, 0), 90f).rotate(new Point3f(0, 1, 0));
		assertTrue(p.toString(), p.epsilonEquals(new Point3f(0, 0, 1), 1e-6f));
		// 180 degrees about z through the centre (1,1,0) mirrors x about 1, so x = 2 goes to 0
		// while z stays at 5.
		p = new Quat(new Vector3f(0, 0, 1), 180f, new Point3f(1, 1, 0)).rotate(new Point3f(2, 1, 5));
		assertTrue(p.toString(), p.epsilonEquals(new Point3f(0, 1, 5), 1e-6f));

		Plane plane = new Plane();
		// Normal (0,0,2) through a point at z = 2 gives the plane z = 2 once normalized. Points at
		// z = 5 and z = -1 are both 3 away, so the distance is unsigned.
		plane.setCoefficients(new Vector3f(0, 0, 2), new Point3f(7, 7, 2));
		plane.normalize();
		assertEquals(3, MathUtilities.distanceBetweenPointAndPlane(new float[] { plane.a, plane.b, plane.c, plane.d }, new float[] { 1, 1, 5 }), 1e-6);
		assertEquals(3, MathUtilities.distanceBetweenPointAndPlane(new float[] { plane.a, plane.b, plane.c, plane.d }, new float[] { 1, 1, -1 }), 1e-6);

		Vector3f axis = new Vector3f(); // opposite ups along Z turn about an axis across Z
		// Opposite vectors have no defined cross product, yet a unit axis perpendicular to z still
		// comes back.
		MathUtilities.calcAxisBetweenVectors(new Vector3f(0, 0, 1), new Vector3f(0, 0, -1), axis);
		assertEquals(1, axis.length(), 1e-6);
		assertEquals(0, axis.z, 1e-6);
	}
}
