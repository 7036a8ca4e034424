/*
 * Implements AoGeometry over plain arrays so the AO and kd-tree tests can bake a fixed scene.
 * floor builds 16 x 16 cells of two triangles each, 512 faces, and box builds 6 quads of two
 * triangles, 12 faces. Every triangle owns its three vertices and the indices start as the
 * identity. Face normals come from the cross product of each triangle's two edges from its first
 * corner. Vertex normals come from groups of corners that share a position. shallowCopy shares
 * every array with the original.
 */
package net.dalmedex.render.baking.ao;

import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.geometry.IntHashMap;
import net.dalmedex.icescenegraph.geometry.VertexIndexList;
import net.dalmedex.icescenegraph.geometry.VertexIndexListArray;

/** Test scene for AO: a floor grid (z=0, -4..4, step 0.5) and a box (-1,-1,0)-(1,1,2), as exploded triangles. */
public class BoxOnFloor implements AoGeometry {
	/**
	 * The constructor fills only coords, indices, faceNormals, vnormals and hm; the rest stay null
	 * until set through their setters.
	 */
	float[] coords, uvs, aoUvs, faceNormals, vnormals, occl;
	int[] indices;
	IntHashMap hm;
	AoShadingData sd;

	public static BoxOnFloor floor() {
		// Each of the 16 * 16 cells takes 18 floats: 2 triangles of 3 corners of 3 floats.
		float[] c = new float[16 * 16 * 18];
		int k = 0;
		for (int i = 0; i < 16; i++)
			for (int j = 0; j < 16; j++) {
				// Cell (i, j) starts at x = -4 + .5i and y = -4 + .5j and spans .5, so the last
				// cell ends at 4.
				float x = -4 + i * .5f, y = -4 + j * .5f, X = x + .5f, Y = y + .5f;
				// Both triangles run counter-clockwise seen from +z, so their normals point up.
				for (float v : new float[] { x, y, 0, X, y, 0, X, Y, 0, x, y, 0, X, Y, 0, x, Y, 0 })
					c[k++] = v;
			}
		return new BoxOnFloor(c);
	}

	public static BoxOnFloor box() {
		// 36 corners: 6 faces, each of 2 triangles.
		float[] c = new float[36 * 3];
		int k = 0;
		// each face: corner, two edges (counter-clockwise seen from outside)
		float[][] f = { { -1, -1, 2, 2, 0, 0, 0, 2, 0 }, { -1, -1, 0, 0, 2, 0, 2, 0, 0 }, { -1, -1, 0, 2, 0, 0, 0, 0, 2 },
				{ -1, 1, 0, 0, 0, 2, 2, 0, 0 }, { -1, -1, 0, 0, 0, 2, 0, 2, 0 }, { 1, -1, 0, 0, 2, 0, 0, 0, 2 } };
		for (float[] q : f)
			for (int t : new int[] { 0, 1, 3, 0, 3, 2 })
				for (int a = 0; a < 3; a++)
					c[k++] = q[a] + ((t & 1) != 0 ? q[3 + a] : 0) + ((t & 2) != 0 ? q[6 + a] : 0);
		return new BoxOnFloor(c);
	}

	BoxOnFloor(float[] c) {
		coords = c;
		// Identity indices: vertex i is coordinate triple i.
		indices = new int[c.length / 3];
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
		// c.length / 3 floats give 3 floats for each of the c.length / 9 triangles.
		faceNormals = new float[c.length / 3];
		for (int f = 0; f < faceNormals.length / 3; f++) {
			Vector3f a = new Vector3f(c[f * 9 + 3] - c[f * 9], c[f * 9 + 4] - c[f * 9 + 1], c[f * 9 + 5] - c[f * 9 + 2]);
			Vector3f n = new Vector3f(c[f * 9 + 6] - c[f * 9], c[f * 9 + 7] - c[f * 9 + 1], c[f * 9 + 8] - c[f * 9 + 2]);
			// First edge crossed with second edge gives the counter-clockwise normal. For a floor
			// triangle, (.5,0,0) x (.5,.5,0) = (0,0,.25), which normalizes to (0,0,1).
			n.cross(a, n);
			n.normalize();
			put(n, faceNormals, f * 3);
		}
		// This step needs the face normals computed just above.
		createVertexNormalsAndSharedIndices(true);
	}

	/**
	 * Shares the arrays with o instead of copying them.
	 */
	BoxOnFloor(BoxOnFloor o) {
		coords = o.coords; indices = o.indices; uvs = o.uvs; aoUvs = o.aoUvs; faceNormals = o.faceNormals;
		vnormals = o.vnormals; hm = o.hm; occl = o.occl; sd = o.sd;
	}

	/** As the viewer does: groups the corners at one position by face normal, then sums each group's normals. */
	public void createVertexNormalsAndSharedIndices(boolean share) {
		hm = new IntHashMap();
		// The cosine of 45 degrees is the threshold passed to VertexIndexListArray for grouping.
		float cos = (float) Math.cos(Math.toRadians(45));
		for (int v = 0; v < indices.length; v++) {
			// The key is built from the position only, with null passed as the second input.
			IntHashMap.HashKey key = VertexIndexListArray.makeHashKey(coords, null, indices[v]);
			VertexIndexListArray a = (VertexIndexListArray) hm.get(key);
			if (a == null)
				hm.put(key, new VertexIndexListArray(v, faceNormals, 3, cos));
			else
				a.addIndex(v, faceNormals, 3, cos);
		}
		// One normal for each coordinate triple.
		vnormals = new float[coords.length];
		for (Object a : hm.getValues())
			for (VertexIndexList l : ((VertexIndexListArray) a).getLists()) {
				// Each group's normal is written to every corner in that group.
				Vector3f n = l.calc(faceNormals, 3);
				for (int j = 0; j < l.getSize(); j++)
					put(n, vnormals, indices[l.getVertexIndex(j)] * 3);
			}
	}

	static void put(Vector3f n, float[] a, int i) {
		a[i] = n.x; a[i + 1] = n.y; a[i + 2] = n.z;
	}

	public void explodeIndices() {
		// Copies each indexed triple into its own slot so that the indices become the identity
		// again. With identity input this changes nothing.
		float[] c = new float[indices.length * 3];
		for (int i = 0; i < indices.length; i++) {
			System.arraycopy(coords, indices[i] * 3, c, i * 3, 3);
			indices[i] = i;
		}
		coords = c;
	}

	public float[] getAABB() {
		// The result holds min x, y, z, then max x, y, z.
		float[] b = { 1e9f, 1e9f, 1e9f, -1e9f, -1e9f, -1e9f };
		for (int i = 0; i < coords.length; i++) {
			b[i % 3] = Math.min(b[i % 3], coords[i]);
			b[3 + i % 3] = Math.max(b[3 + i % 3], coords[i]);
		}
		return b;
	}

	public float[] getCoords() { return coords; }
	public void setCoords(float[] c) { coords = c; }
	public int[] getIndices() { return indices; }
	public void setIndices(int[] i) { indices = i; }
	public float[] getUvCoords() { return uvs; }
	public void setUvCoords(float[] u) { uvs = u; }
	public float[] getAoUvCoords() { return aoUvs; }
	public void setAoUvCoords(float[] u) { aoUvs = u; }
	public AoGeometry shallowCopy() { return new BoxOnFloor(this); }
	public float[] getFaceNormals() { return faceNormals; }
	public void setFaceNormals(float[] n) { faceNormals = n; }
	public float[] getVNormals() { return vnormals; }
	public void setVNormals(float[] n) { vnormals = n; }
	public IntHashMap getVNormalsHashMap() { return hm; }
	public void setVNormalsHashMap(IntHashMap h) { hm = h; }
	public float[] getOcclusionValues() { return occl; }
	public void setOcclusionValues(float[] o) { occl = o; }
	public float[] getColors() { return null; }
	public void updateColorsAccordingToOptions() {}
	/**
	 * Both counts are equal because every triangle owns its corners.
	 */
	public int getUniqueCoordCount() { return coords.length / 3; }
	public int getCoordCount() { return coords.length / 3; }
	public int getTriangleCount() { return indices.length / 3; }
	public AoShadingData getAoShadingData() { return sd; }
	public void setAoShadingData(AoShadingData s) { sd = s; }
	public boolean isGhostObject() { return false; }
	public void setAOTexture(AmbientOcclusionObject o, float[] colors, float[] aoUVs, int i, int j) {}
}
