/*
 * Tests how corners at one position are grouped for smooth normals: makeHashKey puts corners a
 * hair apart under one key, VertexIndexListArray sorts them into lists whose faces are within the
 * given cosine, each list averages its normals, and splitBasedOnUvs moves corners with their own
 * uvs into new lists.
 */
package net.dalmedex.icescenegraph.geometry;

import static org.junit.Assert.*;

import javax.vecmath.Vector3f;

import org.junit.BeforeClass;
import org.junit.Test;

import net.dalmedex.TestClient;

public class VertexIndexListArrayTest {

	@BeforeClass
	public static void client() {
		TestClient.get();
	}

	// Four triangles meeting at the origin (corner 0 of each): two on the floor (+z), one tilted 30 degrees
	// from the floor, one wall (+x). The last corners sit 1e-6 off the origin.
	static final float[] NORMALS = { 0, 0, 1, 0, 0, 1, 0, .5f, .8660254f, 1, 0, 0 };
	/**
	 * Twelve corners of x, y, z; the tests use corners 0, 3, 6 and 9, one from each triangle.
	 */
	static final float[] VERTS = { 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, -1, 0, 0, 0, -1, 0, 0, 0, 0, 1, 1, 0, 2, 1, 1,
			1e-6f, 0, 0, 0, 1, 0, 0, 0, 1 };

	@Test
	public void cornersAtOnePositionGroupBySmoothingAngleAndAverageNormals() {
		IntHashMap hm = new IntHashMap();
		// cos 45° ≈ 0.707: the floors and the 30° tilt (dot 0.866) qualify, the wall (dot 0) does
		// not.
		float cos = (float) Math.cos(Math.toRadians(45));
		for (int v : new int[] { 0, 3, 6, 9 }) {
			IntHashMap.HashKey key = VertexIndexListArray.makeHashKey(VERTS, null, v);
			VertexIndexListArray a = (VertexIndexListArray) hm.get(key);
			if (a == null)
				hm.put(key, new VertexIndexListArray(v, NORMALS, 3, cos));
			else
				a.addIndex(v, NORMALS, 3, cos);
		}
		// All four corners, including the one 1e-6 off, fall under one key.
		assertEquals(1, hm.getValues().size());
		VertexIndexList[] lists = ((VertexIndexListArray) hm.getValues().get(0)).getLists();
		assertEquals(2, lists.length);
		assertArrayEquals(new int[] { 0, 3, 6 }, new int[] { lists[0].getVertexIndex(0), lists[0].getVertexIndex(1), lists[0].getVertexIndex(2) });
		assertEquals(3, lists[0].getSize());
		Vector3f n = lists[0].calc(NORMALS, 3);
		// The sum (0,0,1) + (0,0,1) + (0,0.5,0.866) = (0, 0.5, 2.866), normalised.
		Vector3f expect = new Vector3f(0, .5f, 2.8660254f);
		expect.normalize();
		assertTrue(n.epsilonEquals(expect, 1e-6f));
		assertTrue(lists[1].calc(NORMALS, 3).epsilonEquals(new Vector3f(1, 0, 0), 0));
		// Corner 9 is found in the wall's list.
		assertSame(lists[1], VertexIndexListArray.getListWithVertex(hm, VERTS, null, 0, 9));
	}

	@Test
	public void facesAtRightAnglesNeverShareAGroupAndUvsSplitGroups() {
		// Even with a threshold of -1, floor corner 0 and wall corner 9 end in separate lists,
		// while floor corners 0 and 3 share one.
		VertexIndexListArray a = new VertexIndexListArray(0, NORMALS, 3, -1f);
		a.addIndex(9, NORMALS, 3, -1f);
		a.addIndex(3, NORMALS, 3, -1f);
		assertEquals(2, a.getLists().length);
		assertEquals(2, a.getLists()[0].getSize()); // 0 and 3

		float[] uvs = new float[24];
		// Two uv values per corner, so index 6 is corner 3's u.
		uvs[6] = .5f; // corner 3 has its own uv
		// At 0.7 corners 0, 3 and 6 first share one list.
		VertexIndexListArray b = new VertexIndexListArray(0, NORMALS, 3, .7f);
		b.addIndex(3, NORMALS, 3, .7f);
		b.addIndex(6, NORMALS, 3, .7f);
		b.getLists()[0].calc(NORMALS, 3);
		b.splitBasedOnUvs(uvs, null);
		assertEquals(2, b.getLists().length);
		assertEquals(2, b.getLists()[0].getSize()); // 0 and 6
		assertEquals(3, b.getLists()[1].getVertexIndex(0));
		// The list split off by uv carries a normal although calc ran only on the first list.
		assertNotNull(b.getLists()[1].getNormal());
	}
}
