package net.dalmedex.render.baking.ao;

import net.dalmedex.icescenegraph.geometry.IntHashMap;

/**
 * 
 * dalmeDex Ambient Occlusion Geometry interface
 * 
 * Any Geometry which wants to be able to use the Ambient Occlusion has to have these 
 * methods.  The methods may just deal with class fields, nothing more.
 * 
 *
 */
public interface AoGeometry {

	// main staples you need
	public float[] getCoords();
	public void setCoords(float[] newCoords);
	public int[] getIndices();
	public void setIndices(int[] newIndices);
	public float[] getUvCoords();
	public void setUvCoords(float[] newUVCoords);
	public float[] getAoUvCoords();
	public void setAoUvCoords(float[] newUVCoords);
	
	/**
	 * The name only promises a shallow copy, so assume the copy may share arrays with this object.
	 */
	public AoGeometry shallowCopy();
	
	// need to make sure there are no indices pointing to same coord
	public void explodeIndices();

	// normals
	public void createVertexNormalsAndSharedIndices(boolean shareSimilarNormals);
	public float[] getFaceNormals();
	public void setFaceNormals(float[] newFaceNormals);
	public float[] getVNormals();
	public void setVNormals(float[] newVertexNormals);
	public IntHashMap getVNormalsHashMap();
	public void setVNormalsHashMap(IntHashMap newVNormsHashMap);
	
	// to display our colors out
	public float[] getOcclusionValues(); // intensity
	public void setOcclusionValues(float[] newAOValues);
	public float[] getColors();
	public void updateColorsAccordingToOptions();
	
	// nicer to have the following so we don't have to crunch the numbers too much.
	public int getUniqueCoordCount();
	public int getCoordCount();
	public int getTriangleCount();
	
	/**
	 * Holds the per-face arrays precomputed for shading; see AoShadingData.
	 */
	public AoShadingData getAoShadingData();
	public void setAoShadingData(AoShadingData aoShding);
	
	public float[] getAABB();	

	
	public boolean isGhostObject();
	
	/**
	 * Method to instruct AO to set texture on teh object.  For polyreps that mostly just
	 * means setting the appearance state.
	 * 
	 * @param aoObject
	 * @param colors
	 * @param aoUVs
	 * @param i
	 * @param j 
	 */
	public void setAOTexture(AmbientOcclusionObject aoObject, float[] colors, float[] aoUVs, int i, int j);
	
}
