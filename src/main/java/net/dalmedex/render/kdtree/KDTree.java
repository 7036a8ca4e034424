/*
 * Builds a kd-tree over ambient-occlusion geometry and can draw its boxes as a wireframe.
 * constructKDTree wraps the geometry list in a root node and recursively splits it through
 * constructKDTreeCore, which changes axis with depth. It then calls convertFaceIndices on the
 * root. The static maxDepth and maxFacesInNode are shared by every KDTree instance. maxDepth is
 * reset on construction, build and destroy, but maxFacesInNode is only ever raised.
 */
package net.dalmedex.render.kdtree;

import java.util.ArrayList;

import javax.media.opengl.GL;

import net.dalmedex.common.utilities.MemoryWarningSystem;
import net.dalmedex.render.baking.ao.AmbientOcclusionStatus;
import net.dalmedex.render.baking.ao.AoGeometry;

public class KDTree {
	
	public int stackCount = 0;
	
	public static final int AXIS_NONE = -1;
	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;
	public static final int AXIS_Z = 2;
	public KDTreeNode root;
	
	/**
	 * Deepest level reached by the most recent build; static, so instances share it.
	 */
	public static long maxDepth = 0;
	public static long maxFacesInNode = 0;
	
	KDTreeOptions options = null;
	
	//minimum node extent that still allows a split
	public static float SCALE = 12.0f;
	
	public int bucket_incr = 200;
	/**
	 * Field initializers run in order, so bucket_incr is 200 here and both arrays get 20000/200 =
	 * 100 slots; changing bucket_incr later does not resize them.
	 */
	public int[] bucket_count = new int[20000/bucket_incr];
	public float[] bucket_avg_d = new float[20000/bucket_incr];
	public int[] bucket_levels = null;
	
	public KDTree(KDTreeOptions options) {
		root = null;
		KDTree.maxDepth = 0;
		this.options = options;
		
		if(this.options == null) {
			this.options = new KDTreeOptions();
		}
		
		// Sized from options, so this must come after the null fallback above.
		bucket_levels = new int[this.options.getMaxTreeDepth()+10];
		
		for(int i=0; i<bucket_count.length; i++) {
			bucket_count[i] = 0;
		}
		for(int i=0; i<bucket_avg_d.length; i++) {
			bucket_avg_d[i] = 0.0f;
		}
		for(int i=0; i<bucket_levels.length; i++) {
			bucket_levels[i] = 0;
		}
	}

	
	/**
	 * On ERROR the partly built tree stays in root and convertFaceIndices still runs. An empty
	 * list gives a root with no faces, which is never split.
	 */
	public AmbientOcclusionStatus constructKDTree(ArrayList<AoGeometry> objsList, boolean cancelIfMemoryLow) {
		KDTree.maxDepth = 0;
		
		AoGeometry[] objs = new AoGeometry[objsList.size()];
		objsList.toArray(objs);
		root = new KDTreeNode(objs);
		AmbientOcclusionStatus status = constructKDTreeCore(root,0,0, cancelIfMemoryLow);
		root.convertFaceIndices();
		return status;
	}
	

	/**
	 * Drops the only reference to the tree; System.gc is merely a request to the collector.
	 */
	public void destroyKDTree() {
		root = null;
		KDTree.maxDepth = 0;
		System.gc();
	}
	
	/**
	 * Counts the node's faces, splits it into up to two children, then recurses into them.
	 * noChangeLevel counts consecutive splits in which a child kept nearly all of its parent's
	 * faces. Splitting stops once that count reaches 3.
	 */
	public AmbientOcclusionStatus constructKDTreeCore(KDTreeNode currentNode, int level, int noChangeLevel, boolean cancelIfMemoryLow) {
		AmbientOcclusionStatus status = AmbientOcclusionStatus.OK;
		
		int numFaces = 0;
		// The axis cycles with depth: level 0 is x, 1 is y, 2 is z and 3 is x again.
		int currentPlane = level % 3;
		currentNode.level = level;
		if(KDTree.maxDepth < level) {
			KDTree.maxDepth = level;
		}
		if(currentNode.objList != null) {
			for(int i=0; i<currentNode.objList.length; i++) {
				numFaces += currentNode.objList[i].facesKD.length;

				// Memory is checked once per object, so a build can stop partway through a node.
				if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
					return AmbientOcclusionStatus.ERROR;
				}
			}
		}
		
		//the minimum split extent grows with depth up to SCALE
		float scale = Math.min(1.0f, (float)level/Math.max(1,(options.getMaxTreeDepth()-10)))*SCALE;
		// Split when level < max depth, noChangeLevel < 3, and either more than 800 faces with
		// some extent above scale, or more than getMaxNodeFaces faces with some extent above
		// SCALE. For example, with max depth 30 at level 10, scale = min(1, 10/20)*12 = 6. At
		// level 0, scale is 0, so any nonzero extent qualifies.
		if((numFaces > 800 && level < options.getMaxTreeDepth() && noChangeLevel < 3
                    && ((currentNode.maxbb[0] - currentNode.minbb[0]) > scale ||
						(currentNode.maxbb[1] - currentNode.minbb[1]) > scale ||
						(currentNode.maxbb[2] - currentNode.minbb[2]) > scale))
                    || (numFaces > options.getMaxNodeFaces() && level < options.getMaxTreeDepth() && noChangeLevel < 3
                            && ((currentNode.maxbb[0] - currentNode.minbb[0]) > SCALE ||
                                (currentNode.maxbb[1] - currentNode.minbb[1]) > SCALE ||
                                (currentNode.maxbb[2] - currentNode.minbb[2]) > SCALE)))
                            {
			currentNode.axis = currentPlane; //set this node to the current axis-plane we are subdividing on
			
			currentNode.sortObjects();
			currentNode.calcSplit();
			currentNode.splitList(false);
			int leftNumFaces = 0;
			int rightNumFaces = 0;
			
			// list1 becomes the left child and list2 the right; an empty list leaves that child
			// null.
			Object[] array = currentNode.list1.toArray();
			if(array.length > 0) {
				KDTreeObject[] objs = new KDTreeObject[array.length];
				for(int i=0; i<array.length; i++) {
					objs[i] = (KDTreeObject)array[i];

					if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
						return AmbientOcclusionStatus.ERROR;
					}
				}
				currentNode.left = new KDTreeNode(objs);
			}
			array = currentNode.list2.toArray();
			if(array.length > 0) {
				KDTreeObject[] objs = new KDTreeObject[array.length];
				for(int i=0; i<array.length; i++) {
					objs[i] = (KDTreeObject)array[i];

					if(cancelIfMemoryLow && MemoryWarningSystem.isMemoryLow()) {
						return AmbientOcclusionStatus.ERROR;
					}
				}
				currentNode.right = new KDTreeNode(objs);
			}
			if(currentNode.left != null && currentNode.left.objList != null) {
				for(int i=0; i<currentNode.left.objList.length; i++) {
					leftNumFaces += currentNode.left.objList[i].facesKD.length;
				}
			}
			if(currentNode.right != null && currentNode.right.objList != null) {
				for(int i=0; i<currentNode.right.objList.length; i++) {
					rightNumFaces += currentNode.right.objList[i].facesKD.length;
				}
			}
			// The lists are no longer needed once the children own their objects, so they are
			// cleared and dropped to free memory.
			if(currentNode.list1 != null) {
				currentNode.list1.clear();
			}
			if(currentNode.list2 != null) {
				currentNode.list2.clear();
			}
			currentNode.list1 = null;
			currentNode.list2 = null;
			// When neither side received anything, the node reverts to a leaf. A warning is
			// printed only above 1000 faces and below level 40.
			if(currentNode.left == null && currentNode.right == null) {
				currentNode.axis = KDTree.AXIS_NONE;
				if(numFaces > 1000 && level < 40) {
					System.err.println("Not subdividing a node that needs subdividing!");
				}
			}
			if(currentNode.left != null) {
				// This is the fraction of faces the child lost. For example, 1000 faces with 980
				// kept on the left gives 0.02, which is below 0.05, so noChangeLevel rises. At
				// noChangeLevel 1 the threshold is 0.125. Any larger drop resets the count to 0.
				float percentDiff = ((float)(numFaces-leftNumFaces)/numFaces);
				status = constructKDTreeCore(currentNode.left,level+1,(percentDiff < 0.05+noChangeLevel*0.075 ? noChangeLevel+1: 0), cancelIfMemoryLow);
				if(status == AmbientOcclusionStatus.ERROR) {
					return status;
				}
				// A child left unsplit gets its bounding box and may raise the largest-leaf
				// record.
				if(currentNode.left.axis == KDTree.AXIS_NONE) {
					currentNode.left.calcBB();
					if(KDTree.maxFacesInNode < leftNumFaces) {
						KDTree.maxFacesInNode = leftNumFaces;
					}
				}
			}
			if(currentNode.right != null) {
				float percentDiff = ((float)(numFaces-rightNumFaces)/numFaces);
				// This status is not checked right away, but it becomes this call's return value
				// at the end, so an ERROR still reaches the caller.
				status = constructKDTreeCore(currentNode.right,level+1,(percentDiff < 0.05 + noChangeLevel*0.075 ? noChangeLevel+1: 0), cancelIfMemoryLow);
				if(currentNode.right.axis == KDTree.AXIS_NONE) {
					currentNode.right.calcBB();
					if(KDTree.maxFacesInNode < rightNumFaces) {
						KDTree.maxFacesInNode = rightNumFaces;
					}
				}
			}
		}
		return status;
	}
	
	/**
	 * Draws in green lines with culling disabled. Afterwards it restores fill mode and turns
	 * culling on.
	 */
	public void draw(GL gl) {
		if(root != null) {
			gl.glDisable(GL.GL_CULL_FACE); // Set Culling Off
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
			
			gl.glColor3f(0.0f, 1.0f, 0.0f);
			root.draw(gl);
			
			gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
			gl.glEnable(GL.GL_CULL_FACE); // Turn Culling On
		}
	}
	
}
