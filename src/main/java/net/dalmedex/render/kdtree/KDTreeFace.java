/*
 * Stores one triangle's index and its axis-aligned bounds, with index -1 until set. initMaxMin
 * computes the bounds from a geometry's flat coordinate and index arrays. setMax and setMin
 * overwrite a single axis bound.
 */
package net.dalmedex.render.kdtree;

import net.dalmedex.render.baking.ao.AoGeometry;

public class KDTreeFace {
	float minbb_x = 0;
	float minbb_y = 0;
	float minbb_z = 0;
	float maxbb_x = 0;
	float maxbb_y = 0;
	float maxbb_z = 0;
	
	public int index = -1;
	
	public KDTreeFace() {
	}
	
	/**
	 * Copies the index and all six bounds from face.
	 */
	public KDTreeFace(KDTreeFace face) {
		this();
		this.index = face.index;
		this.maxbb_x = face.maxbb_x;
		this.maxbb_y = face.maxbb_y;
		this.maxbb_z = face.maxbb_z;
		this.minbb_x = face.minbb_x;
		this.minbb_y = face.minbb_y;
		this.minbb_z = face.minbb_z;
	}
	
	/**
	 * Triangle face uses indices[face*3 .. face*3+2], and vertex v's x, y and z sit at verts[v*3
	 * .. v*3+2]. For example, face 2 reads indices[6], [7] and [8].
	 */
	public void initMaxMin(AoGeometry isgObject, int face) {
		float[] verts = isgObject.getCoords();
		int[] indices = isgObject.getIndices();
		maxbb_x = verts[indices[face*3]*3];
		maxbb_y = verts[indices[face*3]*3+1];
		maxbb_z = verts[indices[face*3]*3+2];
		minbb_x = maxbb_x;
		minbb_y = maxbb_y;
		minbb_z = maxbb_z;
		// Starts at the second vertex because the first one seeded both min and max.
		for(int j=1; j<3; j++) {
			if(maxbb_x < verts[indices[face*3+j]*3]) {
				maxbb_x = verts[indices[face*3+j]*3];
			}
			if(maxbb_y < verts[indices[face*3+j]*3+1]) {
				maxbb_y = verts[indices[face*3+j]*3+1];
			}
			if(maxbb_z < verts[indices[face*3+j]*3+2]) {
				maxbb_z = verts[indices[face*3+j]*3+2];
			}
			if(minbb_x > verts[indices[face*3+j]*3]) {
				minbb_x = verts[indices[face*3+j]*3];
			}
			if(minbb_y > verts[indices[face*3+j]*3+1]) {
				minbb_y = verts[indices[face*3+j]*3+1];
			}
			if(minbb_z > verts[indices[face*3+j]*3+2]) {
				minbb_z = verts[indices[face*3+j]*3+2];
			}
		}		

	}
	
	/**
	 * Axis 0 is x, 1 is y and 2 is z; any other value changes nothing.
	 */
	public void setMax(int axis, float newMax) {
		switch(axis) {
			case 0:
				maxbb_x = newMax;
				break;
			case 1:
				maxbb_y = newMax;
				break;
			case 2:
				maxbb_z = newMax;
				break;
		}
	}
	public void setMin(int axis, float newMin) {
		switch(axis) {
			case 0:
				minbb_x = newMin;
				break;
			case 1:
				minbb_y = newMin;
				break;
			case 2:
				minbb_z = newMin;
				break;
		}
	}
}
