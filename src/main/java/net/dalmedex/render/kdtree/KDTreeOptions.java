/*
 * Bundles the k-d tree build limits (largest node size, maximum tree depth, maximum faces per
 * node); the no-argument constructor keeps the defaults 12, 35 and 35, and no setters exist after
 * construction.
 */
package net.dalmedex.render.kdtree;

public class KDTreeOptions {
	
	private float   largestNodeSize = 12;
	private int    maxTreeDepth   = 35;
	private int    maxNodeFaces   = 35;

	public KDTreeOptions() {
		
	}
	
	public KDTreeOptions(float largestNodeSize, int maxTreeDepth, int maxNodeFaces) {
		this.largestNodeSize = largestNodeSize;
		this.maxTreeDepth = maxTreeDepth;
		this.maxNodeFaces = maxNodeFaces;
	}

	public float getNodeLargestSize() {
		return largestNodeSize;
	}
	
	public int getMaxTreeDepth() {
		return maxTreeDepth;
	}
	
	public int getMaxNodeFaces() {
		return maxNodeFaces;
	}

}
