/*
 * Bakes ambient occlusion for BoxOnFloor's floor and box through AmbientOcclusion's Init step, a
 * per-object Exec step and the End step, then reads occlusion back by position. Per-vertex results
 * come from occlusionValues, and per-texture results come from the texel under a vertex's AO UV. A
 * value of 1 means unoccluded. A further test forces low memory during Init, checks that Init
 * reports ERROR and leaves the module uninitialized, and checks that a later bake still works.
 */
package net.dalmedex.render.baking.ao;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;
import net.dalmedex.common.utilities.MemoryWarningSystem;
import net.dalmedex.render.kdtree.KDTreeOptions;
import net.dalmedex.render.renderstyles.RenderStyleShadingEnum;

public class AmbientOcclusionTest {

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	/** Runs Init, Exec for each object and End, as the viewer does; returns the worker. */
	static AOWorker bake(RenderStyleShadingEnum style, boolean kd, AmbientOcclusionOptions opts) {
		AOWorkerBase w = new AOWorkerBase(style);
		w.setAoOptions(opts);
		ArrayList<AoGeometry> objs = new ArrayList<AoGeometry>(Arrays.asList(BoxOnFloor.floor(), BoxOnFloor.box()));
		// Init must come before any Exec. Objects are then run by index in list order, floor 0 and
		// box 1, and End gets the same kd flag.
		assertEquals(AmbientOcclusionStatus.OK, AmbientOcclusion.computeAmbientOcclusionInit(w, objs, 4, true, kd, null,
				new KDTreeOptions(1, 35, 8), false));
		for (int i = 0; i < objs.size(); i++)
			assertEquals(AmbientOcclusionStatus.OK, AmbientOcclusion.computeAmbientOcclusionExec(w, i, 2f, true, false, false, 0, 0,
					0, 0, null, 0, 0, false));
		AmbientOcclusion.computeAmbientOcclusionEnd(w, kd);
		return w;
	}

	/** Mean occlusion of the corners at (x, y, 0). */
	static float at(AmbientOcclusionObject o, float x, float y) {
		// Coordinates are compared exactly, which works because multiples of .5 are exact in
		// float.
		float[] c = o.object.getCoords();
		float s = 0;
		int n = 0;
		for (int i = 0; i < c.length / 3; i++)
			if (c[i * 3] == x && c[i * 3 + 1] == y && c[i * 3 + 2] == 0) {
				s += o.occlusionValues[i];
				n++;
			}
		assertTrue(n > 0);
		return s / n;
	}

	@Test
	public void perVertexFloorBesideBoxIsDarkerThanFarFloorAndBoxTop() {
		// The same bounds must hold with the kd-tree and without it.
		for (boolean kd : new boolean[] { true, false }) {
			AOWorker w = bake(RenderStyleShadingEnum.VERTEX_AO_SHADED, kd, new AmbientOcclusionOptions());
			AmbientOcclusionObject floor = w.getAoObjs()[0], box = w.getAoObjs()[1];
			// (1.5, 0) is half a unit from the box side at x = 1, so rays toward the box are
			// blocked.
			assertTrue("kd " + kd, at(floor, 1.5f, 0) < 0.85f);
			// The far corner (3.5, 3.5) must come out exactly 1, fully open.
			assertEquals(1f, at(floor, 3.5f, 3.5f), 0f);
			// Box face 0 is the top at z = 2, built from corner (-1,-1,2), so its six corners see
			// nothing above.
			for (int i = 0; i < 6; i++) // the top face's corners
				assertEquals(1f, box.occlusionValues[i], 0f);
		}
	}

	@Test
	public void perTextureFloorBesideBoxIsDarkerThanFarFloor() {
		AmbientOcclusionOptions opts = new AmbientOcclusionOptions();
		// Overriding the texture size fixes the AO texture at 128.
		opts.setOverrideTextureSize(true);
		opts.setOverridingTextureSize(128);
		AOWorker w = bake(RenderStyleShadingEnum.TEXTURE_AO_SHADED, true, opts);
		AmbientOcclusionObject floor = w.getAoObjs()[0];
		assertEquals(1f, texel(floor, 3.5f, 3.5f), 0.001f);
		assertTrue(texel(floor, 1.5f, 0) < 0.85f);
	}

	@Test
	public void lowMemoryInitLeavesTheSamplesToBeMadeAndTheLastTriangleSubdivides() throws Exception {
		// Reset so that Init runs again after the bakes done by other tests.
		AmbientOcclusion.alreadyInitialized = false;
		AOWorkerBase w = new AOWorkerBase(RenderStyleShadingEnum.VERTEX_AO_SHADED) {
			public void setAoObjs(AmbientOcclusionObject[] o) {
				super.setAoObjs(o);
				try { // memory runs low once the objects are made
					// Sets MemoryWarningSystem's private static memoryLow flag through reflection.
					Field low = MemoryWarningSystem.class.getDeclaredField("memoryLow");
					low.setAccessible(true);
					low.set(null, true);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		};
		w.setAoOptions(new AmbientOcclusionOptions());
		// Init sees the flag once the objects are set and returns ERROR.
		assertEquals(AmbientOcclusionStatus.ERROR, AmbientOcclusion.computeAmbientOcclusionInit(w,
				new ArrayList<AoGeometry>(Arrays.asList(BoxOnFloor.box())), 4, true, false, null, null, true));
		// The failed Init must not mark the module as initialized.
		assertFalse(AmbientOcclusion.alreadyInitialized);
		// A normal bake straight afterwards still gives the open far floor corner the value 1.
		assertEquals(1f, at(bake(RenderStyleShadingEnum.VERTEX_AO_SHADED, false, new AmbientOcclusionOptions()).getAoObjs()[0], 3.5f, 3.5f), 0f);

		AmbientOcclusionObject box = new AmbientOcclusionObject(BoxOnFloor.box(), false, new AmbientOcclusionOptions());
		// Subdividing the box's last triangle with the flag value 0x07 adds four new faces.
		box.subdivideFace(0, box.numFaces - 1, false, 0x07);
		assertEquals(4, box.newFaces.size());
	}

	/** The texture value under the AO UV of the floor corner at (x, y, 0). */
	static float texel(AmbientOcclusionObject o, float x, float y) {
		// Matches by x and y only and uses the first corner found.
		float[] c = o.object.getCoords(), uv = o.object.getAoUvCoords();
		for (int i = 0; i < c.length / 3; i++)
			if (c[i * 3] == x && c[i * 3 + 1] == y)
				return o.getTexture()[(int) (uv[i * 2 + 1] * o.getTextureHeight()) * o.getTextureWidth()
						+ (int) (uv[i * 2] * o.getTextureWidth())];
		// Having no corner at that position is a test failure.
		throw new AssertionError();
	}
}
