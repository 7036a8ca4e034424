/*
 * Generates radius-2 spheres and hemispheres through SphereGeneration and checks each point's
 * distance from the centre, the z extent and the UV range. The check helper calls the overload
 * without a centre when c is null and then measures against the origin.
 */
package net.dalmedex.icescenegraph.geometry.primitives;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.vecmath.Point2f;
import javax.vecmath.Point3f;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;
import net.dalmedex.icescenegraph.geometry.primitives.SphereGeneration.SphereType;

public class SphereGenerationTest {

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	/** Checks every point lies on the sphere about c and within the z range. */
	static void check(SphereType type, Point3f c, float zMin, float zMax) {
		ArrayList<Point3f> points = new ArrayList<Point3f>();
		ArrayList<Point2f> uvs = new ArrayList<Point2f>();
		if (c == null)
			SphereGeneration.generateSphereCoordinates(2, type, points, uvs);
		else
			SphereGeneration.generateSphereCoordinates(2, c, type, points, uvs);
		// Expects 1024 points whatever the type, so each hemisphere is sampled as densely as the
		// full sphere.
		assertEquals(16 * 16 * 4, points.size());
		assertEquals(points.size(), uvs.size());
		Point3f o = c == null ? new Point3f() : c;
		// The starting bounds lie far outside the radius, so the first point replaces both.
		float lo = 1e9f, hi = -1e9f;
		for (int i = 0; i < points.size(); i++) {
			Point3f p = points.get(i);
			assertEquals(type + " " + i, 2, p.distance(o), 1e-3);
			lo = Math.min(lo, p.z);
			hi = Math.max(hi, p.z);
			// U may span the full [0, 1], while V must stay within [.005, .995].
			assertTrue(uvs.get(i).x >= 0 && uvs.get(i).x <= 1 && uvs.get(i).y >= .005f && uvs.get(i).y <= .995f);
		}
		assertEquals(zMin, lo, 1e-4);
		assertEquals(zMax, hi, 1e-4);
	}

	@Test
	public void sphereAndHemispheresLieOnTheRadius() {
		// Centre (1, 2, 3) with radius 2 puts z between 3 - 2 = 1 and 3 + 2 = 5.
		check(SphereType.SPHERE, new Point3f(1, 2, 3), 1, 5);
		check(SphereType.HEMISPHERE_TOP, null, 0, 2);
		check(SphereType.HEMISPHERE_BOTTOM, null, -2, 0);
	}
}
