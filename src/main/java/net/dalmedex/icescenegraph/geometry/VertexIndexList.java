/*
 * Keeps a growing set of vertex indices that share one smoothed normal, and computes that normal
 * from the face normals the indices map to. Indices are appended one at a time, then calc or
 * setNormal fills the normal that getNormal returns.
 */
package net.dalmedex.icescenegraph.geometry;

import javax.vecmath.Vector3f;

public class VertexIndexList{
	private int[] indexArray;
	private Vector3f vnormal;
	
	public VertexIndexList(int vertexIndex){
		addVertexIndex(vertexIndex);
	}
	
	/**
	 * Grows the array by exactly one slot per call and copies the old entries, so adding n indices
	 * costs O(n^2) copies. Duplicate indices are kept.
	 */
	public void addVertexIndex(int vertexIndex){
    	int newSize = 1;
    	if(indexArray == null){
    		newSize = 1;
    		indexArray = new int[newSize];
    	}else{
    		newSize = indexArray.length+1;
    		int[] tmp = new int[newSize];
    		for(int i = 0; i < indexArray.length; i++){
    			tmp[i] = indexArray[i];
    		}
    		indexArray = tmp;
    	}
    	indexArray[newSize-1] = vertexIndex;
	}
	/**
	 * Returns -1 rather than throwing when index is past the end.
	 */
	public int getVertexIndex(int index){
		int rv = -1;
		if(indexArray != null && indexArray.length > 0 && index < indexArray.length){
			rv = indexArray[index];
		}
		return rv;
	}
	
	public boolean hasVertexIndex(int checkIndex){
		for(int i = 0; i < indexArray.length; i++){
			if(indexArray[i] == checkIndex) return true;
		}
		return false;
	}
	
	public int getSize(){
		if(indexArray != null) return indexArray.length;
		return 0;
	}
	
	/**
	 * Each vertex maps to its face by integer division. With vertsPerFace 3, vertex 7 is face 2,
	 * whose normal sits at normals[6..8]. Each listed vertex adds its face normal once, and the
	 * sum is then scaled to unit length.
	 */
	public Vector3f calc(float[] normals, int vertsPerFace){
    		vnormal = new Vector3f();
			int normalIndex;
			for(int j = 0; j < indexArray.length; j++){
				normalIndex = indexArray[j]/vertsPerFace;
					vnormal.x += normals[normalIndex*3];
					vnormal.y += normals[normalIndex*3+1];
					vnormal.z += normals[normalIndex*3+2];
			}
		vnormal.normalize();
		return vnormal;
	}
	
	public Vector3f getNormal(){
		return vnormal;
	}
	
	public void    setNormal(Vector3f normal){
		this.vnormal = normal;
	}

}
