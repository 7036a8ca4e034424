/*
 * Builds one kd-tree over BoxOnFloor's floor and box by running AO Init with kd enabled. It then
 * checks the tree's leaves and AmbientOcclusion.shadeOneSample, which here returns 0 for a blocked
 * ray and 1 for an open one. The worker and its tree are built once in @BeforeClass and shared by
 * all tests.
 */
package net.dalmedex.render.kdtree;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;
import net.dalmedex.render.baking.ao.AOWorkerBase;
import net.dalmedex.render.baking.ao.AmbientOcclusion;
import net.dalmedex.render.baking.ao.AmbientOcclusionOptions;
import net.dalmedex.render.baking.ao.AoGeometry;
import net.dalmedex.render.baking.ao.BoxOnFloor;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public class KDTreeTest {

	static AOWorkerBase w;

	@BeforeClass
	public static void build() {
		TestClient.get();
		w = new AOWorkerBase(RenderStyleShadingEnum.VERTEX_AO_SHADED);
		w.setAoOptions(new AmbientOcclusionOptions());
		ArrayList<AoGeometry> objs = new ArrayList<AoGeometry>(Arrays.asList(BoxOnFloor.floor(), BoxOnFloor.box()));
		// Init with the kd flag set builds the tree held by the worker; no Exec step is needed for
		// these tests.
		AmbientOcclusion.computeAmbientOcclusionInit(w, objs, 4, true, true, null, new KDTreeOptions(1, 35, 8), false);
	}

	static void leafFaces(KDTreeNode n, HashSet<Integer> faces) {
		if (n == null)
			return;
		// Only AXIS_NONE leaves hold objects; both children are walked for every node.
		if (n.axis == KDTree.AXIS_NONE)
			for (KDTreeObject o : n.objList)
				for (int f : o.faceIndices)
					faces.add(o.isgObjectIndex * 10000 + f);
		leafFaces(n.left, faces);
		leafFaces(n.right, faces);
	}

	@Test
	public void treeSplitsAndKeepsEveryFaceInItsLeaves() {
		KDTree t = w.getKdTree();
		assertNotEquals(KDTree.AXIS_NONE, t.root.axis);
		HashSet<Integer> faces = new HashSet<Integer>();
		leafFaces(t.root, faces);
		// 512 floor faces plus 12 box faces, each counted once even when it sits in several
		// leaves.
		assertEquals(512 + 12, faces.size());
	}

	static float ray(KDTree t, float ox, float oy, float oz, float dx, float dy, float dz, float dist, int obj, int face, boolean two) {
		Vector3f d = new Vector3f(dx, dy, dz);
		// Directions are normalized here so callers can pass unscaled ones.
		d.normalize();
		return AmbientOcclusion.shadeOneSample(w, t, d, new Point3f(ox, oy, oz), dist, obj, face, two);
	}

	@Test
	public void shadeOneSampleHitsFrontFacesWithinDistanceOnly() {
		// Each case runs with the tree and with null, and both must give the same answer.
		for (KDTree t : new KDTree[] { w.getKdTree(), null }) {
			// From (1.5, 0) just above the floor, the ray heading -x meets the box side at x = 1,
			// well within 2.
			assertEquals(0f, ray(t, 1.5f, 0, .01f, -1, 0, .2f, 2, 0, 0, false), 0); // box side
			assertEquals(1f, ray(t, 1.5f, 0, .01f, 1, 0, .2f, 2, 0, 0, false), 0); // away from the box
			assertEquals(1f, ray(t, 3, 3, -1, 0, 0, 1, 2, 0, 9, false), 0); // floor from below
			assertEquals(0f, ray(t, 3, 3, -1, 0, 0, 1, 2, 0, 9, true), 0); // ... double-sided
		}
		KDTree t = w.getKdTree();
		// From z = 3 straight down, the box top is 1 away and is hit within 2.5. A limit of .5
		// stops short of it, and naming object 1, face 0 excludes that top face.
		assertEquals(0f, ray(t, .5f, -.5f, 3, 0, 0, -1, 2.5f, 0, 0, false), 0); // box top
		assertEquals(1f, ray(t, .5f, -.5f, 3, 0, 0, -1, .5f, 0, 0, false), 0); // beyond distance
		assertEquals(1f, ray(t, .5f, -.5f, 3, 0, 0, -1, 2.5f, 1, 0, false), 0); // its own face
	}
}
