/*
 * Holds one geometry object's axis-aligned bounding box and its faces for k-d tree building. The
 * main constructor copies the geometry's box through initBB and wraps each given face index in a
 * KDTreeFace via initFaces. setMin and setMax narrow the box along one axis while keeping min no
 * greater than max. The copy constructors duplicate the clipped box, and convertIndices later
 * reduces the faces to plain indices.
 */
package net.dalmedex.render.kdtree;

import net.dalmedex.render.baking.ao.AoGeometry;

public class KDTreeObject {
	public float[] minbb;
	public float[] maxbb;

	public AoGeometry isgObject;
	public int isgObjectIndex;
	public KDTreeFace[] facesKD;
	public int[] faceIndices;
	public float surfaceArea;
	
	public KDTreeObject(){
		minbb = new float[3];
		maxbb = new float[3];
		faceIndices = null;
	}
	
	/**
	 * isgObject must already be set; the AABB array is read as min x,y,z in slots 0-2 and max
	 * x,y,z in slots 3-5.
	 */
	public void initBB(){
		float[] aabb = isgObject.getAABB();
		minbb[0] = aabb[0]; minbb[1] = aabb[1]; minbb[2] = aabb[2];
		maxbb[0] = aabb[3]; maxbb[1] = aabb[4]; maxbb[2] = aabb[5];		
	}
	
	/**
	 * Requires facesKD to be non-null; afterwards only faceIndices remains, so the copy
	 * constructors, which read facesKD, can no longer take this object.
	 */
	public void convertIndices(){
		faceIndices = new int[facesKD.length];
		for(int i = 0; i < facesKD.length; i++){
			faceIndices[i] = facesKD[i].index;
		}
		facesKD = null;
	}
	
	/**
	 * Pulls min down if it would exceed the new max, e.g. min 2, max 5, setMax(0, 1) leaves min 1
	 * and max 1; an axis outside 0-2 changes nothing.
	 */
	public void setMax(int axis, float newMax) {
		switch(axis) {
		case 0:maxbb[0] = newMax; if(minbb[0] > newMax) minbb[0] = newMax; break;
		case 1:maxbb[1] = newMax; if(minbb[1] > newMax) minbb[1] = newMax; break;
		case 2:maxbb[2] = newMax; if(minbb[2] > newMax) minbb[2] = newMax; break;
		}
	}
	
	/**
	 * Mirror of setMax: with min 2, max 5, setMin(1, 7) leaves both at 7 on axis 1.
	 */
	public void setMin(int axis, float newMin) {
		switch(axis) {
			case 0:minbb[0] = newMin; if(maxbb[0] < newMin) maxbb[0] = newMin; break;
			case 1:minbb[1] = newMin; if(maxbb[1] < newMin) maxbb[1] = newMin; break;
			case 2:minbb[2] = newMin; if(maxbb[2] < newMin) maxbb[2] = newMin; break;
		}
	}
	
	/**
	 * Each face computes its own bounds from the geometry, so isgObject must be set before this
	 * runs.
	 */
	public void initFaces(int[] facesParam){
		this.facesKD = new KDTreeFace[facesParam.length];
		for(int i = 0; i < facesParam.length; i++){
			this.facesKD[i] = new KDTreeFace();
			this.facesKD[i].index = facesParam[i];
			this.facesKD[i].initMaxMin(isgObject, this.facesKD[i].index);
		}
	}
	
	public KDTreeObject(AoGeometry obj, int isgIndex, int[] facesParam){
		this();
		this.isgObject = obj;
		this.isgObjectIndex = isgIndex;
		initBB();
		surfaceArea = 0.0f;		
		initFaces(facesParam);
	}
	
	/**
	 * initBB runs first, but the box is then overwritten with kdObj's possibly clipped bounds;
	 * each face is copied through KDTreeFace's copy constructor, while faceIndices is left null.
	 */
	public KDTreeObject(KDTreeObject kdObj){
		this();
		this.isgObject = kdObj.isgObject;
		this.isgObjectIndex = kdObj.isgObjectIndex;
		initBB();
		maxbb[0] = kdObj.maxbb[0]; maxbb[1] = kdObj.maxbb[1]; maxbb[2] = kdObj.maxbb[2];
		minbb[0] = kdObj.minbb[0]; minbb[1] = kdObj.minbb[1]; minbb[2] = kdObj.minbb[2];
		this.facesKD = new KDTreeFace[kdObj.facesKD.length];
		for (int i = 0; i < this.facesKD.length; i++){
			this.facesKD[i] = new KDTreeFace(kdObj.facesKD[i]); 
		}
	}
	
	/**
	 * Takes the caller's newFaces array as is, so the caller's array and this object share the
	 * same face objects.
	 */
	public KDTreeObject(KDTreeObject kdObj, KDTreeFace[] newFaces){
		this();
		this.isgObject = kdObj.isgObject;
		this.isgObjectIndex = kdObj.isgObjectIndex;
		initBB();
		maxbb[0] = kdObj.maxbb[0]; maxbb[1] = kdObj.maxbb[1]; maxbb[2] = kdObj.maxbb[2];
		minbb[0] = kdObj.minbb[0]; minbb[1] = kdObj.minbb[1]; minbb[2] = kdObj.minbb[2];
		this.facesKD = newFaces;
	}
	
}
