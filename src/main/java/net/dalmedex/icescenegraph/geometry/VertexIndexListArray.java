/*
 * Sorts the vertices found at one position into smoothing groups. Each new vertex joins the first
 * existing VertexIndexList in which every member's face normal lies within maxCosAngle of its own;
 * otherwise it starts a new list. Lists are gathered in an ArrayList and frozen into an array on
 * the first getLists call, so every addIndex call must come before that. makeHashKey builds the
 * rounded position-and-UV key under which these objects are stored in an IntHashMap.
 * splitBasedOnUvs further divides groups whose members' UVs differ.
 */
package net.dalmedex.icescenegraph.geometry;

import java.util.ArrayList;

import javax.vecmath.Vector3f;

public class VertexIndexListArray {
	private ArrayList<VertexIndexList> indexArrayList = new ArrayList<VertexIndexList>(1);
	private VertexIndexList[] indexArray;
	
	/**
	 * After this call indexArrayList is null and only the array holds the lists.
	 */
	public void convertList(){
		indexArray = new VertexIndexList[indexArrayList.size()];
		for(int i = 0 ; i < indexArray.length; i++){
			indexArray[i] = indexArrayList.get(i);
		}
		indexArrayList.clear();
		indexArrayList = null;
	}
	public VertexIndexListArray(int vertexIndex, float[] faceNormals, int vertsPerFace, float maxCosAngle){
		addIndex(vertexIndex, faceNormals, vertsPerFace, maxCosAngle);
	}
	
	/**
	 * Converts on the first call; later calls return the same array.
	 */
	public VertexIndexList[] getLists(){
		if(indexArray == null)convertList();
			return indexArray;
	}
	
	
	public void addIndex(int vertexIndex, float faceNormals[], int vertsPerFace, float maxCosAngle){
		boolean added = false;

		if(indexArrayList.size() > 0){
			// Stops at the first group that accepts the vertex, so the order of the groups decides
			// membership.
			for(int i = 0; !added && i < indexArrayList.size(); i++){
				VertexIndexList il = indexArrayList.get(i);
				if(il != null){
					//This is O(n^2)
					//Check to see if all verts match within maxCosAngle of eachother
					boolean passesAll = true;
					forj:
					for(int j = 0; j < il.getSize(); j++){
						int k = il.getVertexIndex(j);
						// Dot product of the two face normals. For unit normals this is the cosine
						// of the angle between the faces: normals 60 degrees apart give 0.5, which
						// passes only if maxCosAngle is at most 0.5.
						float dotProd = (faceNormals[(k/vertsPerFace)*3] * faceNormals[(vertexIndex/vertsPerFace)*3])
									  + (faceNormals[(k/vertsPerFace)*3+1] * faceNormals[(vertexIndex/vertsPerFace)*3+1])
									  + (faceNormals[(k/vertsPerFace)*3+2] * faceNormals[(vertexIndex/vertsPerFace)*3+2]);
						// Clamped because rounding can push nearly identical normals slightly
						// above 1.
						if(dotProd > 1.0f) dotProd = 1.0f;
						// A member accepts the vertex when the cosine is 1, or when it is positive
						// and at least maxCosAngle. A cosine of zero or less always fails, even
						// when maxCosAngle is negative.
						if((dotProd >= 1) || (dotProd > 0 && dotProd >= maxCosAngle)){

						}else{
							passesAll = false;
							break forj;
						}
					}
					if(passesAll){
						il.addVertexIndex(vertexIndex);
						added = true;
						break;
					}
				}
			}
		}
		if(added == false){
			VertexIndexList il = new VertexIndexList(vertexIndex);
			indexArrayList.add(il);
		}
	}
	
	/**
	 * Looks up the groups stored under the key of compact vertex vIndexCompact and returns the one
	 * holding raw vertex vIndexRaw, or null if none does. That key must already be present in
	 * hm_vnormals.
	 */
	public static VertexIndexList getListWithVertex(IntHashMap hm_vnormals, float[] verts, float[][] uvs, int vIndexCompact, int vIndexRaw){
		VertexIndexList vil = null;
		IntHashMap.HashKey key = makeHashKey(verts, uvs, vIndexCompact);
		VertexIndexListArray vila = (VertexIndexListArray)hm_vnormals.get(key);
		VertexIndexList[] indexArray = vila.getLists();
		fors:
		for(int i = 0; i < indexArray.length; i++){
			VertexIndexList curList = indexArray[i];
			if(curList.hasVertexIndex(vIndexRaw)){
				vil = curList;
				break fors;
			}
		}
		return vil;
	}
	
	  private static StringBuilder sb = new StringBuilder();
	  /**
	   * One key object is reused and returned by every makeHashKey call, so callers must use or
	   * copy it before the next call.
	   */
	  private static IntHashMap.HashKey staticHashKey = new IntHashMap.HashKey();
	  public static IntHashMap.HashKey makeHashKey(float[] verts, float[][] uvs, int index){
	  	// Slots 3 to 6 are written only when the matching UV set is present, so the key is reset
	  	// first.
	  	staticHashKey.clearKey();
		// Positions are rounded to 5 decimals before their bits are taken, so 1.000001 and
		// 1.0000004 both become 1.0 and hash alike.
		float x = Math.round(verts[index*3] * 100000.0)/100000f;
		float y = Math.round(verts[index*3+1] * 100000.0)/100000f;
		float z = Math.round(verts[index*3+2] * 100000.0)/100000f;

		staticHashKey.keys[0] = Float.floatToIntBits(x);
		staticHashKey.keys[1] = Float.floatToIntBits(y);
		staticHashKey.keys[2] = Float.floatToIntBits(z);
	    if(uvs != null){ 
	    	if(uvs[0] != null){
	    		// UVs are rounded to 6 decimals, a finer step than the one used for positions.
	    		float u = Math.round(uvs[0][index*2] * 1000000.0)/1000000f;
	    		float v = Math.round(uvs[0][index*2+1] * 1000000.0)/1000000f;
			staticHashKey.keys[3] = Float.floatToIntBits(u);
			staticHashKey.keys[4] = Float.floatToIntBits(v);
	    	}
	    	if(uvs[1] != null){
	    		float u = Math.round(uvs[1][index*2] * 1000000.0)/1000000f;
	    		float v = Math.round(uvs[1][index*2+1] * 1000000.0)/1000000f;
				staticHashKey.keys[5] = Float.floatToIntBits(u);
				staticHashKey.keys[6] = Float.floatToIntBits(v);
	    	}
	    }
	    
	    return staticHashKey;
	  }
	  
  /**
   * Splits each group into subgroups whose members match within 1e-6 on both uvCoords and aoUVs. A
   * null array is left out of the comparison.
   */
  public void splitBasedOnUvs(float[] uvCoords, float[] aoUVs){
	  ArrayList<VertexIndexList> newLists = new ArrayList<VertexIndexList>(0);
	  VertexIndexList[] lists = getLists();
	  for (int i = 0;i<lists.length; i++){
		  VertexIndexList sharedVertex =lists[i];
		  // result[k] holds the index j of the first member whose UVs match member k, or -1 while
		  // unassigned.
		  int[] result = new int[sharedVertex.getSize()];
		  for(int j = 0; j < sharedVertex.getSize(); j++){
			  result[j] = -1;
		  }
		  // Bases run only up to the second-to-last member; the last member, if still unmatched,
		  // becomes its own group below.
		  for(int j = 0; j < sharedVertex.getSize()-1; j++){
			  if(result[j] ==-1){
				  int vertex = sharedVertex.getVertexIndex(j);
				  float baseU = uvCoords != null ?uvCoords[vertex*2+0]:0;
				  float baseV = uvCoords != null ?uvCoords[vertex*2+1]:0;
				  float baseAOU = aoUVs != null ?aoUVs[vertex*2+0]:0;
				  float baseAOV = aoUVs != null ?aoUVs[vertex*2+1]:0;
				  for(int k = j; k< sharedVertex.getSize();k++){
					  if(result[k] == -1){
						  vertex = sharedVertex.getVertexIndex(k);
						  if (
								  (uvCoords == null|| (Math.abs(uvCoords[vertex*2+0]-baseU)<.000001f && Math.abs(uvCoords[vertex*2+1]-baseV)<.000001f)) &&
								  (aoUVs == null|| (Math.abs(aoUVs[vertex*2+0]-baseAOU)<.000001f && Math.abs(aoUVs[vertex*2+1]-baseAOV)<.000001f))
								  ){
							  result[k] = j;
						  }
					  }
				  }
			  }
		  }
		  // For example, members with UVs A, B, A, C end with result 0, 1, 0, 3.
		  if(result[sharedVertex.getSize()-1] == -1) result[sharedVertex.getSize()-1] = sharedVertex.getSize()-1;
		  int countNew = 0;//number of new VIL's
		  ArrayList<VertexIndexList> potentialNewLists = new ArrayList<VertexIndexList>(0);
		  // Gathers the members sharing each group id into a new list. Later matches are reset to
		  // -1 so the same group is not built twice; 0, 1, 0, 3 yields {m0, m2}, {m1} and {m3}.
		  for(int j =0; j < sharedVertex.getSize(); j++){
			  boolean firstTime = true;
			  VertexIndexList il = null;
			  for(int k = j; k < sharedVertex.getSize(); k++){
				  if(result[j]!=-1 && result[k] == result[j]){
					  if(firstTime){
						  il = new VertexIndexList(sharedVertex.getVertexIndex(k));
						  // The original group's normal is copied here, so it must already be set
						  // by calc or setNormal.
						  il.setNormal(new Vector3f(sharedVertex.getNormal()));
						  firstTime = false;
					  }else{
						  il.addVertexIndex(sharedVertex.getVertexIndex(k));
					  }
					  if(k!=j){
						  result[k] = -1;
					  }
				  }
			  }
			  if(il!=null){
				  potentialNewLists.add(il);
				  countNew++;
			  }
		  }
		  // Only a group that actually split is replaced; a group that stayed whole keeps its
		  // original list.
		  if(countNew >1){
			  //Also, we need to actually remove the VIL for the original
			  indexArray[i] = null;
			  newLists.addAll(potentialNewLists);

		  }
	  }
	  // Any split adds at least two lists, so this holds exactly when some group split. Unsplit
	  // lists are appended after the split ones, and the array is rebuilt.
	  if(newLists.size() >1){
		  //add all the old lists back that didn't get split
		  for(int i = 0; i < indexArray.length; i++){
			  if(indexArray[i]!= null) newLists.add(indexArray[i]);
		  }
		  indexArray = null;
		  indexArrayList = newLists;
		  convertList();
	  }
  }
}
